package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.ExportImageTask;
import com.esri.core.internal.tasks.ags.ExportImageParameters;
import com.esri.core.internal.tasks.ags.ImageServiceInfoTask;
import com.esri.core.internal.value.ImageServiceInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;

import java.util.concurrent.RejectedExecutionException;

/**
 * Layer that draws an image service by requesting one exported image per map request, using the
 * layer's current ImageServiceParameters.
 */
public class ArcGISImageServiceLayer extends DynamicLayer {

	private double pixelSizeX;
	private double pixelSizeY;
	private int bandCount;
	private ImageServiceParameters.PIXEL_TYPE pixelType;
	private String copyrightText;
	private final ImageServiceParameters options;

	public ArcGISImageServiceLayer(String url, ImageServiceParameters options) {
		this(url, options, null, true);
	}

	public ArcGISImageServiceLayer(String url, ImageServiceParameters options,
			UserCredentials credentials, boolean initLayer) {
		super(url);
		// The layer keeps its own ImageServiceParameters built from the argument. The setters
		// below and getOptions all work on that instance.
		this.options = new ImageServiceParameters(options);
		this.credentials = credentials;
		if (initLayer) {
			try {
				// Initialization runs on the service executor. A rejected task leaves the layer
				// uninitialized without a status change.
				getServiceExecutor().submit(new Runnable() {

					@Override
					public void run() {
						initLayer();

					}

				});
			} catch (RejectedExecutionException e) {
			}
		}
	}

	public ArcGISImageServiceLayer(String url, ImageServiceParameters options,
			UserCredentials credentials) {
		this(url, options, credentials, true);
	}

