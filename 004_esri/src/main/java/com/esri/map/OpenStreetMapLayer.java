package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.map.LayerLegendInfoCollection;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * This class represents an OpenStreetMap layer. By default the layer is
 * configured to use the OpenStreetMap tile servers at
 * "http://a.tile.openstreetmap.org", "http://b.tile.openstreetmap.org" &
 * "http://c.tile.openstreetmap.org". But this can be configured for any other
 * "Slippy Map" following the OpenStreetMap convention.<br/>
 * When displaying the OpenStreetMap tiled layer, the attribution information
 * has to be also be displayed on the map. This layer does that by default.
 */
public class OpenStreetMapLayer extends TiledMapServiceLayer {

	static final String ATTRIBUTION_TEXT = "\u00A9 OpenStreetMap contributors";
	/**
	 * The Web Mercator square extent: π × 6378137 ≈ 20037508.34 in each direction from the origin.
	 * Used as the full extent and, through XMIN and YMAX, as the tile origin.
	 */
	public static final double XMIN = -20037508.34278;
	public static final double YMIN = -20037508.34278;
	public static final double XMAX = 20037508.34278;
	public static final double YMAX = 20037508.34278;

	// used for scale and resolution calculations
	public static final int DPI = 96;

	private ArrayList<String> tileServerUrls;
	private int minZoomLevel;
	private int maxZoomLevel;
	private int serverIndex = -1;
	private Rectangle screenExtent;
	private JMap.LogoPainter logoInfo;

	/**
	 * Well-known ID for Web Mercator, matching the extent constants and the resolution table.
	 */
	private SpatialReference spatialReference = SpatialReference.create(102100);

	private static final int TILE_WIDTH = 256;

	private static final int TILE_HEIGHT = 256;

	// Resolution of each level of detail
	private static final double[] RESOLUTIONS = { 156543.0339279998,
			78271.5169639999, 39135.7584820001, 19567.8792409999,
			9783.93962049996, 4891.96981024998, 2445.98490512499,
			1222.99245256249, 611.49622628138, 305.748113140558,
			152.874056570411, 76.4370282850732, 38.2185141425366,
			19.1092570712683, 9.55462853563415, 4.77731426794937,
			2.38865713397468, 1.19432856685505, 0.597164283559817,
			0.298582141647617, 0.149291070823808, 0.074645535411904,
			0.037322767705952, 0.018661383985268 };

	// Scale of each level of detail
	private static final double[] SCALES = { 5.91657527591555E08,
			2.95828763795777E08, 1.47914381897889E08, 7.3957190948944E07,
			3.6978595474472E07, 1.8489297737236E07, 9.244648868618E06,
			4.622324434309E06, 2.311162217155E06, 1.155581108577E06,
			577790.554289, 288895.277144, 144447.638572, 72223.819286,
			36111.909643, 18055.954822, 9027.977411, 4513.988705,
			2256.994353, 1128.497176, 564.248588, 282.124294,
			141.062147, 70.531074 };

	/**
	 * Creates an OpenStreetMap layer using the default tile servers
	 * http://a.tile.openstreetmap.org,
	 * "http://b.tile.openstreetmap.org"
	 * , "http://c.tile.openstreetmap.org". Default minZoomLevel and maxzoomLevel is
	 * 0 & 18 respectively.
	 */
	public OpenStreetMapLayer() {
		super();
		ArrayList<String> list = new ArrayList<String>();
		list.add("http://a.tile.openstreetmap.org");
		list.add("http://b.tile.openstreetmap.org");
		list.add("http://c.tile.openstreetmap.org");
		this.configure(list, 0, 18, ATTRIBUTION_TEXT);
	}

	/**
	 * This constructor overrides the OpenStreetMap default tile server urls
	 * with custom ones and sets the minimum and maximum levels of detail (LOD).
	 * 
	 * @param tileServerURLs
	 *            List of tile server URLs. If it is specified, overrides the
	 *            default ones
	 * @param minZoomLevel
	 *            Smallest values in LOD list setting. Value should not be negative.
	 * @param maxZoomLevel
	 *            Largest value in LOD list setting. Value should not be negative.
	 * @param attributionText
	 *            Attribution text to be displayed on copyright text.
	 */
	public OpenStreetMapLayer(ArrayList<String> tileServerURLs, int minZoomLevel, int maxZoomLevel, String attributionText) {
		super();
		this.configure(tileServerURLs, minZoomLevel, maxZoomLevel,
				attributionText);
	}

	/**
	 * Validation runs before the native layer is created, so bad arguments throw before any native
	 * handle exists.
	 */
	private void configure(ArrayList<String> tileServerURLs, int minZoomLevel,
			int maxZoomLevel, String attributionText) {
		setTileServerURLs(tileServerURLs, minZoomLevel, maxZoomLevel,
				attributionText);
		createNativeLayer();
		this.setShowingCopyright(true);
		this.setName("OpenStreetMap Layer");
	}

