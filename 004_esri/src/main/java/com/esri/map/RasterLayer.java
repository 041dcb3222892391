package com.esri.map;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.map.RasterLayerInternal;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.core.raster.FileRasterSource;
import com.esri.core.raster.RasterSource;
import com.esri.core.renderer.RasterRenderer;

/**
 * A subclass of Layer that renders a raster layer. Currently, only file-based
 * raster source is supported.
 */
public class RasterLayer extends Layer {

	private RasterSource rasterSource;
	private RasterRenderer renderer;

	/**
	 * Constructs a raster layer from a raster data source.
	 * Currently only file-based raster sources are allowed.
	 * 
	 */
	public RasterLayer(RasterSource rasterSource) {
		super(false);
		this.rasterSource = rasterSource;
		// Only a FileRasterSource creates a native layer. Any other source leaves the handle at 0
		// and the layer ERRORED.
		internalInit();
	}

	/**
	 * Returns the raster source.
	 */
	public RasterSource getRasterSource() {
		return rasterSource;
	}

	/**
	 * Returns the brightness value of a raster layer.
	 */
	public float getBrightness() {
		return RasterLayerInternal.getBrightness(layerHandle);
	}

	/**
	 * Brightness specifies the lightness of a raster layer. The higher the
	 * value, the lighter the raster layer.
	 */
	public void setBrightness(float brightness) {
		RasterLayerInternal.setBrightness(layerHandle, brightness);
	}

	/**
	 * Returns the Contrast value of a raster layer.
	 */
	public float getContrast() {
		return RasterLayerInternal.getContrast(layerHandle);
	}

	/**
	 * Contrast specifies the degree of differentiation between the lightest and
	 * darkest pixels in a raster layer. The higher the value, the greater the
	 * contrast.
	 */
	public void setContrast(float contrast) {
		RasterLayerInternal.setContrast(layerHandle, contrast);
	}

	/**
	 * Returns the Gamma value of a raster layer.
	 */
	public float getGamma() {
		return RasterLayerInternal.getGamma(layerHandle);
	}

	/**
	 * Sets the Gamma value of a raster layer.
	 */
	public void setGamma(float gamma) {
		RasterLayerInternal.setGamma(layerHandle, gamma);
	}

	/**
	 * Set a raster renderer for the raster layer. A renderer defines how
	 * rasters are displayed.
	 */
	public void setRenderer(RasterRenderer renderer) throws Exception {
		RasterLayerInternal.setRenderer(layerHandle, renderer);
		// Stored only after the native call returns. If the call throws, getRenderer keeps
		// reporting the previous renderer.
		this.renderer = renderer;
	}

	/**
	 * Returns the renderer that was last set on this layer.
	 */
	public RasterRenderer getRenderer() {
		return renderer;
	}

	@Override
	protected void createNativeLayer() {
		if (layerHandle == 0) {
			setLayerHandle(RasterLayerInternal.createLayer(this));
		}
	}

	@Override
	protected void internalInit() {

		try {
			if (this.rasterSource instanceof FileRasterSource) {
				this.createNativeLayer();
				FileRasterSource fileSource = (FileRasterSource) rasterSource;

				RasterLayerInternal.setRasterSource(layerHandle,
						fileSource.getId());
			}

			// A handle of 0 means no native layer exists, either from a non-file source or from a
			// failed createLayer.
			if (this.layerHandle != 0) {

				setDefaultSpatialReference(SpatialReference
						.create(RasterLayerInternal.getSpatialReferenceId(layerHandle)));
				setFullExtent(getFullExtent());

				this.setStatus(LayerStatus.INITIALIZED);
			} else {
				setError("Failed to initialize layer. Check raster data.");
				this.setStatus(LayerStatus.ERRORED);
			}
		} catch (Exception e) {
			setError("Failed to initialize layer. " + e.getMessage());
			this.setStatus(LayerStatus.ERRORED);
		}
	}

	@Override
	protected void init(boolean layerIsVisible, int[] visibleLayers,
			String layerTitle, float layerOpacity) {
		setVisible(layerIsVisible);
		setName(layerTitle);
		setOpacity(layerOpacity);

	}

	@Override
	protected void initializeNativeLayer() {

	}

	@Override
	/**
	 * Raster layer doesn't have a legend. So this method will return null.
	 */
	public LayerLegendInfoCollection getLegend() {
		// Returns null, unlike OpenStreetMapLayer, which throws.
		return null;
	}
}
