package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;

import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * TiledServiceLayer acts as the base for tiled service layers, providing a
 * common interface. TiledServiceLayer acts as a owner for the tasks which
 * request tiles.
 */

public abstract class TiledServiceLayer extends TiledLayer {
	/**
	 * A tiling scheme defined in a multi-resolution tiling.
	 * A tile is a rectangle image defined by the row/column/lod id, 
	 * and associated with a bounding extent in map space. A tile pyramid is built from the single-scale tile.
	 */
	public static class TileInfo {
		Point origin;
		double[] resolutions;
		double[] scales;
		int levels;
		int dpi;
		int tileWidth;
		int tileHeight;

		/**
		 * Creates a tiling scheme.
		 */
		public TileInfo(Point origin, double[] scales,
				double[] resolutions, int levels, int dpi, int tileWidth,
				int tileHeight) {
			// Arrays are kept and returned as the same references.
			this.origin = origin;
			this.scales = scales;
			this.resolutions = resolutions;
			this.levels = levels;
			this.dpi = dpi;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		}

		/**
		 * Gets the origin of the tile scheme.
		 * 
		 * @return	the origin point
		 */
		public Point getOrigin() {
			return origin;
		}

		/**
		 * Gets the corresponding scales of the levels of detail.
		 * 
		 * @return	the scales
		 */
		public double[] getScales() {
			return scales;
		}

		/**
		 * Gets the corresponding resolutions of each level of detail.
		 * 
		 * @return the resolutions
		 */
		public double[] getResolutions() {
			return resolutions;
		}

		/**
		 * Gets the dpi.
		 * 
		 * @return	the dpi
		 */
		public int getDPI() {
			return dpi;
		}

		/**
		 * Gets the total number of level of details.
		 * 
		 * @return the levels
		 */
		public int getLevels() {
			return levels;
		}

		/**
		 * Gets the width of each tile.
		 * 
		 * @return the dimension in pixel of tile width
		 */
		public int getTileWidth() {
			return tileWidth;
		}

		/**
		 * Gets the height of each tile.
		 * 
		 * @return the dimension in pixel of tile height 
		 */
		public int getTileHeight() {
			return tileHeight;
		}
	}

	TileInfo tileInfo;
	public static final int WEB_MERCATOR_SPATIAL_REFERENCE_WKID = 102100;
	protected boolean isBingMap = false;

	public TiledServiceLayer(String urlstring) {
		super(urlstring, true);
	}
	
	public TiledServiceLayer(boolean isAsync) {
		super(isAsync);
	}

	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	public TileInfo getTileInfo() {
		return this.tileInfo;
	}

	protected void setTileInfo(TileInfo arg) {
		tileInfo = arg;
	}

	void setCachePath(String path) {
		if (nativeHandle != 0l)
			nativeSetCachePath(nativeHandle, path);
	}


	public static final int initWithDpi = 96;

	@Override
	protected void initLayer() {
		// Initializing needs a default spatial reference, a non-empty full extent and a tileInfo
		// already set. Otherwise the layer gets an error status.
		SpatialReference sr = getDefaultSpatialReference();
		boolean bInitFinished = false;
		if (sr != null) {
			int wkid = sr.getID();
			String wkt = sr.getText();
			Envelope envelope = getFullExtent();
			if (envelope != null && !envelope.isEmpty()) {
				bInitFinished = this.nativeInitialize(this.getID(), wkid, wkt,
						this.tileInfo.origin.getX(),
						this.tileInfo.origin.getY(), envelope.getXMin(),
						envelope.getYMin(), envelope.getXMax(),
						envelope.getYMax(), this.tileInfo.getScales(),
						this.tileInfo.getResolutions(),
						this.tileInfo.getLevels(), this.tileInfo.getDPI(),
						this.tileInfo.getTileWidth(),
						this.tileInfo.getTileHeight());
			}
		}
		if (bInitFinished)
			this.changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		else {
			if (isBingMap)
				this.changeStatus(OnStatusChangedListener.STATUS
						.fromInt(-1005));
			else {
				this.changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
			}
		}
	}


