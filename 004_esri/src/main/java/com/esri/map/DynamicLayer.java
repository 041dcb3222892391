package com.esri.map;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.DatelineUtil;
import com.esri.core.io.UserCredentials;

import java.io.InterruptedIOException;
import java.security.InvalidParameterException;
import java.util.concurrent.Future;

/**
 * Draws one server-generated image per requestImage call and passes it to a native layer by
 * handle. Subclasses build the request in createRequest.
 */
public abstract class DynamicLayer extends Layer {

	private String gdbVersion = null;
	private boolean crossesDateline;
	private double centerMeridian;
	protected SpatialReference _nativeCreateSpatialRef;

	/**
	 * Instantiates a new dynamic layer for the given service URL.
	 * 
	 * @param url
	 *            The URL of the service to wrap as a layer.
	 * @param credentials
	 *            The optional credentials to use when connecting to a secured
	 *            service.
	 *            <p>
	 *            This constructor is only for use by derived classes.
	 */
	public DynamicLayer(String url, UserCredentials credentials) {

		setUrl(url);

		this._credentials = credentials;

	}

	/**
	 * @exclude
	 */
	public DynamicLayer() {
	}

	private boolean clipEnabled = false;

	void setClipEnabled(boolean clip) {
		this.clipEnabled = clip;
	}

	boolean isClipEnabled() {
		return clipEnabled;
	}

	/**
	 * @exclude
	 */
	@Override
	public double getResolution() {
		// Returns 0 until the layer is ready, and the map's resolution afterwards.
		if (isReady()) {
			return this.getMap().getResolution();
		}
		return 0.0;
	}

	@Override
	public SpatialReference getDefaultSpatialReference() {
		// Falls back to the base class while no map service information is loaded.
		SpatialReference currentSpRef = null;
		MapServiceInfo msi = this.getMapServer();
		if (msi != null) {

			currentSpRef = msi.getSpatialReference();

		} else {
			currentSpRef = super.getDefaultSpatialReference();
		}
		return currentSpRef;
	}

	/**
	 * Obtains an indication of whether the service has versioned data. This
	 * value is false while no map service information is available.
	 * 
	 * @return true if the service has versioned Geodatabase data.
	 */
	public boolean hasVersionedData() {
		MapServiceInfo msi = this.getMapServer();
		boolean hasVersioned = false;
		if (msi == null)
			hasVersioned = false;
		else
			hasVersioned = msi.hasVersionedData();
		return hasVersioned;
	}

	/**
	 * This method doesn't communicate with server. It just sets the value on
	 * the map service information, if it is available.
	 * 
	 * @param hasVersionedData
	 *            true if the service has versioned data.
	 */
	public void setHasVersionedData(boolean hasVersionedData) {
		MapServiceInfo msi = this.getMapServer();
		if (msi != null)
			msi.setHasVersionedData(hasVersionedData);
	}

	/**
	 * Gets the Geodatabase version to be used when requesting images. The
	 * default value is null.
	 * 
	 * @return the string(or null) representing the version to use when
	 *         requesting images.
	 */
	public String getGdbVersion() {
		return this.gdbVersion;
	}

