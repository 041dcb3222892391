/*
 * Draws an image service as a dynamic layer. internalInit loads the service info once through
 * ImageServiceInfoTask, derives the extents and spatial reference, and marks the layer
 * initialized. Every draw calls createRequest, which builds an ExportImageTask from the requested
 * size and extent plus the held ImageServiceParameters. The band, compression, format,
 * interpolation, mosaic and rendering setters all write into that one parameters object, so later
 * requests pick up the changes. The pixel and statistics getters read the service info, which is
 * an empty placeholder until internalInit replaces it.
 */
package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.ExportImageTask;
import com.esri.core.internal.tasks.ags.ExportImageParameters;
import com.esri.core.internal.tasks.ags.ImageServiceInfoTask;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;

/**
 * Provides an easy way to display and access data hosted by image service. A
 * single or multiple ArcGISImageServiceLayers can be added to a map
 * 
 */
public class ArcGISImageServiceLayer extends DynamicLayer implements
		TimeAwareLayer {

	/**
	 * A single mutable object read by every export request and written by the setters.
	 */
	private ImageServiceParameters serviceParameters;
	/**
	 * A non-null placeholder, so getters and isTimeAware can be called before internalInit assigns
	 * the loaded info.
	 */
	private com.esri.core.internal.value.ImageServiceInfo serviceInfo = new com.esri.core.internal.value.ImageServiceInfo(null);
	private TimeExtent currentTimeExtent;

	public ArcGISImageServiceLayer() {
		serviceParameters = new ImageServiceParameters(null);
	}

	public ArcGISImageServiceLayer(String url,
			UserCredentials credentials, ImageServiceParameters params) {
		super(url, credentials);
		// Wrapped in a new ImageServiceParameters built from params; the shorter constructors pass
		// null here.
		serviceParameters = new ImageServiceParameters(params);
	}

	/**
	 * Constructs Image service layer with the specified AGS REST image service
	 * URL.
	 * 
	 * @param url
	 *            Image service URL
	 */
	public ArcGISImageServiceLayer(String url) {
		this(url, null, null);
	}

	/**
	 * 
	 * @param url
	 * @param credentials
	 */
	public ArcGISImageServiceLayer(String url,
			UserCredentials credentials) {
		this(url, credentials, null);
	}

	
	/**
	 * 
	 * @param url
	 * @param params
	 */
	public ArcGISImageServiceLayer(String url, final ImageServiceParameters params) {
		this(url, null, params);
	}

	public double getPixelSizeX() {
		return serviceInfo.getPixelSizeX();
	}

	public double getPixelSizeY() {
		return serviceInfo.getPixelSizeY();
	}

	public ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return serviceInfo.getPixelType();
	}

	public double[] getMinValues() {
		return serviceInfo.getMinValues();
	}

	public double[] getMaxValues() {
		return serviceInfo.getMaxValues();
	}

	public double[] getMeanValues() {
		return serviceInfo.getMeanValues();
	}

	public double[] getStdvValues() {
		return serviceInfo.getStdvValues();
	}

	public int getBandCount() {
		return serviceInfo.getBandCount();
	}

	public ImageServiceParameters getOptions() {
		return serviceParameters;
	}

	@Override
	public LayerLegendInfoCollection getLegend() {
		return null;
	}

	/**
	 * Set band Ids for a multi-band image service. A null value clears the
	 * band ids.
	 * 
	 * @param bands
	 */
	public void setBandIds(int[] bands) {
		// Checked only once the layer is ready; before that, any band ids are stored unchecked.
		// Example: with 3 bands, {0,1,2,3} fails here because 4 > 3.
		if (isReady() && bands != null && bands.length > getBandCount()) {
			throw new IllegalArgumentException("This image server has "
					+ getBandCount() + " bands.");
		}

		if (isReady() && bands != null) {
			for (int band : bands) {
				// With 3 bands, {0,3} fails here because 3 >= 3, and {-1} fails because it is
				// below 0.
				if (band < 0 || band >= getBandCount()) {
					throw new IllegalArgumentException(
							"Band id should be 0 or less than " + getBandCount()
									+ ".");
				}
			}
		}
		// A null array clears the selection by storing an empty array.
		serviceParameters.setBandIds(bands == null ? new int[] {} : bands);
	}

	public int[] getBandIds() {
		return serviceParameters.getBandIds();
	}

	/**
	 * 
	 * @param quality
	 */
	public void setCompressionQuality(int quality) {
		// 0 and 100 are both accepted; 101 or -1 throws.
		if (quality >= 0 && quality <= 100) {
			serviceParameters.setCompressionQuality(quality);
		} else {
			throw new IllegalArgumentException(
					"Compression quality should be between 0 and 100, both inclusive.");
		}

	}

	public int getCompressionQuality() {
		return serviceParameters.getCompressionQuality();
	}

	/**
	 * Set image format.
	 * 
	 * @param format
	 */
	public void setImageFormat(ImageServiceParameters.IMAGE_FORMAT format) {
		serviceParameters.setFormat(format);
	}

	public ImageServiceParameters.IMAGE_FORMAT getImageFormat() {
		return serviceParameters.getFormat();
	}

	/**
	 * Sets the interpolation of the image.
	 * 
	 * @param pixelSelection
	 *            interpolation type
	 * 
	 * @see ImageServiceParameters.RSP
	 * @see #getInterpolation()
	 */
	public void setInterpolation(ImageServiceParameters.RSP pixelSelection) {
		serviceParameters.setInterpolation(pixelSelection);
	}

	public ImageServiceParameters.RSP getInterpolation() {
		return serviceParameters.getInterpolation();
	}

	/**
	 * Set the mosaic rule that describes how to combine individual source
	 * rasters in the service into a single image.
	 * 
	 * 
	 * @param rule
	 * @see MosaicRule
	 * @see #getMosaicRule()
	 */
	public void setMosaicRule(MosaicRule rule) {
		serviceParameters.setMosaicRule(rule);
	}

	/**
	 * Gets the mosaic rule.
	 * 
	 * @see #setMosaicRule(MosaicRule)
	 * @see MosaicRule
	 */
	public MosaicRule getMosaicRule() {
		return serviceParameters.getMosaicRule();
	}

	/**
	 * Sets the rendering rule to be drawn by the image service layer.
	 * 
	 * 
	 * @param rule
	 * @see RasterFunction
	 * @see #getRenderingRule()
	 */
	public void setRenderingRule(RasterFunction rule) {
		serviceParameters.setRenderingRule(rule);
	}

	/**
	 * Gets the rendering rule.
	 * 
	 * @see #setRenderingRule(RasterFunction)
	 * @see RasterFunction
	 */
	public RasterFunction getRenderingRule() {
		return serviceParameters.getRenderingRule();
	}

	@Override
	protected void internalInit() {
		// A handle of 0 means no native layer exists yet.
		if (getLayerHandle() == 0) {
			createNativeLayer();
		}
		if (getStatus() == Layer.LayerStatus.UNINITIALIZED) {

			try {
				serviceInfo = loadServiceInfo(new ImageServiceInfoTask(
						getUrl(), getCredentialsInternal()));

				setCopyrightText(serviceInfo.getCopyrightText());
				// A name that is already set (non-empty) is kept.
				if (getName() == null || getName().length() < 1) {
					setName(serviceInfo.getName());
				}
				MapGeometry fullExt = serviceInfo.getExtent();
				Envelope initExtent = serviceInfo.getInitialExtent();
				Envelope fullExtent = serviceInfo.getFullExtent();

				// A missing initial or full extent falls back to the geometry of the service
				// extent; the cast assumes that geometry is an Envelope.
				if (initExtent == null && fullExt != null) {
					initExtent = (Envelope) fullExt.getGeometry();
				}

				if (fullExtent == null && fullExt != null) {
					fullExtent = (Envelope) fullExt.getGeometry();
				}

				// The spatial reference comes only from the service extent, and is null when that
				// extent is absent.
				SpatialReference _spatialReference = fullExt != null ? fullExt
						.getSpatialReference() : null;

				setInitialExtent(initExtent);

				setFullExtent(fullExtent);
				setDefaultSpatialReference(_spatialReference);
				_nativeCreateSpatialRef = _spatialReference;
				// The native layer is initialized before the scales are applied and the status is
				// set. The complete event fires last, after the layer is fully set up.
				initializeNativeLayer();

				applyUserScales(serviceInfo.getMinScale(), serviceInfo.getMaxScale());

				setStatus(Layer.LayerStatus.INITIALIZED);
				fireLayerCreateCompleteEvent();
			} catch (Exception e) {
				// Any failure leaves the status ERRORED, so a later call goes to the
				// already-initialized branch.
				e.printStackTrace();
				setStatus(Layer.LayerStatus.ERRORED);
				fireLayerCreateErrorEvent(e);
			}

		} else {

			// Reached on a second call after success or after an error.
			throw new RuntimeException("Layer already initialized");
		}
	}

	ExportImageTask createRequest3(int width, int height, Envelope extent,
			SpatialReference refac) {
		ExportImageParameters layerRequest = new ExportImageParameters();
		layerRequest.setExtent(extent);
		// Both the extent and the output use refac, so the image comes back in the map's spatial
		// reference; the time extent may be null.
		layerRequest.setExtentSpatialReference(refac);
		layerRequest.setWidth(width);
		layerRequest.setHeight(height);
		layerRequest.setImageServiceParameters(serviceParameters);
		layerRequest.setOutSpatialReference(refac);
		layerRequest.setRequestOption(isClipEnabled());
		layerRequest.setCenterMeridian(this.getCenterMeridian());
		layerRequest.setCrossesDateline(isCrossesDateline());
		layerRequest.setTimeExtent(getCurrentTimeExtent());
		final ExportImageTask _request = new ExportImageTask(
				layerRequest, getUrl(), getCredentialsInternal());

		return _request;
	}

	/**
	 * Visibility, sublayer ids, title and opacity are ignored for image services.
	 */
	@Override
	protected void init(boolean vis_value, final int[] visIDList,
			final String title, final float opacity) {

	}

	@Override
	public boolean isTimeAware() {
		// False until internalInit loads service info that carries time info.
		return serviceInfo.getTimeInfo() != null;
	}

	@Override
	public TimeExtent getCurrentTimeExtent() {
		return currentTimeExtent;
	}

	@Override
	public void setCurrentTimeExtent(TimeExtent timeExtent) {
		this.currentTimeExtent = timeExtent;
		// The refresh makes the next export request carry the new time extent.
		refresh();
	}

	@Override
	public TimeInfo getTimeInfo() {
		return serviceInfo.getTimeInfo();
	}

	@Override
	AbstractServiceTask createRequest(int width, int height, Envelope extent,
			SpatialReference refac) {
		// Every draw request for this layer is built by createRequest3.
		return createRequest3(width, height, extent, refac);
	}
	
}
