package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.core.map.bing.BingResponse;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonParser;

/**
 * Bing Maps map layer.
 * <p>
 * Display Bing Maps as a layer.
 */
public class BingMapsLayer extends TiledMapServiceLayer {
	// Constants that define the extent of the tiles.
	public static final int BING_MAPS_SPATIAL_REFERENCE_WKID = 102100;
	public static final double BING_MAPS_XMIN = -20037508.34278;
	public static final double BING_MAPS_YMIN = -20037508.34278;
	public static final double BING_MAPS_XMAX = 20037508.34278;
	public static final double BING_MAPS_YMAX = 20037508.34278700;
	// DPI the Bing Maps tiles are initialized with.
	public static final int initWithDpi = 96;

	/**
	 * This enum represents the style of the Bing Maps layer.
	 * 
	 */
	public enum MapStyle {
		AERIAL("Aerial"), // Aerial imagery style.
		AERIAL_WITH_LABELS("AerialWithLabels"), // Aerial imagery with a
												// label overlay style.
		ROAD("Road"); // Roadmap imagery style.

		private String label = null;

		private MapStyle(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** The Bing Maps REST API version. */
	private static String API_VERSION = "V1";
	/** The API's Metadata base URL; the system property "esri.bing.url" replaces it. */
	static String METADATA_URL = System.getProperty("esri.bing.url", "http://dev.virtualearth.net/REST/"
			+ API_VERSION + "/Imagery/Metadata/");
	/** The imagery type. */
	private MapStyle mapStyle = MapStyle.ROAD;
	/** The imagery version. */
	private String mapVersion = "v1";
	/**
	 * An http address-encoded representation of ISO country/region and language
	 * codes.
	 */
	private String culture = "en-US";
	/** Your Bing Maps AppId. */
	private String appId = null;
	/** The layer's metadata. */
	private BingMapsResult metadataResult;

	private URL logoUrl;

	private JMap.LogoPainter logo;

	/**
	 * @return the logoUrl
	 */
	public URL getLogoUrl() {
		return logoUrl;
	}

	/** Level of Detail (LOD) resolutions. */
	private static final double[] LOD_RESOLUTIONS =
		new double[] { 78271.5169639999, 39135.7584820001, 19567.8792409999,
			9783.93962049996, 4891.96981024998, 2445.98490512499,
			1222.99245256249, 611.49622628138, 305.748113140558,
			152.874056570411, 76.4370282850732, 38.2185141425366,
			19.1092570712683, 9.55462853563415, 4.77731426794937,
			2.38865713397468, 1.19432856685505, 0.597164283559817,
			0.298582141647617, 0.149291070823808, 0.074645535411904,
			0.037322767705952, 0.018661383985268 };

	/** LOD scales. */
	private static final double[] LOD_SCALES =
		new double[] { 2.95828763795777E08, 1.47914381897889E08,
			7.3957190948944E07, 3.6978595474472E07, 1.8489297737236E07,
			9.244648868618E06, 4.622324434309E06, 2.311162217155E06,
			1.155581108577E06, 577790.554289, 288895.277144, 144447.638572,
			72223.819286, 36111.909643, 18055.954822, 9027.977411,
			4513.988705, 2256.994353, 1128.497176, 564.248588, 282.124294,
			141.062147, 70.531074 };

	/**
	 * Create a BingMapsLayer that connects to Bing Maps Service using the
	 * specified key and map style.
	 * <p/>
	 * Look at {@link MapStyle} for supported map styles. The culture of the map
	 * is defaulted to en-US and the map version defaulted to v1.
	 * 
	 * @param key
	 * @param mapStyle
	 */
	public BingMapsLayer(String key, MapStyle mapStyle) {
		this(key, mapStyle, true);
	}

	/**
	 * Create a BingMapsLayer that connects to Bing Maps Service using the
	 * specified key and map style.
	 * 
	 * @param key
	 * @param mapStyle
	 * @param initialize
	 * 
	 * @see #getCulture()
	 * @see #getMapVersion()
	 */
	public BingMapsLayer(String key, MapStyle mapStyle, boolean initialize) {
		// Starts with the metadata URL; getCredentialsCopy later sets the tile image URL template.
		super(METADATA_URL);
		appId = key;
		this.mapStyle = mapStyle;

		setName("Bing Maps Layer (" + this.mapStyle + ")");
	}

	@Override
	public void setUrl(String url) {

		// When already initialized, the layer reports UNINITIALIZED only while the base setUrl
		// runs, then INITIALIZED again. Otherwise status is left untouched.
		if (getStatus() == LayerStatus.INITIALIZED) {
			this.setStatus(LayerStatus.UNINITIALIZED);
			super.setUrl(url);
			this.setStatus(LayerStatus.INITIALIZED);
		} else {
			super.setUrl(url);
		}

	}

	/**
	 * Returns the logo painter, which stays null until a logo image has been read while the layer
	 * is on a map.
	 */
	JMap.LogoPainter releaseNativeLayer() {
		return logo;
	}

	@Override
	protected void internalInit() {

		if (this.getLayerHandle() == 0L) {
			createNativeLayer();
		}

		// Unlike the tiled service layer, a repeated init returns quietly.
		if (getStatus() != LayerStatus.UNINITIALIZED) {
			return;
		}

		try {
			// Must run before initializeNativeLayer, which reads tile width and height from
			// metadataResult.
			getCredentialsCopy();
			setDefaultSpatialReference(SpatialReference
					.create(BING_MAPS_SPATIAL_REFERENCE_WKID));
			setFullExtent(new Envelope(BING_MAPS_XMIN, BING_MAPS_YMIN,
					BING_MAPS_XMAX, BING_MAPS_YMAX));
			initializeNativeLayer();
			this.setStatus(LayerStatus.INITIALIZED);
			fireLayerCreateCompleteEvent();

		} catch (Exception ex) {
			ex.printStackTrace();
			this.setStatus(LayerStatus.ERRORED);
			fireLayerCreateErrorEvent(ex);
		}
	}

	/**
	 * Requests imagery metadata for the current map style, keeps the first resource and switches
	 * the layer URL to its image URL template. Throws when the key is blank or no resource comes
	 * back.
	 */
	void getCredentialsCopy() throws Exception {
		String query_url = METADATA_URL + mapStyle.toString();

		JsonParser jParser =
			JsonRequestHandler.getJsonParser(query_url, buildRequestParams());
		try {

		BingResponse<BingMapsResult> result = new BingResponse<BingMapsResult>(
			BingMapsResult.class);
		result.parse(jParser);

		List<?> resources = result.getResources();
		if (resources == null || resources.isEmpty()) {
			jParser.close();
			throw new Exception(
				"No Bing Maps information retrieved, unable to create the layer.");
		}
		metadataResult = (BingMapsResult) resources.get(0);
		setUrl(metadataResult.getImageUrl());
		
		logoUrl = result.getLogoUrl();
		 
		JMap map = this.getMap(); 
	    // The logo is read only if the layer is already on a map. A read failure is printed and
	    // the logo is left as it was.
	    if( map != null ){  
	      try {
	        logo = map.new LogoPainter(ImageIO.read(logoUrl),
	          JMap.LogoLocation.BOTTOM_LEFT);
	      } catch (IOException e) { 
	        e.printStackTrace();
	      }
	    }
		} finally {
			jParser.close();
		}

	}

	/**
	 * Initialize the final native handle and make the layer ready to be
	 * accessed
	 */
	@Override
	protected void initializeNativeLayer() {

		Envelope fullExtent = getFullExtent();

		// Tile size comes from the metadata. Both LOD tables hold 23 entries in matching order,
		// each resolution half the one before (78271.517 to 39135.758), passed with a fixed 96
		// DPI.
		this.nativeInitialize(this.getLayerHandle(),
			getDefaultSpatialReference().getID(),
			getDefaultSpatialReference().getText(), BING_MAPS_YMIN,
			BING_MAPS_YMAX, fullExtent.getXMin(), fullExtent.getYMin(),
			fullExtent.getXMax(), fullExtent.getYMax(), LOD_SCALES,
			LOD_RESOLUTIONS, LOD_SCALES.length, initWithDpi,
			metadataResult.getImageWidth(), metadataResult.getImageHeight());

		// A fresh random file name per call keeps each layer's tile cache in its own file.
		this.nativeSetCachePath(
			this.getLayerHandle(),
			System.getProperty("java.io.tmpdir") + "/"
				+ java.util.UUID.randomUUID().toString() + ".db");
	}

	/**
	 * Returns Query Parameters list for the BingMaps metadata request.
	 * 
	 * @return
	 * @throws Exception
	 */
	private Map<String, String> buildRequestParams() throws Exception {
		// A null or blank key fails before any request is made.
		if (appId == null || appId.trim().length() == 0) {
			throw new Exception(
				"No Bing Maps application ID defined, unable to create the layer.");
		}

		Map<String, String> queryParams = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps mv ahead of key in the query.
		queryParams.put("mv", mapVersion);

		queryParams.put("key", appId);

		return queryParams;
	}

	ResponseListener noDataTileListener = new ResponseListener() {

		@Override
		public boolean onResponseInterception(HttpResponse response) {
			Header[] hs = response.getHeaders("X-VE-Tile-Info");

			if (hs != null && hs.length > 0 && isHidingNoDataTiles()) {

				// True only when hiding is on and the first X-VE-Tile-Info header reads no-tile,
				// ignoring case.
				if ("no-tile".equalsIgnoreCase(hs[0].getValue())) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	};

	@Override
	protected void getTileAsynch(int level, int col, int row,
		final TiledMapServiceLayer.TileCallback tilecallback) {

		String url_tmpl = metadataResult.getImageUrl();
		if (culture == null || culture.trim().length() == 0) {
			// value must not be null, has a default value if not set.
			culture = "en-US";
		}

		// Replace the culture.
		url_tmpl = url_tmpl.replaceFirst("\\{culture\\}", culture);

		// Tiles are only requested when the metadata lists subdomains; the
		// subdomain tag is replaced with one of them.
		if (null != metadataResult.getImageUrlSubdomains()
			&& metadataResult.getImageUrlSubdomains().length > 0) {
			// The subdomain is picked by row: with 4 subdomains, row 6 uses index 2, so
			// neighbouring rows go to different servers.
			String dom =
				metadataResult.getImageUrlSubdomains()[row
					% metadataResult.getImageUrlSubdomains().length];
			url_tmpl = url_tmpl.replaceFirst("\\{subdomain\\}", dom);

			// get the quadkey
			String quadkeystr = "";
			// The quadkey has level+1 digits, taken from the most significant bit first. Each
			// digit is 1 for a set column bit plus 2 for a set row bit. Level 2, col 5 (101), row
			// 3 (011) gives "123".
			int lod = level + 1;
			while (lod > 0) {
				int digit = 0;
				int mask = 1 << (lod - 1);

				if ((col & mask) != 0)
					digit++;

				if ((row & mask) != 0) {
					digit++;
					digit++;
				}
				quadkeystr += digit;

				--lod;

			}

			url_tmpl = url_tmpl.replaceFirst("\\{quadkey\\}", quadkeystr);

			final String tileUrl = url_tmpl;

			// The finished tile URL is the pending key, so a second request for the same tile is
			// dropped until the first one ends.
			submitPending(tileUrl, new Runnable() {
				public void run() {
					try {
						byte[] tileBytes =
							ResourceFetcher.fetch(tileUrl, null, null,
								noDataTileListener);
						tilecallback.setTileData(tileBytes);
					} catch (Throwable t) {
						tilecallback.onError(t);
					}
				}

			});
		}

	}

	/**
	 * The Bing Maps style used for the layer.
	 * 
	 * @return
	 */
	public MapStyle getMapStyle() {
		return mapStyle;
	}

	/**
	 * Sets the Bing Maps style.
	 * 
	 * @param style
	 */
	public void setMapStyle(MapStyle style) {
		// Takes effect the next time metadata is requested, through init or refresh.
		mapStyle = style;
	}

	/**
	 * Get the Bing Maps version.
	 * 
	 * @return
	 */
	public String getMapVersion() {
		return mapVersion;
	}

	/**
	 * Set the Bing Maps version.
	 * 
	 * @param ver
	 *            Bing Maps version.
	 */
	public void setMapVersion(String ver) {
		// Read by buildRequestParams, so it applies from the next metadata request.
		mapVersion = ver;
	}

	/**
	 * Gets the culture for the Bing Maps Layer.
	 * 
	 * @return The culture
	 */
	public String getCulture() {
		return culture;
	}

	/**
	 * Sets the culture, an http address-encoded representation of ISO
	 * country/region and language codes.
	 * 
	 * @param culture
	 *            The culture
	 */
	public void setCulture(String culture) {
		// Read on every tile request; a null or blank value falls back to en-US there.
		this.culture = culture;
	}

	/**
	 * Gets the Bing Maps AppId used by the BingMapsLayer.
	 * 
	 * @return Your Application AppId key
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * Sets the Bing Maps AppId used by the BingMapsLayer.
	 * 
	 * @param appKey
	 */
	public void setAppId(String appKey) {
		this.appId = appKey;
	}

	/**
	 * Refresh layer. The Bing Maps style and culture is still applied.
	 */
	public void refresh() {
		try {
			// Runs off the caller's thread and does nothing unless the layer is initialized.
			// Errors are ignored, and a rejected submission drops the refresh.
			TaskExecutors.EXECUTOR.submit(new Runnable() {
				public void run() {
					if (isInitialized())
						try {

							getCredentialsCopy();
							clearTiles();

						} catch (Exception ex) {
						}
				}
			});
		} catch (RejectedExecutionException ex) {
			return;
		}
	}

	@Override
	public LayerLegendInfoCollection getLegend() {
		// Legends are not available for this layer.
		throw new UnsupportedOperationException();
	}

}
