package com.esri.map;

import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.InterruptedIOException;
import java.security.InvalidParameterException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * TiledMapServiceLayer is a base layer for rendering tiled map service layers
 * such as ArcGISTiledMapServiceLayer.
 */
abstract class TiledMapServiceLayer extends Layer {
  

	class TileCallback implements CallbackListener<byte[]> {

		int lod;
		int row;
		int col;

		public TileCallback(int lod, int col, int row) {
			this.lod = lod;
			this.row = row;
			this.col = col;
		}

		public ImageTile request;

		public void setTileData(byte[] data) {

			// A request cancelled through Future.cancel(true) is interrupted. Its tile has already
			// been set empty by cancelRequest, so nothing is delivered here.
			if(!Thread.currentThread().isInterrupted()) {
				nativeSetTile(getLayerHandle(), lod, col, row, data == null ? data : data, data == null ? 0
						: data.length);
				updateProgress();
			}
		}


		public void onError(Throwable e) {
			// Interruptions and "not found" errors get an empty tile so the native layer stops
			// waiting. Other errors are only printed, and no tile is set.
			if (e instanceof InterruptedException || e instanceof InterruptedIOException) {
				nativeSetTile(getLayerHandle(), lod, col, row, new byte[0], 0);
				
			} else if (e instanceof EsriServiceException) { // a "not found" error gets an empty tile
				String message = e.getMessage();
				if (message != null && message.equalsIgnoreCase("not found"))
					nativeSetTile(getLayerHandle(), lod, col, row, new byte[0], 0);
				else
					e.printStackTrace();
				updateProgress();
			} else {
				e.printStackTrace();
				updateProgress();
			}		
		}

		public void onCallback(byte[] o) {
			setTileData(o);
		}
	}

	/**
	 * Counted before dispatch. updateProgress counts each completion against this total.
	 */
	protected void requestTile(int lod, int col, int row) {
		synchronized (this) {
			requestedTiles++;
		}
		getTileAsynch(lod, col, row, new TileCallback(lod, col, row));
	}

	protected abstract void getTileAsynch(int lod, int col, int row, TileCallback callback);

	
	protected void cancelRequest(int lod, int col, int row) {
		updateProgress();
		// Key format used by URL-based subclasses. Overrides must use the key their getTileAsynch
		// stores.
		String identifier = this.getUrl() + "," + lod + "." + col + "." + row ;
		Future<?> future = pending.get(identifier);
		try {
			if(future != null)
				future.cancel(true);
		}
		catch(NullPointerException npe) {}
		nativeSetTile(this.getLayerHandle(), lod, col, row, new byte[0], 0);
		pending.remove(identifier);
	}

	protected int[] displayLevels = null;

	protected final ConcurrentHashMap<String, Future<?>> pending = new ConcurrentHashMap<String, Future<?>>();
	/**
	 * Each layer owns five fetch threads. dispose shuts the pool down, and afterwards new
	 * submissions are rejected.
	 */
	protected final ExecutorService pool = Executors.newFixedThreadPool(5);

	/**
	 * Runs fetch on the pool unless a fetch under the same key is pending. The key is stored and
	 * removed under the map's lock, so a fetch that ends before its entry is stored leaves none.
	 */
	protected void submitPending(final String key, final Runnable fetch) {
		synchronized (pending) {
			if (pending.containsKey(key))
				return;
			pending.put(key, pool.submit(new Runnable() {
				public void run() {
					try {
						fetch.run();
					} finally {
						synchronized (pending) {
							pending.remove(key);
						}
					}
				}
			}));
		}
	}

	private double completedTiles = 0;
	private double requestedTiles;

	/**
	 * Constructs a TiledMapLayer layer using the a map service URL <br>
	 */
	public TiledMapServiceLayer(String url) {
		super();
		this.setUrl(url);
	}

	/**
     * Constructs a TiledMapLayer layer using the given url and
     * user credentials.
     */
    public TiledMapServiceLayer(String url, UserCredentials usercredentials) {
        this(url);
        this._credentials = usercredentials;
    }

	public TiledMapServiceLayer() {
		super();
	}

	/**
	 * Set the URL of the tile-based map service that is the basis of this
	 * layer.*
	 */
	@Override
	public void setUrl(String url) {
		if (this.getStatus() != Layer.LayerStatus.UNINITIALIZED)
			throw new InvalidParameterException("Layer already initialized");
		super.setUrl(url);
	}

	/**
	 * Clears the tiles of this layer.
	 */
	public void clearTiles() {
		if (layerHandle != 0) {
			clearTiles(layerHandle);
		}
	}
 
	/**
	 * This method sets some default values required while making a Tiled layer
	 * visible. Sub classes can override this method for their initialization
	 */
	protected void init(boolean layerisVisible, int[] layerDisplayLevels,
			String title, float opacity) {
		this.pendingVisible = layerisVisible;
		this.displayLevels = layerDisplayLevels;
		setName(title);
		this.setOpacity(opacity);
	}

	/**
	 * Creates the native layer and stores its handle.
	 */
	@Override
	protected void createNativeLayer() {

		this.setLayerHandle(nativeCreateLayer());
	}

	protected void updateProgress() {
		synchronized (this) {
			this.completedTiles++;
			// Example: 4 requested and 1 completed gives 25. When all are complete, progress reads 100
			// and both counters reset to 0.
			if (requestedTiles > 0)
				setProgress((int)((completedTiles / requestedTiles) * 100.0));
			if (completedTiles == requestedTiles) {
				setProgress(100);
				completedTiles = 0;
				requestedTiles = 0;
			}
		}
	}