	/**
	 * Get the logo displayed for this layer.
	 * 
	 * @return
	 */
	public JMap.LogoPainter getLogoInfo() {
		return logoInfo;
	}

	/**
	 * Sets the LogoInfo. It provides an object that can paint a logo in a
	 * Graphics object.
	 * 
	 * @param logoInfo
	 *            Object that can paint a logo using a Graphics2D object.
	 */
	public void setLogoInfo(JMap.LogoPainter logoInfo) {
		this.logoInfo = logoInfo;
	}

	/**
	 * Get the list of tile server URLs.
	 * 
	 * @return
	 */
	public ArrayList<String> getTileServerURLs() {
		// Returns the live list, so a caller's changes reach later tile requests. setKey replaces
		// the list rather than editing it.
		return tileServerUrls;
	}

	/**
	 * This method sets the tile server URLs to be used fro this layer.
	 * 
	 * @param tileServerURLs
	 *            URL's of tile servers that provide the tiles for this layer.
	 * @param minZoomLevel
	 *            Smallest zoom level
	 * @param maxZoomLevel
	 *            Largest zoom level
	 * @param attributionText
	 *            The attribution text to diplay for the tiles at the bottom of
	 *            the map
	 */
	public void setTileServerURLs(ArrayList<String> tileServerURLs,
			int minZoomLevel, int maxZoomLevel, String attributionText) {
		// Rejects null, empty and negative zoom levels. An order of min above max is not checked
		// here; initializeNativeLayer fails on it instead.
		if (null == tileServerURLs || tileServerURLs.isEmpty())
			throw new IllegalArgumentException(
					"Tile server URLs should not be null or empty");
		if (minZoomLevel < 0 || maxZoomLevel < 0)
			throw new IllegalArgumentException(
					"Zoom levels should not be negative.");
		this.tileServerUrls = tileServerURLs;
		this.minZoomLevel = minZoomLevel;
		this.maxZoomLevel = maxZoomLevel;
		this.setCopyrightText(attributionText);
		// The first getNextServerUrl call increments before reading. With three servers the
		// requests therefore go to index 1, 2, 0, 1, and so on.
		this.serverIndex = 0;
	}

	/**
	 * Get the minZoomLevel for this layer.
	 * 
	 * @return
	 */
	public int getMinZoomLevel() {
		return this.minZoomLevel;
	}

	/**
	 * Get the maxZoomLevel for this layer.
	 * 
	 * @return
	 */
	public int getMaxZoomLevel() {
		return this.maxZoomLevel;
	}