	@Override
	protected void initLayer() {
		if (nativeHandle == 0) {
			nativeHandle = create();
		}

		if (nativeHandle == 0) {
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
			Log.e("ArcGIS", "initialize fail : "
					+ OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
			return;
		} else {
			try {
				ImageServiceInfoTask imgServiceInfo = new ImageServiceInfoTask(
						getUrl(), credentials);
				// load the image service info synchronously
				ImageServiceInfo info = loadServiceInfo(imgServiceInfo);
				// A name set by the caller is kept.
				if (getName() == null || getName().length() < 1) {
					setName(info.getName());
				}
				this.pixelSizeX = info.getPixelSizeX();
				this.pixelSizeY = info.getPixelSizeY();
				this.pixelType = info.getPixelType();
				this.bandCount = info.getBandCount();
				this.copyrightText = info.getCopyrightText();
				MapGeometry fullExtentInMapGeo = info.getExtent();
				// A service without an extent leaves both the full extent and the default spatial
				// reference null.
				SpatialReference spatialRef = fullExtentInMapGeo != null ? fullExtentInMapGeo
						.getSpatialReference() : null;
				Envelope fullExtent = fullExtentInMapGeo != null ? (Envelope) fullExtentInMapGeo
						.getGeometry() : null;
				initializeMinMaxScale(info.getMinScale(), info.getMaxScale());
				setFullExtent(fullExtent);
				setDefaultSpatialReference(spatialRef);

				// Called only after scales, extent and spatial reference are set.
				super.initLayer();
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
				// Security failures report the server's own code as the status. Everything else
				// gets a generic failure status.
				if (e instanceof EsriSecurityException) {
					changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e)
							.getCode()));
				} else
					changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
			}
		}
	}

	@Override
	protected byte[] getImage(int width, int height, Envelope env)
			throws Exception {
		ExportImageParameters mapParam = new ExportImageParameters();
		ExportImageTask exporter = new ExportImageTask(
				mapParam, getUrl(), credentials);
		mapParam.setRequestOption(isWrapAroundEnabled());
		mapParam.setCenterMeridian(getCenterMeridan());
		mapParam.setCrossesDateline(isCrossDateline());
		mapParam.setExtent(env);
		// Image and output spatial reference both use the layer's spatial reference.
		mapParam.setExtentSpatialReference(getSpatialReference());
		mapParam.setWidth(width);
		mapParam.setHeight(height);
		// Every request sends the layer's current options, so changes made through the setters
		// apply to the next image.
		mapParam.setImageServiceParameters(options);
		mapParam.setOutSpatialReference(getSpatialReference());
		return exporter.execute();
	}

	/**
	 * Sets the band ids to be exported for the image service.
	 * 
	 * @param bandIds
	 *            ids of the bands to be exported for the image service
	 */
	public void setBandIds(int[] bandIds) {
		// Only changes the stored options; no refresh is triggered here, so the change shows on
		// the next image request.
		this.options.setBandIds(bandIds);
	}

	/**
	 * Gets the bandIds to be exported for the image service.
	 * 
	 * @return a ordered list of export bands
	 */
	public int[] getBandIds() {
		return this.options.getBandIds();
	}

	/**
	 * Sets the compression quality for Jpeg.
	 * 
	 * @param compressionQuality
	 *            the compression quality
	 */
	public void setCompressionQuality(int compressionQuality) {
		this.options.setCompressionQuality(compressionQuality);
	}

	/**
	 * Gets the compression quality for Jpeg.
	 * 
	 * @return the current compression quality
	 * 
	 */
	public int getCompressionQuality() {
		return this.options.getCompressionQuality();
	}

	/**
	 * Sets format of the exported image.
	 * 
	 * @param imageFormat
	 *            the format to be exported
	 */
	public void setImageFormat(
			ImageServiceParameters.IMAGE_FORMAT imageFormat) {
		this.options.setFormat(imageFormat);
	}

	/**
	 * Gets format of the exported image.
	 * 
	 * @return the current image format
	 */
	public ImageServiceParameters.IMAGE_FORMAT getImageFormat() {
		return this.options.getFormat();
	}

	/**
	 * Sets method for resampling during serving of the image service layer.
	 * 
	 * @param InterpRSP
	 *            the resampling method
	 */
	public void setInterpolation(
			ImageServiceParameters.RSP InterpRSP) {
		this.options.setInterpolation(InterpRSP);
	}

	/**
	 * Gets the active resampling method used during serving of the image
	 * service layer.
	 * 
	 * @return the current resampling method
	 */
	public ImageServiceParameters.RSP getInterpolation() {
		return this.options.getInterpolation();
	}

	/**
	 * Sets mosaic rule
	 * 
	 * @param mosaicRule
	 *            new mosaic rule
	 */
	public void setMosaicRule(MosaicRule mosaicRule) {
		this.options.setMosaicRule(mosaicRule);
	}

	/**
	 * Gets mosaic rule that determines the order of rasters in an
	 * image-service-rendered mosaic dataset.
	 * 
	 * @return the current mosaic rule
	 */
	public MosaicRule getMosaicRule() {
		return this.options.getMosaicRule();
	}

	/**
	 * Sets the rendering rule for the dynamically generated custom raster.
	 * 
	 * @param renderingRule
	 *            the renderingRule to set
	 */
	public void setRenderingRule(RasterFunction renderingRule) {
		this.options.setRenderingRule(renderingRule);
	}

	/**
	 * Gets the rendering rule used for the layer display.
	 * 
	 * @return the current RasterFunction object represents a set of raster
	 *         operations.
	 */
	public RasterFunction getRenderingRule() {
		return this.options.getRenderingRule();
	}

	/**
	 * Returns the pixel size of this image service layer in x direction.
	 * 
	 * @return pixel size(unit: layer's Spatial Reference) in x direction
	 */
	public double getPixelSizeX() {
		return pixelSizeX;
	}

	/**
	 * Returns the pixel size of this image service layer in y direction.
	 * 
	 * @return pixel size(unit: layer's Spatial Reference) in y direction
	 */
	public double getPixelSizeY() {
		return pixelSizeY;
	}

	/**
	 * Returns the pixel type of this image service layer
	 * 
	 * @return the pixel type
	 */
	public ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return pixelType;
	}

	/**
	 * Returns the band count in this image service layer
	 * 
	 * @return the band count
	 */
	public int getBandCount() {
		return bandCount;
	}

	/**
	 * Returns the copyright text of this image service layer.
	 * 
	 * @return the copyright text
	 */
	public String getCopyrightText() {
		return copyrightText;
	}

	public ImageServiceParameters getOptions() {
		return options;
	}
}