	/**
	 * User defined code for retrieving the pixel data for a given tile.
	 * 
	 * @param level
	 *            the zoom level
	 * @param col
	 *            the column of tile
	 * @param row
	 *            the row of tile
	 * @return	A byte array of the tile's pixel data.
	 */
	abstract protected byte[] getTile(int level, int col, int row)
			throws Exception;

	/**
	 * Generate a request thread for getting tile using a url.
	 * 
	 * @param level
	 *            the zoom level
	 * @param col
	 *            the column of tile
	 * @param row
	 *            the row of tile
	 */
	protected void requestTile(final int level, final int col, final int row) {
		// For example, URL hash 12345, level 3, col 5, row 7 gives "12345,3.5.7".
		final String key = tileKey(level, col, row);
		Log.d("ArcGIS.ThreadPool","----->"+key);
		// A tile that is already pending is not requested twice.
		if (pending.containsKey(key))
			return;
			try {
				// If the pool rejects the task, an empty tile is stored and the key is removed.
				FutureTask<Void> future=new FutureTask<Void>(new Runnable(){

						@Override
						public void run() {
							TileTaskListener<byte[]> listener = new TileTaskListener<byte[]>(
									key, new TileRequestCallback<byte[]>(
											getUrlHashCode(), level, col, row));
							try {
								// state 1 marks a completed request
								listener.onCompletion(
										TaskListener.ON_OK,
										getTile(level, col, row));
							} catch (Throwable e) {
								listener.onError(e);
							}
							
						}
					
				}, null);
				pending.put(key, future);
				getPoolExecutor().submit(future);
			} catch (RejectedExecutionException e) {
				pending.remove(key);
				storeTile(level, col, row, new byte[]{});
			}
	}
	
	protected void cancelRequest(int level, int col, int row) {
		String token=tileKey(level, col, row);
		Future<?> future = pending.get(token);
		try {
			if (future != null)
				future.cancel(true);
		} catch (NullPointerException e) {
		}
		// The native layer receives an empty tile for a cancelled request. Removing the key lets
		// the tile be requested again.
		storeTile(level, col, row,new byte[]{});
		pending.remove(token);
		Log.d("ArcGIS.ThreadPool", "cancelRequest urlToken="+token+" pending size="+pending.size());
	}
	@Override
	public void recycle() {
		// Pending requests are cancelled before the superclass releases the layer.
		cancelPendingTasks();
		super.recycle();
	}
	/*
	 * Cancels all pending tile requests and clears the pending list.
	 */
	protected void cancelPendingTasks() {
		if (!pending.isEmpty()) {
			Future<?> future = null;
			for (Map.Entry<String, Future<?>> entry : pending.entrySet()) {
				future = entry.getValue();
				try {
					if (future != null)
						future.cancel(true);
				} catch (Exception e) {
				}
			}
			pending.clear();
			Log.i("ArcGIS.ThreadPool", "cancelPendingTasks...");
		}
	}
	void storeTile(int level, int col, int row, byte[] data) {
		if (nativeHandle != 0l)
			nativeSetTile(getID(), level, col, row, data, data.length);
	}
	String tileKey(int level, int col, int row){
		return new StringBuilder().append(getUrlHashCode()+"")
		.append(",")
		.append(level).append(".")
		.append(col).append(".")
		.append(row).toString();
	}

	/**
	 * Listens for the end of a tile request, removes it from the pending list
	 * and sends the tile data to a callback to process.
	 */
	class TileTaskListener<V> implements TaskListener<V> {
		private final String tileKey;
		private final CallbackListener<V> callback;

		public TileTaskListener(String key, CallbackListener<V> callback) {
			this.tileKey=key;
			this.callback = callback;
		}

		@Override
		public void onError(Throwable e) {
			pending.remove(tileKey);
			callback.onError(e);		
		}

