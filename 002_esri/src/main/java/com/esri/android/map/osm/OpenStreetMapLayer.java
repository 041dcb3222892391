package com.esri.android.map.osm;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Tiled layer over XYZ tile servers in the Web Mercator extent below; tiles are fetched by level,
 * column and row from a rotating list of base URLs.
 */
public class OpenStreetMapLayer extends TiledServiceLayer {
	private String[] tileServerURLs;
	private int minZoomLevel;
	private int maxZoomLevel;
	private String attributionText;
	private int serverIndex = 0;

	/**
	 * Extent of the world
	 */
	public static final double XMIN = -2.003750834278e7, YMIN = -2.003750834278e7, XMAX = 2.003750834278e7,
			YMAX = 2.003750834278e7;

	/**
	 * Tile width
	 */
	private final static int tileWidth = 256;
	/**
	 * Tile height
	 */
	private final static int tileHeight = 256;

	/**
	 * Ground resolution per pixel for zoom levels 0 upward; each entry is half the one before.
	 * Level 0 covers the world in one tile: 156543.034 × 256 ≈ 40,075,016.7, which equals XMAX −
	 * XMIN.
	 */
	private static final double[] resolutions = { 156543.0339279998,
			78271.5169639999, 39135.7584820001, 19567.8792409999,
			9783.93962049996, 4891.96981024998, 2445.98490512499,
			1222.99245256249, 611.49622628138, 305.748113140558,
			152.874056570411, 76.4370282850732, 38.2185141425366,
			19.1092570712683, 9.55462853563415, 4.77731426794937, 2.38865713397468,
			1.19432856685505, .597164283559817, .298582141647617,
			.149291070823808, .074645535411904, .037322767705952,
			.018661383985268 };
	/**
	 * Map scale per zoom level. It shares its index with resolutions and also halves at each
	 * level.
	 */
	private static final double[] scales = { 5.91657527591555E8, 2.95828763795777E8, 1.47914381897889E8,
	        7.3957190948944E7, 3.6978595474472E7, 1.8489297737236E7,
	        9244648.868618, 4622324.434309, 2311162.217155,
	        1155581.108577, 577790.554289, 288895.277144,
	        144447.638572, 72223.819286, 36111.909643,
	        18055.954822, 9027.977411, 4513.988705,
	        2256.994353, 1128.497176, 564.248588,
	        282.124294, 141.062147, 70.531074
	        };

	private static String[] DEFAULT_SERVER_URLS = { "http://a.tile.openstreetmap.org",
			"http://b.tile.openstreetmap.org",
			"http://c.tile.openstreetmap.org" };
	private static String DEFAULT_ATTRIBUTION_TEXT =
			"<a href=\"http://www.openstreetmap.org/\">Map tiles from OpenStreetMap</a>";

	/**
	 * Constructor. Constructs an OpenStreetMap layer. Internally, this call is
	 * the same as {@link #OpenStreetMapLayer(boolean) <code>OpenStreetMapLayer(true)</code>}
	 * .
	 */
	public OpenStreetMapLayer() {
		this(true);
	}

	/**
	 * Constructor
	 * 
	 * @param initLayer
	 *            true to instantiate the layer. Pass false to instantiate the
	 *            layer later.
	 */
	public OpenStreetMapLayer(boolean initLayer) {
		// Defaults cover zoom levels 0 to 18 on the three public OpenStreetMap tile hosts.
		// The system property esri.osm.url (tile server URLs, comma-separated), read for each layer,
		// replaces the hosts.
		this(System.getProperty("esri.osm.url") == null ? DEFAULT_SERVER_URLS : System.getProperty(
				"esri.osm.url").split(","), 0, 18, DEFAULT_ATTRIBUTION_TEXT, initLayer);
	}

	/**
	 * Constructor
	 * 
	 * @param tileServerURLs
	 *            List of tile server URLs
	 * @param minZoomLevel
	 *            the minimum zoom level
	 * @param maxZoomLevel
	 *            the maximum zoom level
	 * @param attributionText
	 *            the attribution text
	 * @param initLayer
	 *            true to instantiate the layer. Pass false to instantiate the
	 *            layer later.
	 */
	public OpenStreetMapLayer(String[] tileServerURLs, int minZoomLevel,
			int maxZoomLevel, String attributionText, boolean initLayer) {
		super(initLayer);
		// Fields are assigned before the asynchronous initLayer is submitted, so the background
		// task sees the configured URLs and zoom range.
		configure(tileServerURLs, minZoomLevel, maxZoomLevel, attributionText,
				initLayer);
	}

