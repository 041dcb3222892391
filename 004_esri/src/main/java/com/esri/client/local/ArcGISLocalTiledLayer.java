package com.esri.client.local;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.map.Layer;

import java.io.File;
import java.io.IOException;

/**
 * Layer drawn from a local tile cache through native calls; path may be the cache directory or its
 * conf.cdi file.
 */
public class ArcGISLocalTiledLayer extends Layer {

	String path = null;
	Envelope initialExtent = null;

	public ArcGISLocalTiledLayer(String path) {
		this.path = path;
	}

	private Envelope fullExtent2 = null;

	/**
	 * Left empty; all setup happens in internalInit.
	 */
	@Override
	protected void init(boolean isVisible, int[] visibleLayers, String title, float opacity) {
	}

	@Override
	protected void internalInit() {
		// Runs only from UNINITIALIZED; a second call throws.
		if (this.getStatus() == LayerStatus.UNINITIALIZED) {
			// the native initialisation runs on a background thread
			TaskExecutors.executor.submit(new Runnable() {

				@Override
				public void run() {
					try {
						// check if the tile cache exists
						File tileCache = new File(path);
						// For a directory, the conf.cdi inside it must exist.
						if (tileCache.isDirectory())
							tileCache = new File(path + "/conf.cdi");
						if (tileCache.exists()) {
							// initialise the native layer
							initializeNativeLayer();
	
							// set the spatial reference
							setDefaultSpatialReference(SpatialReference.create(nativeGetSpatialReference(getLayerHandle())));
	
							// get the resolution list
							double[] res = nativeGetLODScales(getLayerHandle());
							// Appends to the existing list in the order the native call returns,
							// so it must run once per layer.
							createResolutionList(res);
							
							setFullExtent(getFullExtent());
							
							// set the layer status as initialized and fire LayerCreateCompleteEvent
							setStatus(LayerStatus.INITIALIZED);
							fireLayerCreateCompleteEvent();
						} else {
							setStatus(LayerStatus.ERRORED);
							fireLayerCreateErrorEvent(tileCache + " does not exist.");
						}
					} catch (Exception tilecacheError) {
						tilecacheError.printStackTrace();
						setStatus(LayerStatus.ERRORED);
						fireLayerCreateErrorEvent(tilecacheError);
					}
				}
			});
		} else {
			throw new RuntimeException("Layer already initialized");
		}
	}

	/**
	 * Subclasses may override this to change how scales become resolutions.
	 */
	protected void createResolutionList(double[] res) {
		for (double d : res) {
			_resolutionList.add(new Double(d));
		}
	}

	@Override
	protected void createNativeLayer() {
		setLayerHandle(nativeCreateLayer());
	}

	@Override
	protected void initializeNativeLayer() {
		nativeInitialize(getLayerHandle(), path);
	}

	native long nativeCreateLayer();
	
	native boolean nativeInitialize(long layerHandle, String path);

	native double[] nativeGetLODScales(long layerHandle);

	native int nativeGetSpatialReference(long layerHandle);
	
	native String nativeGetLegendJson(long layerHandle);

	@Override
	public LayerLegendInfoCollection getLegend() {
		LayerLegendInfoCollection liCollection = null;
		String layerInfoJson=null;
		try {
			layerInfoJson = nativeGetLegendJson(this.getLayerHandle());
			// If reading the native JSON fails, fromJson is retried with no parser; if that throws
			// too, null is returned.
			liCollection = LayerLegendInfoCollection.fromJson(JsonHelper.createParser(layerInfoJson), "");
		}
		catch (IOException e) {
			try {
				liCollection = LayerLegendInfoCollection.fromJson(null, "");
			} catch (Exception e1) {
			}
		} 
		catch (Exception e) {
			try {
				liCollection = LayerLegendInfoCollection.fromJson(null, "");
			} catch (Exception e1) {
			}
		}
		return liCollection;
	}
	
	native void nativeSetBrightness(long layerHandle, float brightness);
	
	native float nativeGetBrightness(long layerHandle);
	
	native void nativeSetContrast(long layerHandle, float contrast);
	
	native float nativeGetContrast(long layerHandle);

	native void nativeSetGamma(long layerHandle, float gamma);
	
	native float nativeGetGamma(long layerHandle);
	
	/**
	 * Returns the previously set brightness value.
	 * <p>
	 * 	<b>Minimum value: -100</b><br/>
	 * 	<b>Maximum value: 100</b><br/>
	 * </p>
	 * @return brightness property value of the layer
	 */
	public float getBrightness() {
		// A handle of 0 means no native layer: getters return NaN and setters do nothing.
		return (getLayerHandle() != 0) ? nativeGetBrightness(getLayerHandle()) : Float.NaN;
	}
	
	/**
	 * Sets the brightness of the layer.
	 * <p>
	 * 	<b>Minimum value: -100</b><br/>
	 * 	<b>Maximum value: 100</b><br/>
	 * </p>
	 * @param brightness a float value representing brightness
	 */
	public void setBrightness(float brightness) {
		if (getLayerHandle() != 0) {
			// Clamped to [-100, 100]: 150 becomes 100 and -120 becomes -100. NaN passes through,
			// since Math.max and Math.min return NaN.
			nativeSetBrightness(getLayerHandle(), Math.min(Math.max(brightness, -100f), 100f));
		}
	}
	
	/**
	 * Returns the previously set contrast value.
	 * <p>
	 * 	<b>Minimum value: -100</b><br/>
	 * 	<b>Maximum value: 100</b><br/>
	 * </p>
	 * @return contrast property value of the layer
	 */
	public float getContrast() {
		return (getLayerHandle() != 0) ? nativeGetContrast(getLayerHandle()) : Float.NaN;
	}
	
	/**
	 * Sets the contrast of the layer.
	 * <p>
	 * 	<b>Minimum value: -100</b><br/>
	 * 	<b>Maximum value: 100</b><br/>
	 * </p>
	 * @param contrast a float value representing contrast
	 */
	public void setContrast(float contrast) {
		if (getLayerHandle() != 0) {
			// Same clamp as brightness: 250 becomes 100.
			nativeSetContrast(getLayerHandle(), Math.min(Math.max(contrast, -100f), 100f));
		}
	}
	
	/**
	 * Returns the previously set gamma value.
	 * <p>
	 * 	<b>Minimum value: -100</b><br/>
	 * 	<b>Maximum value: 100</b><br/>
	 * </p>
	 * @return gamma property value of the layer
	 */
	public float getGamma() {
		return (getLayerHandle() != 0) ? nativeGetGamma(getLayerHandle()) : Float.NaN;
	}
	
	/**
	 * Sets the gamma of the layer.
	 * <p>
	 * 	<b>Minimum value: -100</b><br/>
	 * 	<b>Maximum value: 100</b><br/>
	 * </p>
	 * @param gamma a float value representing gamma
	 */
	public void setGamma(float gamma) {
		if (getLayerHandle() != 0) {
			// Same clamp as brightness: -300 becomes -100.
			nativeSetGamma(getLayerHandle(), Math.min(Math.max(gamma, -100f), 100f));
		}
	}
}