		@Override
		public void onCompletion(short state, V data) {
			pending.remove(tileKey);
			// The result is dropped if the layer's URL hash no longer prefixes the key.
			if(!tileKey.startsWith(String.valueOf(getUrlHashCode()) + ",")) {
				 Log.d("ArcGIS.ThreadPool", "XXXXX"+tileKey+" - Wrong URL, expecting  = "+getUrlHashCode());
			} else if(state==TaskListener.ON_OK){
				Log.d("ArcGIS.ThreadPool", "<<<<<"+tileKey);
				callback.onCallback(data);
			} else {
				Log.d("ArcGIS.ThreadPool", "XXXXX"+tileKey);
				// A null error matches no branch in TileRequestCallback.onError except the last,
				// which stores an empty tile.
				callback.onError(null);
			}
		}
	}

	/**
	 * A Callback class that accepts tile's data retrieved by a request task,
	 * and calls a native function to set the tile.
	 */
	class TileRequestCallback<T> implements CallbackListener<T> {
		private final int level;
		private final int col;
		private final int row;
		private int urlHash;

		public TileRequestCallback(int urlHashCode, int level, int col, int row) {
			this.urlHash = urlHashCode;
			this.level = level;
			this.row = row;
			this.col = col;
		}

		@Override
		public void onError(Throwable e) {
			// Every outcome except OutOfMemoryError stores an empty tile, so the native layer
			// always gets an answer.
			if (e instanceof InterruptedException
					|| e instanceof InterruptedIOException) {
				storeTile(level, col, row, new byte[]{});
				Log.d("ArcGIS.ThreadPool", "XXXXX" + this.urlHash + ","
						+ level + "," + col
						+ "," + row + " onError");
			} else if (e instanceof com.esri.core.io.EsriServiceException) {
				storeTile(level, col, row, new byte[]{});
				Log.w("ArcGIS.TileCache",
						"EsriServiceException:"+level + ","+ col+ ","+ row +":"
								+ ((EsriServiceException) e).getMessage()
								+" Response Code=:"
								+((EsriServiceException) e).getCode());
			} else if (e instanceof OutOfMemoryError) {
				// Out of memory: request the tile again
				Log.e("ArcGIS.TileCache",
						"XXX out of memory:"+level + "," + col+ "," + row, e);
				retryTile();
			} else {
				storeTile(level, col, row, new byte[]{});
				Log.e("ArcGIS.TileCache", 
						"Exception occur:"+ level + "," + col + "," + row, e);
			}
		}

		private void retryTile() {
			// An interrupted thread means the request was cancelled, so it is not retried. The key
			// has already left pending, so requestTile does not drop the retry as a duplicate.
			if (Thread.currentThread().isInterrupted()) {
				Log.d("ArcGIS.TileCache",
						"XXX redirecting, thread interrupted:"
								+ level + "," + col + "," + row);
			} else {
				Log.d("ArcGIS.TileCache",
						"XXX redirecting:"
								+ level + "," + col + "," + row);
				requestTile(level, col, row);
			}

		}

		@Override
		public void onCallback(T data) {
			// Data from an interrupted (cancelled) task is discarded without storing anything.
			if (Thread.currentThread().isInterrupted()) {
				Log.d("ArcGIS.ThreadPool", "XXXXX" + this.urlHash + ","
						+ level + "," + col
						+ "," + row + " onCallback");
			} else if (data != null) {
				try {
					storeTile(level, col, row, (byte[]) data);
				} catch (OutOfMemoryError e) {
					Log.d("ArcGIS.TileCache",
							"Out of Memory when drawing");
					retryTile();
				}
			}
		}

	}

	native long nativeCreateLayer();

	native void nativeSetCachePath(long pointer, String path);

	native boolean nativeInitialize(long pointer, int wkid, String wkt,
			double ox, double oy, double minx, double miny, double maxx,
			double maxy, double[] scales, double[] resolutions, int levels,
			int dpi, int tilewidth, int tileheight);
	native void nativeSetTile(long pointer, int level, int col, int row,
			byte[] data, int length);
	/**
	 * Keyed by tileKey. Entries are removed on completion, on error and on cancel.
	 */
	protected final ConcurrentHashMap<String, Future<?>> pending=new ConcurrentHashMap<String, Future<?>>();

}