	/**
	 * Returns the value of the brightness for the layer.
	 * 
	 * @return float
	 */
	public float getBrightness() {
		float brightness = Float.NaN;
		if (layerHandle != 0) {
			brightness = nativeGetBrightness(layerHandle);
		}
		return brightness;
	}

	/**
	 * Sets the brightness of a tiled layer. Valid values range from -100 to
	 * 100.
	 * 
	 * @param brightness
	 */
	public void setBrightness(float brightness) {
		if (layerHandle != 0) {
			// Clamped rather than rejected: 150 becomes 100 and -200 becomes -100. Without a
			// native handle the call does nothing.
			nativeSetBrightness(layerHandle, Math.min(Math.max(brightness,
					-100), 100));
		}
	}

	/**
	 * Returns the value of the contrast for the layer.
	 * 
	 * @return float
	 */
	public float getContrast() {
		float contrast = Float.NaN;
		if (layerHandle != 0) {
			contrast = nativeGetContrast(layerHandle);
		}
		return contrast;
	}

	/**
	 * Sets the contrast of a tiled layer. Valid values range from -1000 to 100.
	 * 
	 * @param contrast
	 */
	public void setContrast(float contrast) {
		if (layerHandle != 0) {
			// Clamped to the range -1000 to 100. For example, -2000 becomes -1000.
			nativeSetContrast(layerHandle, Math.min(Math.max(contrast, -1000),
					100));
		}
	}

	/**
	 * Returns the value of the gamma for the layer.
	 * 
	 * @return float
	 */
	public float getGamma() {
		float gamma = Float.NaN;
		if (layerHandle != 0) {
			gamma = nativeGetGamma(layerHandle);
		}
		return gamma;
	}

	/**
	 * Sets the gamma of a tiled layer. Valid values range from -1000 to 100.
	 * 
	 * @param gamma
	 */
	public void setGamma(float gamma) {
		if (layerHandle != 0) {
			nativeSetGamma(layerHandle, Math.min(Math.max(gamma, -1000), 100));
		}
	}

	/**
	 * Factor for the internally requested buffer of tiles to include tiles
	 * outside the MapView visible area.
	 */
	public float getBufferExpansionFactor() {
		// NaN, like the other getters, means no native layer exists yet.
		float bufferExpansionFactor = Float.NaN;
		if (layerHandle != 0) {
			bufferExpansionFactor = nativeGetBufferExpansionFactor(layerHandle);
		}
		return bufferExpansionFactor;
	}

	/**
	 * Factor for the internally requested buffer of tiles to include tiles
	 * outside the MapView visible area. The value must be between 1.0f and
	 * 2.0f; other values are ignored.
	 */
	public void setBufferExpansionFactor(float bufferExpansionFactor) {
		// Values outside 1.0 to 2.0 are silently ignored, and the current factor stays.
		if (layerHandle != 0 && bufferExpansionFactor >= 1.0f
				&& bufferExpansionFactor <= 2.0f) {
			nativeSetBufferExpansionFactor(layerHandle, bufferExpansionFactor);
		}
	}

	/**
	 * Returns if the layer is buffering tiles or not.
	 * 
	 * @return boolean
	 */
	public boolean getBufferEnabled() {
		// Reports true when no native layer exists yet.
		boolean bufferEnabled = Boolean.TRUE;
		if (layerHandle != 0) {
			bufferEnabled = nativeGetBufferEnabled(layerHandle);
		}
		return bufferEnabled;
	}

	/**
	 * Enables or disables the buffering of tiles.
	 * 
	 * @param enabled
	 */
	public void setBufferEnabled(boolean enabled) {
		if (layerHandle != 0) {
			nativeSetBufferEnabled(layerHandle, enabled);
		}
	}

	/**
	 * Dispose of any data associated with the layer.
	 */
	@Override
	public void dispose() {
		pool.shutdown();
		super.dispose();
	}

	@Override
	protected void finalize() throws Throwable {
		// Disposes on finalization too, so the pool threads are shut down even when dispose was
		// never called.
		dispose();
		super.finalize();
	}

	/**
	 * Passes the bytes of a tile to the native layer.
	 */
	@SuppressWarnings("all")
	protected native void nativeSetTile(long handle, int level, int col,
			int row, byte[] tile, int length);

	protected native long nativeCreateLayer();

	/**
	 * Native initialization handler.
	 */
	@SuppressWarnings("all")
	protected native boolean nativeInitialize(long handle, int wkid, String wkt,
			double origXmin, double origYmax, double minx, double miny,
			double maxx, double maxy, double[] scales, double[] resolutions,
			int levelcount, int dpi, int tileWidth, int tileHeight);

	@SuppressWarnings("all")
	protected native void nativeSetCachePath(long handle,String cachePath);
	
	@SuppressWarnings("all")
	native void clearTiles(long handle);

	@SuppressWarnings("all")
	native void nativeSetBrightness(long handle, float value);

	@SuppressWarnings("all")
	native float nativeGetBrightness(long handle);

	@SuppressWarnings("all")
	native void nativeSetContrast(long handle, float value);

	@SuppressWarnings("all")
	native float nativeGetContrast(long handle);

	@SuppressWarnings("all")
	native void nativeSetGamma(long handle, float value);

	@SuppressWarnings("all")
	native float nativeGetGamma(long handle);

	@SuppressWarnings("all")
	native float nativeGetBufferExpansionFactor(long handle);

	@SuppressWarnings("all")
	native void nativeSetBufferExpansionFactor(long handle, float value);

	@SuppressWarnings("all")
	native boolean nativeGetBufferEnabled(long handle);

	@SuppressWarnings("all")
	native void nativeSetBufferEnabled(long handle, boolean value);
}