	/**
	 * Sets a Geodatabase version to be used when requesting images.
	 * 
	 * @param gdbVersion
	 *            string representing the database version to use when
	 *            requesting images
	 */
	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}

	/**
	 * Called on the caller's thread by requestImage, with the layer's current spatial reference as
	 * sref.
	 */
	abstract AbstractServiceTask<byte[]> createRequest(int width, int height, Envelope extent, SpatialReference sref);

	volatile AbstractServiceTask<byte[]> imageRequest;

	private final Object imageLock = new Object();

	/**
	 * Runs on the image executor. The identity checks against imageRequest make a superseded
	 * request skip both the fetch and the drawing.
	 */
	class ImageFetchTask implements Runnable {

		AbstractServiceTask<byte[]> request = null;
		double minX;
		double minY;
		double maxX;
		double maxY;

		public ImageFetchTask(AbstractServiceTask<byte[]> request, double xmin, double ymin, double xmax, double ymax) {
			this.request = request;
			minX = xmin;
			minY = ymin;
			maxX = xmax;
			maxY = ymax;
		}

		@Override
		public void run() {

			// before fetching the image, we check if cancellation was triggered
			// (i.e. due to a newer requestImage() call)
			if (!Thread.currentThread().isInterrupted()) {

				// We want to bail if the current image request has changed.
				if (request != imageRequest) {
					return;
				}
				try {
					byte[] image = request.execute();

					// only show the image if no newer request was made meanwhile
					synchronized (imageLock) {
						if (request == imageRequest) {
							refreshTask = null;
							// The bounds are those passed to requestImage, not the clipped extent sent
							// in the request.
							nativeSetImage(getLayerHandle(), minX, minY, maxX, maxY, image, image.length);
						}
					}
				} catch (InterruptedException e) {
				} catch (InterruptedIOException e) {
					// this means the task was cancelled by a newer
					// requestImage() call, so we swallow the exception
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs whether the fetch was skipped, failed or drawn, so progress always ends at 100.
			setProgress(100);
		}
	}

	/**
	 * @exclude
	 */
	@Override
	public void setUrl(String url) {
		// The URL can change only while UNINITIALIZED. Afterwards an InvalidParameterException is
		// thrown.
		if (this.getStatus() == LayerStatus.UNINITIALIZED) {
			super.setUrl(url);
		} else
			throw new InvalidParameterException("Layer already initialized");
	}

	/**
	 * @exclude
	 */
	protected void startlisteningToMapEvents(JMap jmap) {
	}

	/**
	 * @exclude
	 */
	protected void stopListeningToMapEvents(JMap jmap) {
	}

	/**
	 * Refreshes the layer through its native layer, if one has been created.
	 */
	public void refresh() {
		// A zero handle means there is no native layer yet, and the call is ignored.
		if (this.getLayerHandle() != 0)
			nativeRefresh(getLayerHandle());
	}

	private Future<?> refreshTask;

	/**
	 * This method is meant only for use by derived classes.
	 */
	protected void requestImage(int width, int height, double minx, double miny, double maxx, double maxy) {
		setProgress(0);

		// imageRequest is replaced before the old task is cancelled. An old task already past its
		// interrupt check still sees that it is stale and does not draw.
		AbstractServiceTask<byte[]> request = createRequest(width, height, buildExtent(minx, miny, maxx, maxy), this.getSpatialReference());
		synchronized (imageLock) {
			imageRequest = request;
			if (refreshTask != null) {
				refreshTask.cancel(true);
			}

			refreshTask = TaskExecutors.imageExecutor.submit(new ImageFetchTask(imageRequest, minx, miny, maxx, maxy));
		}
	}

	/**
	 * @exclude
	 */
	long getCredentialsCopy() {
		// returns the native layer handle
		return getLayerHandle();
	}

	@Override
	protected void createNativeLayer() {
		this.setLayerHandle(nativeCreateLayer());
	}

	@Override
	protected void initializeNativeLayer() {
		// Without a creation spatial reference the native layer is left uninitialized.
		if (_nativeCreateSpatialRef == null) {
			return;
		}

		Envelope env = getFullExtent();
		boolean esriOrWgs = _nativeCreateSpatialRef.isWGS84() || _nativeCreateSpatialRef.isAnyWebMercator();
		// No scales or formats are passed. The last flag tells the native side the reference is
		// WGS84 or any Web Mercator.
		this.nativeInitialize(getLayerHandle(), _nativeCreateSpatialRef.getID(), _nativeCreateSpatialRef.getText(),
				env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax(), null, null, esriOrWgs);
	}

	native long nativeCreateLayer();

	native boolean nativeInitialize(long handle, int wkid, String wkt, double minX, double minY, double maxX, double maxY,
			int[] scales, String[] formats, boolean wgs84OrWebMercator);

	native void nativeSetImage(long handle, double minx, double miny, double maxx, double maxy, byte[] image, int length);

	native void nativeRefresh(long handle);

	native void nativeSetBrightness(long handle, float brightness);

	native float nativeGetBrightness(long handle);

	native void nativeSetContrast(long handle, float contrast);

	native float nativeGetContrast(long handle);

	native void nativeSetGamma(long handle, float gamma);

	native float nativeGetGamma(long handle);

	protected boolean isCrossesDateline() {
		return crossesDateline;
	}

	protected double getCenterMeridian() {
		return centerMeridian;
	}

	private Envelope buildExtent(double minx, double miny, double maxx, double maxy) {
		Envelope e = new Envelope(minx, miny, maxx, maxy);

		// Only WGS84 and Web Mercator extents are clipped. Other references, or clipping turned
		// off, return the extent as given.
		if (this.isClipEnabled()) {
			if (this.getSpatialReference().isWGS84()) {
				return clipToMeridian(e, DatelineUtil.WGS84_MAX_X, false);
			} else if (this.getSpatialReference().isAnyWebMercator()) {
				return clipToMeridian(e, DatelineUtil.WEB_MERCATOR_MAX_X, true);
			}
		}
		return e;
	}

	/**
	 * Fits the extent into [-edge, edge] and, if it crosses the dateline,
	 * centers it on x = 0 and records the center meridian.
	 */
	private Envelope clipToMeridian(Envelope e, final double edge, boolean isWebMercator) {
		double minx = e.getXMin();
		double maxx = e.getXMax();

		// Checked on the original bounds, before normalizeExtent is applied to e.
		boolean minxOk = minx >= -edge && minx <= edge;
		boolean maxxOk = maxx >= -edge && maxx <= edge;
		DatelineUtil.normalizeExtent(e, -edge, edge, this.getSpatialReference());
		// Reset on each call, while centerMeridian keeps its last value when no crossing is found.
		this.crossesDateline = false;

		// only look for the dateline if a bound of the original extent is
		// outside the threshold
		if (!(minxOk && maxxOk)) {
			Point center = e.getCenter();
			boolean dateLineFound = DatelineUtil.crossesDateline(e.getXMin(), e.getXMax(), this.getSpatialReference());

			if (dateLineFound) {
				crossesDateline = true;
				// Centers the extent on x = 0, so center x 180 with width 20 gives [-10, 10].
				// center was captured before this shift.
				e.offset(e.getCenterX() * -1, 0);
				if (isWebMercator) {
					// Web Mercator centers are projected to WGS84, so centerMeridian is in degrees
					// for both references.
					Point p = (Point) GeometryEngine.project(center, this.getSpatialReference(), DatelineUtil.WGS84);
					this.centerMeridian = p.getX();
				}
				else  this.centerMeridian = center.getX();
			}
		}

		return e;
	}

	/**
	 * Returns the brightness value used to recalculate pixel values for all
	 * pixels of the layer image.
	 * 
	 * @return the brightness value, or NaN if there is no native layer.
	 */
	public float getBrightness() {
		if (layerHandle != 0L)
			return nativeGetBrightness(layerHandle);
		return Float.NaN;
	}

	/**
	 * Sets the brightness value used to recalculate pixel values for all
	 * pixels of the layer image. The current brightness value could be
	 * inspected by calling the getBrightness method.
	 * 
	 * @param brightness
	 *            - brightness value, limited to the range [-100;100].
	 */
	public void setBrightness(float brightness) {
		// Ignored while there is no native layer. The value is clamped, so 150 becomes 100 and
		// -250 becomes -100, while NaN passes through unchanged.
		if (layerHandle != 0L)
			// check bounds range 100
			nativeSetBrightness(layerHandle, Math.min(Math.max(brightness, -100), 100));
	}

	/**
	 * Returns the contrast value used to recalculate pixel values for all
	 * pixels of the layer image.
	 * 
	 * @return the contrast value, or NaN if there is no native layer.
	 */
	public float getContrast() {
		if (layerHandle != 0L)
			return nativeGetContrast(layerHandle);
		return Float.NaN;
	}

	/**
	 * Sets the contrast value used to recalculate pixel values for all pixels
	 * of the layer image. The current contrast value could be inspected by
	 * calling the getContrast method.
	 * 
	 * @param contrast
	 *            - contrast value, limited to the range [-100;100].
	 */
	public void setContrast(float contrast) {
		// Same handle check and clamping as setBrightness.
		if (layerHandle != 0L)
			// check bounds range 100
			nativeSetContrast(layerHandle, Math.min(Math.max(contrast, -100), 100));
	}

	/**
	 * Returns the gamma value used to recalculate pixel values for all pixels
	 * of the layer image.
	 * 
	 * @return the gamma value, or NaN if there is no native layer.
	 */
	public float getGamma() {
		if (layerHandle != 0L)
			return nativeGetGamma(layerHandle);
		return Float.NaN;
	}

	/**
	 * Sets the gamma value used to recalculate pixel values for all pixels of
	 * the layer image. The current gamma value could be inspected by calling
	 * the getGamma method.
	 * 
	 * @param gamma
	 *            - gamma value, limited to the range [-100;100].
	 */
	public void setGamma(float gamma) {
		// Same handle check and clamping as setBrightness.
		if (layerHandle != 0L)
			// check bounds range 100
			nativeSetGamma(layerHandle, Math.min(Math.max(gamma, -100), 100));
	}
}