	/*
	 * Clears the cached tiles on a background thread.
	 */
	public void refresh() {
		try {
			TaskExecutors.executor.submit(new Runnable() {
				public void run() {
					// Checked when the task runs, not when refresh is called, so a layer that is
					// still initializing is skipped.
					if (!OpenStreetMapLayer.this.isInitialized())
						return;
					try {
						OpenStreetMapLayer.this.clearTiles();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (RejectedExecutionException ree) {
			// The executor rejected the task, skip this refresh
		}
	}

	/*
	 * Legends are not supported by the OpenStreetMap layer.
	 */
	@Override
	public LayerLegendInfoCollection getLegend() {
		throw new UnsupportedOperationException();
	}

	/*
	 * Will return the resolution of the map if the layer has been added to a
	 * map. Otherwise it will return 0.
	 */
	@Override
	public double getResolution() {
		// Reports 0 until the layer is ready, because there is no map to ask before then.
		return isReady() ? getMap().getResolution() : 0.0;
	}

	@Override
	public SpatialReference getDefaultSpatialReference() {
		return spatialReference;
	}

	/**
	 * Throws UnsupportedOperationException. The urls for the OpenStreetMap
	 * layer should be specified using {@link #setTileServerURLs(ArrayList, int, int, String)}
	 */
	@Override
	public String getUrl() {
		throw new UnsupportedOperationException(
				"Not applicable in case of OpenStreetMap layer. "
						+ "Get the tile server URLs getTileServerURLs().");
	}

	/**
	 * Throws UnsupportedOperationException. The urls for the OpenStreetMap
	 * layer should be specified using {@link #setTileServerURLs(ArrayList, int, int, String)}
	 */
	@Override
	public void setUrl(String url) {
		throw new UnsupportedOperationException(
				"Not applicable in case of OpenStreetMap layer. "
						+ "Set the tile server URLs using setTileServerURLs().");
	}

	public void setKey(String key) {

		/*
		 * Replaces the {KEY} placeholder in every tile server URL with the
		 * given key.
		 */
		if (null == key || tileServerUrls == null) {
			return;
		}
		ArrayList<String> substitutedTileServerUrls = new ArrayList<String>(
				tileServerUrls.size());
		String keyDefTemplate = "\\{KEY\\}";
		for (String tile_server : tileServerUrls) {
			substitutedTileServerUrls.add(tile_server.replaceAll(keyDefTemplate, key));
		}
		this.tileServerUrls = substitutedTileServerUrls;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "[Name=" + getName() + ", Status="
				+ getStatus() + "]";
	}

	@Override
	protected void internalInit() {

		// Creates the native layer only when no handle exists yet. The status check below makes
		// repeated calls no-ops once initialized or errored.
		if (this.getLayerHandle() == 0) {
			createNativeLayer();
		}
		if (this.getStatus() == LayerStatus.UNINITIALIZED) {
			try {
				// These must be set before initializeNativeLayer, which reads the full extent and
				// spatial reference back. Any exception there, such as a bad zoom range, leaves
				// the layer ERRORED.
				setDefaultSpatialReference(spatialReference);
				setFullExtent(new Envelope(XMIN, YMIN, XMAX, YMAX));
				initializeNativeLayer();
				this.setStatus(LayerStatus.INITIALIZED);
				fireLayerCreateCompleteEvent();
			} catch (Exception e) {
				e.printStackTrace();
				this.setStatus(LayerStatus.ERRORED);
				fireLayerCreateErrorEvent(e);
			}
		}
	}

	protected Rectangle getExtentBoundsOnScreen() {
		return screenExtent;
	}

	@Override
	protected void getTileAsynch(int lod, int col, int row,
			final TileCallback tilecallback) {
		// Out-of-range levels get an empty tile immediately, so the native layer is not left
		// waiting for them.
		if (lod < this.minZoomLevel || lod > this.maxZoomLevel) {
			nativeSetTile(this.getLayerHandle(), lod, col, row, new byte[0], 0);
			return;
		}

		// This key is both the request path ("3/4/2" becomes "<server>/3/4/2.png") and the
		// pending-map key. cancelRequest must build the same string.
		final String tileKey = lod + "/" + col + "/" + row;
		// A tile already being fetched is not requested twice.
		submitPending(
				tileKey,
				new Runnable() {
					public void run() {
						try {
							final byte[] data = ResourceFetcher
									.fetch(
											getNextServerUrl() + "/"
													+ tileKey + ".png",
											(Map) null);
							tilecallback.setTileData(data);
						} catch (Throwable t) {
							tilecallback.onError(t);
						}
					}
				});
	}

	@Override
	protected void cancelRequest(int lod, int col, int row) {
		super.updateProgress();
		// Overrides the base class key format to match the one used in getTileAsynch.
		String identifier = lod + "/" + col + "/" + row;
		Future<?> future = pending.get(identifier);
		try {
			if (future != null) {
				future.cancel(true);
			}
		} catch (NullPointerException e) {
		}
		nativeSetTile(this.getLayerHandle(), lod, col, row, new byte[0], 0);
		pending.remove(identifier);
	}

	@Override
	protected void initializeNativeLayer() {
		Envelope envp = this.getFullExtent();
		// The upper bound of copyOfRange is exclusive, so it is max + 1: levels 0 and 18 yield 19
		// entries, indices 0 to 18. If min is above max + 1, this throws IllegalArgumentException.
		int end = Math.min(maxZoomLevel + 1, RESOLUTIONS.length);
		double[] resolutions = Arrays.copyOfRange(RESOLUTIONS, minZoomLevel, end);
		double[] scales = Arrays.copyOfRange(SCALES, minZoomLevel, end);
		nativeInitialize(this.getLayerHandle(), this
				.getDefaultSpatialReference().getID(), this
				.getDefaultSpatialReference().getText(), OpenStreetMapLayer.XMIN,
				OpenStreetMapLayer.YMAX, envp.getXMin(), envp.getYMin(),
				envp.getXMax(), envp.getYMax(), scales, resolutions,
				scales.length, DPI, TILE_WIDTH, TILE_HEIGHT);
		// A random file name gives each initialized layer its own tile cache in the temp
		// directory.
		String cachePath = System.getProperty("java.io.tmpdir") + "/"
				+ UUID.randomUUID() + ".db";
		nativeSetCachePath(this.getLayerHandle(), cachePath);
	}

	/**
	 * Round-robin over the servers. It is synchronized because the five pool threads call it
	 * concurrently. The bound check also copes with a list replaced by a shorter one.
	 */
	private synchronized String getNextServerUrl() {
		serverIndex++;
		if (serverIndex >= tileServerUrls.size()) {
			serverIndex = 0;
		}
		return tileServerUrls.get(serverIndex);
	}
}
