/*
 * A static bridge to the engine's native raster layers. createLayer returns a handle, and every
 * other method takes that handle to read or change the same layer. The image adjustments cross as
 * floats and the spatial reference as an integer id.
 */
package com.esri.core.internal.map;

import com.esri.core.renderer.RasterRenderer;
import com.esri.map.RasterLayer;
import com.esri.runtime.ArcGISRuntime;

/**
 * The native raster layer behind a {@link RasterLayer}: its source, renderer (as JSON), spatial
 * reference and image adjustments, by layer handle.
 */
public final class RasterLayerInternal {

	static {
		// The runtime is initialized when the class loads, so it is ready before any native method
		// here can run.
		ArcGISRuntime.initialize();
	}

	private RasterLayerInternal() {
	}

	public static native long createLayer(RasterLayer layer);

	public static native void setRasterSource(long layerHandle, long sourceId);

	public static void setRenderer(long layerHandle, RasterRenderer renderer) throws Exception {
		// The renderer crosses to native code as its JSON text. A null renderer sends null JSON,
		// and any exception from toJson reaches the caller.
		nativeSetRenderer(layerHandle, renderer == null ? null : renderer.toJson());
	}

	private static native void nativeSetRenderer(long layerHandle, String json);

	public static native int getSpatialReferenceId(long layerHandle);

	public static native float getBrightness(long layerHandle);

	public static native void setBrightness(long layerHandle, float brightness);

	public static native float getContrast(long layerHandle);

	public static native void setContrast(long layerHandle, float contrast);

	public static native float getGamma(long layerHandle);

	public static native void setGamma(long layerHandle, float gamma);
}