	private void configure(String[] tileServerURLs, int minZoomLevel,
			int maxZoomLevel, String attributionText, boolean initLayer) {
		// check input
		if (tileServerURLs == null || tileServerURLs.length == 0) {
			throw new IllegalArgumentException(
					"Tile server URLs cannot be null or empty");
		}
		if (minZoomLevel < 0 || minZoomLevel > maxZoomLevel
				|| maxZoomLevel > resolutions.length) {
			throw new IllegalArgumentException(
					"minimum or maximum zoom levels are not set correctly");
		}

		// Copies the array so later changes to the caller's array do not change the servers used.
		this.tileServerURLs = new String[tileServerURLs.length];
		System.arraycopy(tileServerURLs, 0, this.tileServerURLs, 0,
				tileServerURLs.length);
		this.minZoomLevel = minZoomLevel;
		this.maxZoomLevel = maxZoomLevel;
		this.attributionText = attributionText;
		this.serverIndex = 0;

		// initialize the tiled layer asynchronously
		if (initLayer) {
			try {
				getServiceExecutor().submit(new Runnable() {
					public void run() {
						initLayer();
					}
				});
			} catch (RejectedExecutionException e) {
				// A rejected submit is only logged. The layer stays uninitialized and no status
				// change is sent.
				Log.e("ArcGIS", "initialization of the layer failed.", e);
			}
		}
	}

	/**
	 * Returns the list of tile server URLs. the tile server URLs
	 * 
	 * @return String[] tile server URLs
	 */
	public String[] getTileServerURLs() {
		return this.tileServerURLs;
	}

	/**
	 * Returns the minimum zoom level
	 * 
	 * @return int The minimum zoom level
	 */
	public int getMinZoomLevel() {
		return this.minZoomLevel;
	}

	/**
	 * Returns the maximum zoom level
	 * 
	 * @return int The maximum zoom level
	 */
	public int getMaxZoomLevel() {
		return this.maxZoomLevel;
	}

	/**
	 * Returns the attribution text
	 * 
	 * @return String The attribution text
	 */
	public String getAttributionText() {
		return this.attributionText;
	}

	/**
	 * Sets a valid API key. This method will only update the tile server URLs
	 * if the key parameter is valid (non-null) and tileServerURLs is not null
	 * 
	 * @param key
	 *            String The API key
	 */
	public void setKey(String key) {
		if (key == null || this.tileServerURLs == null)
			return;
		ArrayList<String> temp = new ArrayList<String>(this.tileServerURLs.length);
		for(String url: this.tileServerURLs)
		{
		   // Replaces every {KEY} placeholder. The result replaces the field, so a second call
		   // only affects placeholders that are still left.
		   temp.add(url.replaceAll("\\{KEY\\}", key));
		}
		this.tileServerURLs = temp.toArray(new String[0]);
		return;
	}

	/**
	 * Initializes the layer
	 */
	protected void initLayer() {
		// create the native handle if it does not exist yet
		if (getID() == 0) {
			// The native handle is created once; later calls reuse it.
			this.nativeHandle = create();
		}

		// if failed to create the native handle, call error
		if (getID() == 0) {
			// Without a native handle, report an error status and stop before any tile info is
			// set.
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
			Log.e("ArcGIS", "name =" + getName());
			return;
		}

		try {

			// initialize fields
			int levelCount = Math.min(maxZoomLevel + 1, resolutions.length);
			double[] r = new double[levelCount];
			double[] s = new double[levelCount];
			System.arraycopy(resolutions, 0, r, 0, levelCount);
			System.arraycopy(scales, 0, s, 0, levelCount);

			// set spatial reference
			this.setDefaultSpatialReference(SpatialReference.create(WEB_MERCATOR_SPATIAL_REFERENCE_WKID));

			// set full extent
			this.setFullExtent(new Envelope(XMIN, YMIN, XMAX, YMAX));

			// set tile info
			TileInfo tileInfo = new TileInfo(new Point(XMIN, YMAX), s, r,
					s.length, initWithDpi, tileWidth, tileHeight);
			this.setTileInfo(tileInfo);

			// call super class
			super.initLayer();

		} catch (Exception e) {
			// Any failure while building the tile info becomes an error status and is not thrown.
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1007));
			Log.e("ArcGIS", "OSM map name =" + getName(), e);
		}
	}

	/**
	 * Retrieves a tile image
	 * 
	 * @param level
	 *            the zoom level
	 * @param col
	 *            the column number
	 * @param row
	 *            the row number
	 * @return the tile image bytes specified by level, col, row
	 */
	protected byte[] getTile(int level, int col, int row)
			throws Exception {
		// Levels outside the configured range return an empty array without a network request.
		if (level < minZoomLevel || level > maxZoomLevel) {
			return new byte[0];
		}

		// Round-robin over the servers: with the three defaults, successive tiles go to a, b, c, a
		// and so on.
		String url = this.tileServerURLs[serverIndex++];
		serverIndex = serverIndex >= tileServerURLs.length ? 0 : serverIndex;

		// The path is level/column/row. For example, level 3, column 4, row 2 appends "/3/4/2.png"
		// to the base URL.
		url = url + "/" + level + "/" + col + "/" + row + ".png";
		return ResourceFetcher.fetch(url, null);

	}
}
