/*
 * Wraps one native map object, addressed by a long handle, behind package-private Java methods.
 * The static block initializes the runtime before any instance exists, and the constructor either
 * obtains a nonzero handle or throws. Almost every method first checks the handle and, once
 * release has set it to 0, returns without acting: null, 0 or false for getters, nothing for
 * setters. Rendering goes two ways: drawMapToBuffer fills a caller's int array, and the swatch
 * methods hand the int backing array of a new BufferedImage to native code so it paints symbols
 * straight into the image pixels.
 */
package com.esri.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.color.ColorUtil;
import com.esri.core.symbol.Symbol;
import com.esri.runtime.ArcGISRuntime;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MapCore {

	static {
		// Runs once when the class is loaded, so the runtime is initialized before nativeCreateMap
		// is reached from any constructor.
		ArcGISRuntime.initialize();
	}

	/**
	 * Native address of the map; 0 means not yet created or already released, and the guarded
	 * methods below take 0 as a signal to do nothing.
	 */
	private long handle = 0;

	/**
	 * The render engine becomes a single flag: true only for OpenGL, false for any other engine. A
	 * zero result from native creation throws, so every constructed instance starts with a nonzero
	 * handle.
	 */
	MapCore(Object hostWindow, int width, int height, int dpi,
			ArcGISRuntime.RenderEngine renderEngine, boolean useRTCPulse) {
		handle = nativeCreateMap(hostWindow, width, height, dpi,
				renderEngine == ArcGISRuntime.RenderEngine.OpenGL,
				useRTCPulse);

		if (handle == 0) {
			throw new RuntimeException("Failed to create map.");
		}
	}

	/**
	 * Has no handle guard, unlike most methods below, so the current handle value is passed to
	 * native code as it is.
	 */
	void setSize(int width, int height) {
		nativeSetSize(handle, width, height);
	}

	/**
	 * Native code draws the current map into scan0, laid out by the given width and height; there
	 * is no handle guard here either.
	 */
	void drawMapToBuffer(int width, int height, int[] scan0) {
		nativeDrawMapDirectToBuffer(handle, width, height, scan0);
	}

	/**
	 * Returns the native result unchanged; like setSize and drawMapToBuffer it does not check the
	 * handle first.
	 */
	boolean pulse() {
		return nativePulse(handle);
	}

	/**
	 * Frees the native map through release when the garbage collector finalizes this object.
	 */
	@Override
	protected void finalize() throws Throwable {
		release();
	}

	/**
	 * The handle is passed to native code before it is zeroed; afterwards every guarded method
	 * becomes a no-op or returns its neutral value.
	 */
	void release() {
		nativeReleaseMap(handle);
		handle = 0;
	}

	/**
	 * The parameter named handle is the layer's native handle and shadows the field, so the map's
	 * own handle is read as this.handle.
	 */
	void addLayer(long handle, int layerId) {
		if (this.handle == 0) {
			return;
		}

		nativeAddLayer(this.handle, handle, layerId);
	}

	void removeLayerAt(int layerId) {
		if (handle == 0) {
			return;
		}

		nativeRemoveLayerAtIndex(handle, layerId);
	}

	void setExtent(double minX, double minY, double maxX, double maxY) {
		if (handle == 0) {
			return;
		}

		nativeSetExtent(handle, minX, minY, maxX, maxY);
	}

	void setBackgroundColor(int color) {
		if (handle == 0) {
			return;
		}

		nativeSetBackgroundColor(handle, color);
	}

	void setMinResolution(double resolution) {
		if (handle == 0) {
			return;
		}

		nativeSetMinResolution(handle, resolution);
	}

	/**
	 * Native code returns a two-element array: element 0 is a wkid as text, element 1 is WKT text.
	 * A positive wkid wins; otherwise a non-empty WKT is used; otherwise the result is null. For
	 * example {"abc", wkt} fails to parse and falls back to the WKT, while {"0", ""} yields null.
	 */
	SpatialReference getSpatialReference() {
		if (handle == 0) {
			return null;
		}

		SpatialReference spatialReference = null;

		String[] wktString = nativeGetSpatialReference(handle);

		// A null array or one of any other length skips both branches and yields null.
		if (wktString != null && wktString.length == 2) {
			if (wktString[0] != null) {
				try {
					int wkid = Integer.parseInt(wktString[0]);
					// Zero or a negative wkid is not used and falls through to the WKT branch.
					if (wkid > 0) {
						spatialReference = SpatialReference.create(wkid);
						return spatialReference;
					}
				} catch (NumberFormatException e) {
					// not a wkid, fall back to the WKT text
				}
			}
			// An empty WKT string is treated the same as null.
			if (wktString[1] != null && wktString[1].length() > 0) {
				spatialReference = SpatialReference.create(wktString[1]);
			}
		}

		return spatialReference;
	}

	void setScale(double scale) {
		if (handle == 0) {
			return;
		}

		nativeSetScale(handle, scale);
	}

	/**
	 * A released map reports a scale of 0 rather than throwing.
	 */
	double getScale() {
		if (handle == 0) {
			return 0;
		}

		return nativeGetScale(handle);
	}

	void setAnchor(double x, double y) {
		if (handle == 0) {
			return;
		}

		nativeSetAnchor(handle, x, y);
	}

	/**
	 * Returns null after release, so callers must check before indexing the array.
	 */
	double[] getAnchor() {
		if (handle == 0) {
			return null;
		}

		return nativeGetAnchor(handle);
	}

	void panContinuous(double velocityX, double velocityY,
			boolean supportSpinning, float animationDuration) {
		if (handle == 0) {
			return;
		}

		nativePanContinuous(handle, velocityX, velocityY, supportSpinning,
				animationDuration);
	}

	/**
	 * Null after release; otherwise the bounds array exactly as native code returns it.
	 */
	double[] getMaxExtent() {

		if (handle == 0) {
			return null;
		}

		return nativeGetMaxExtent(handle);
	}

	void setMaxExtent(double xMin, double yMin, double xMax, double yMax) {
		if (handle == 0) {
			return;
		}

		nativeSetMaxExtent(handle, xMin, yMin, xMax, yMax);

	}

	/**
	 * Null after release, like getMaxExtent and getAnchor.
	 */
	double[] getExtent() {
		if (handle == 0) {
			return null;
		}

		return nativeGetExtent(handle);
	}

	void rotate(double angle, boolean animate, float duration) {
		if (handle == 0) {
			return;
		}

		nativeRotate(handle, angle, animate, duration);
	}

	/**
	 * Rotates about the float point x, y instead of about the anchor used by rotate.
	 */
	void rotateAt(double angle, float x, float y, boolean animate, float duration) {
		if (handle == 0) {
			return;
		}

		nativeRotateAt(handle, angle, x, y, animate, duration);
	}

	void pan(float x, float y, boolean animate, float duration) {
		if (handle == 0) {
			return;
		}

		nativePan(handle, x, y, animate, duration);

	}

	void zoom(double scale, float x, float y, boolean animate, float duration) {
		if (handle == 0) {
			return;
		}

		nativeZoom(handle, scale, x, y, animate, duration);
	}

	/**
	 * This and the next two zoom methods share one signature and differ only in the native call
	 * they reach.
	 */
	void zoomToResolutionAnchored(double resolution, float x, float y,
			boolean animate, float duration) {
		if (handle == 0) {
			return;
		}

		nativeZoomToResolutionAnchored(handle, resolution, x, y, animate,
				duration);
	}

	void zoomToResolutionCentered(double resolution, float x, float y,
			boolean animate, float duration) {
		if (handle == 0) {
			return;
		}

		nativeZoomToResolutionCentered(handle, resolution, x, y, animate,
				duration);
	}

	void zoomToMapPointAtResolution(double resolution, float x, float y,
			boolean animate, float duration) {
		if (handle == 0) {
			return;
		}

		nativeZoomToMapPointAtResolution(handle, resolution, x, y, animate,
				duration);
	}

	/**
	 * Like the other resolution getters, returns 0 once the map is released.
	 */
	double getResolution() {
		if (handle == 0) {
			return 0;
		}

		return nativeGetResolution(handle);
	}

	void setResolution(double resolution) {
		if (handle == 0) {
			return;
		}

		nativeSetResolution(handle, resolution);
	}

	double getMaxResolution() {
		if (handle == 0) {
			return 0;
		}

		return nativeGetMaxResolution(handle);
	}

	double getMinResolution() {
		if (handle == 0) {
			return 0;
		}

		return nativeGetMinResolution(handle);
	}

	/**
	 * Takes float display coordinates and returns a double array of map coordinates; null after
	 * release.
	 */
	double[] displayToMap(float x, float y) {
		if (handle == 0) {
			return null;
		}

		return nativeDisplayToMap(handle, x, y);
	}

	/**
	 * The reverse of displayToMap: double map coordinates in, float display coordinates out, null
	 * after release.
	 */
	float[] mapToDisplay(double x, double y) {
		if (handle == 0) {
			return null;
		}

		return nativeMapToDisplay(handle, x, y);
	}

	/**
	 * The three null checks throw IllegalArgumentException before any image is created. After
	 * release, createGraphicImage returns without drawing, so the caller gets back the new,
	 * unpainted image.
	 */
	BufferedImage createSymbolSwatch(Symbol sym, Geometry geom, int width, int height, Color color) {

		if (sym == null) {
			throw new IllegalArgumentException("Symbol cannot be null.");
		}

		if (geom == null) {
			throw new IllegalArgumentException("Geometry cannot be null.");
		}

		if (color == null) {
			throw new IllegalArgumentException("Color cannot not be null.");
		}

		// The image comes from the default screen configuration and is built outside the try, so
		// failures here propagate as they are instead of being rewrapped.
		BufferedImage swatch = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);

		try {

			// The cast assumes the compatible image is backed by a DataBufferInt; if it is not,
			// the resulting ClassCastException is caught below.
			int[] swatchData = ((DataBufferInt) swatch.getRaster().getDataBuffer()).getData();
			// The symbol travels as JSON, the color as an int in the format argument, and the
			// geometry as shape bytes; native code writes pixels into swatchData, which is the
			// image's own array.
			createGraphicImage(sym.toJson(), width, height, ColorUtil.toInt(color), swatchData, GeometryEngine.geometryToEsriShape(geom));
			return swatch;

		} catch (Exception e) {
			// The message goes to standard error, then any exception is rethrown as
			// IllegalArgumentException with the original as its cause.
			System.err.println(String.format("Cannot create the swatch for the symbol.\n%s", e.getMessage()));
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Pairs symbols.get(i) with geometries.get(i), renders every swatch at the same width and
	 * height, and makes one native call for the whole batch. Empty lists give count 0 and an empty
	 * result list; a null element fails inside the loop and surfaces as IllegalArgumentException.
	 */
	List<BufferedImage> createSymbolSwatchList(List<Symbol> symbols, List<Geometry> geometries, int widths, int heights, Color backgroundColor) {

		if (symbols == null) {
			throw new IllegalArgumentException("Symbols cannot be null.");
		}

		if (geometries == null) {
			throw new IllegalArgumentException("Geometries cannot be null.");
		}

		if (symbols.size() != geometries.size()) {
			throw new IllegalArgumentException("Number of symbols and geometries must be the same.");
		}

		if (backgroundColor == null) {
			throw new IllegalArgumentException("Color cannot not be null.");
		}

		// This empty array is replaced at once by one sized to count.
		BufferedImage[] images = new BufferedImage[0];
		int count = symbols.size();

		images = new BufferedImage[count];

		GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();

		String[] inSymbols = new String[count];
		Object[] otherGeoms = new Object[count];
		int[][] swatchData = new int[count][];

		try {

			// Fills four parallel arrays at index i so native code can match each symbol to its
			// geometry and its target pixels.
			for (int i = 0; i < count; i++) {
				inSymbols[i] = symbols.get(i).toJson();
				otherGeoms[i] = GeometryEngine.geometryToEsriShape(geometries.get(i));
				images[i] = config.createCompatibleImage(widths, heights, Transparency.TRANSLUCENT);
				swatchData[i] = ((DataBufferInt) images[i].getRaster().getDataBuffer()).getData();
			}

			// inSymbols.length always equals count, since the array was created with that size.
			createGraphicImages(inSymbols.length, inSymbols, otherGeoms, widths, heights, ColorUtil.toInt(backgroundColor), swatchData);

		} catch (Exception e) {
			System.err.println(String.format("Can not create the swatch for the symbol.\n%s", e.getMessage()));
			throw new IllegalArgumentException(e);
		}

		// Wraps the images in a new ArrayList, so callers may add or remove entries without
		// touching the array.
		return new ArrayList<BufferedImage>(Arrays.asList(images));
	} 

	/**
	 * In createSymbolSwatch, key carries the symbol JSON, format the background color and
	 * pixelData the geometry shape bytes.
	 */
	void createGraphicImage(String key, int imageWidth, int imageHeight,
			int format, int[] imageData, byte[] pixelData) {
		if (handle == 0) {
			return;
		}

		nativeCreateGraphicImage(handle, key, imageWidth, imageHeight, format,
				imageData, pixelData);
	}

	/**
	 * The batch form of createGraphicImage: arrays indexed alike, one image buffer per entry, all
	 * sharing one width and height.
	 */
	void createGraphicImages(int size, String[] key, Object[] value,
			int imageWidth, int imageHeight, int format, int[][] imageData) {
		if (handle == 0) {
			return;
		}

		nativeCreateGraphicImages(handle, size, key, value, imageWidth,
				imageHeight, format, imageData);
	}

	/**
	 * Sends the wkid and the WKT together with the extent's size in map units and its origin; the
	 * boolean from native code is not passed back.
	 */
	void setSpatialReference(int newWkid, String newWktString,
			double widthMapUnits, double heightMapUnits,
			double extentOriginX, double extentOriginY) {
		if (handle == 0) {
			return;
		}

		nativeSetSpatialReference(handle, newWkid, newWktString,
				widthMapUnits, heightMapUnits, extentOriginX, extentOriginY);
	}

	void enableWrapAround(boolean wrapAround) {
		if (handle == 0) {
			return;
		}

		nativeEnableWrapAround(handle, wrapAround);
	}

	/**
	 * Reports false after release, just as if wrap-around were disabled.
	 */
	boolean isWrapAroundEnabled() {
		if (handle == 0) {
			return false;
		}

		return nativeIsWrapAroundEnabled(handle);
	}

	double getOrientation() {
		if (handle == 0) {
			return 0.0;
		}

		return nativeGetOrientation(handle);
	}

	/**
	 * False after release, so a released map never appears to be animating.
	 */
	boolean isAnimating() {
		if (handle == 0) {
			return false;
		}

		return nativeGetIsAnimating(handle);
	}

	/**
	 * Takes x and y as doubles, unlike the float screen point used by zoom.
	 */
	void zoomToScale(double scale, double x, double y, boolean animate,
			float duration) {
		if (handle == 0) {
			return;
		}
		nativeZoomToScale(handle, scale, x, y, animate, duration);
	}

	/**
	 * Passes x and y to native parameters named mapX and mapY.
	 */
	void panTo(double x, double y, boolean animate, float duration) {
		if (handle == 0) {
			return;
		}
		nativePanTo(handle, x, y, animate, duration);
	}

	/**
	 * Passes the URL of a resource that failed on to the native map.
	 */
	void resourceError(String fileUrl) {
		if (handle == 0) {
			return;
		}

		nativeResourceError(handle, fileUrl);
	}

	/**
	 * Hands native code the bytes of a resource under the key resourceStr.
	 */
	void setResource(String resourceStr, byte[] resource) {
		if (handle == 0) {
			return;
		}

		nativeSetResource(handle, resourceStr, resource);
	}

	void reorderLayer(int layerid, int newIndex) {
		if (handle == 0) {
			return;
		}

		nativeReorderLayer(handle, layerid, newIndex);
	}

	void setInteracting(boolean interacting) {
		if (handle == 0) {
			return;
		}

		nativeSetInteracting(handle, interacting);
	}

	void forceRedraw() {
		if (handle == 0) {
			return;
		}

		nativeForceRedraw(handle);
	}

	void setDisplayAnchor(double x, double y) {
		if (handle == 0) {
			return;
		}

		nativeSetDisplayAnchor(handle, x, y);
	}

	void setGridType(int type) {
		if (handle == 0) {
			return;
		}
		nativeSetGridType(handle, type);
	}

	void setGridVisibility(boolean visible) {
		if (handle == 0) {
			return;
		}
		nativeSetGridVisibility(handle, visible);
	}

	/**
	 * Returns 0 after release; otherwise the level count as native code reports it.
	 */
	int getGridLevelCount() {
		if (handle == 0) {
			return 0;
		}
		return nativeGetGridLevelCount(handle);
	}

	void setGridLabelVisibility(boolean visible) {
		if (handle == 0) {
			return;
		}

		nativeSetGridLabelVisibility(handle, visible);
	}

	boolean isGridLabelVisible() {
		if (handle == 0) {
			return false;
		}

		return nativeGetGridLabelVisibility(handle);
	}

	/**
	 * The grid setters and getters from here on address one grid level by its int index; the
	 * getters return 0 after release.
	 */
	void setGridLineColor(int level, int color) {
		if (handle == 0) {
			return;
		}

		nativeSetGridLineColor(handle, level, color);

	}

	int getGridLineColor(int level) {
		if (handle == 0) {
			return 0;
		}

		return nativeGetGridLineColor(handle, level);
	}

	void setGridLabelColor(int level, int color) {
		if (handle == 0) {
			return;
		}

		nativeSetGridLabelColor(handle, level, color);

	}

	int getGridLabelColor(int level) {
		if (handle == 0) {
			return 0;
		}

		return nativeGetGridLabelColor(handle, level);
	}

	int getGridLineWidth(int level) {
		if (handle == 0) {
			return 0;
		}

		return nativeGetGridLineWidth(handle, level);
	}

	void setGridLineWidth(int level, int width) {
		if (handle == 0) {
			return;
		}

		nativeSetGridLineWidth(handle, level, width);
	}

	/**
	 * The level argument reaches the native parameter named type.
	 */
	void setGridIntProperty(int level, int value) {
		if (handle == 0) {
			return;
		}

		nativeSetGridIntProperty(handle, level, value);
	}

	void setGridFloatProperty(int level, float value) {
		if (handle == 0) {
			return;
		}

		nativeSetGridFloatProperty(handle, level, value);
	}

	void stopAnimations() {
		if (handle == 0) {
			return;
		}

		nativeStopAnimations(handle);
	}

	// NATIVE METHODS

	private native long nativeCreateMap(Object hostWindow, int mapWidth,
			int mapHeight, int dpi, boolean useGlGs, boolean useRTCPulse);

	/**
	 * Each native declaration takes the map handle as its first argument except nativeCreateMap,
	 * which produces it; the Java wrappers above supply that handle from the field.
	 */
	private native void nativeDrawMapDirectToBuffer(long handle, int width,
			int height, int[] scan0);

	private native boolean nativePulse(long handle);

	private native void nativeReleaseMap(long handle);

	private native void nativeSetSize(long handle, int width, int height);

	private native int nativeAddLayer(long handle, long layerHandle, int layerId);

	private native void nativeRemoveLayerAtIndex(long handle, int layerId);

	private native void nativeSetExtent(long handle, double minX, double minY,
			double maxX, double maxY);

	private native void nativeSetBackgroundColor(long handle, int color);

	private native void nativeSetMinResolution(long handle, double resolution);

	private native String[] nativeGetSpatialReference(long handle);

	private native void nativeSetScale(long handle, double scale);

	private native double nativeGetScale(long handle);

	private native void nativeSetAnchor(long handle, double x, double y);

	private native double[] nativeGetMaxExtent(long handle);

	private native void nativeSetMaxExtent(long handle, double xMin,
			double yMin, double xMax, double yMax);

	private native double[] nativeGetExtent(long handle);

	private native void nativeRotate(long handle, double angle,
			boolean animate, float duration);

	private native void nativeRotateAt(long handle, double angle, float mx,
			float my, boolean animate, float duration);

	private native void nativePan(long handle, float x, float y,
			boolean animate, float duration);

	private native void nativeZoom(long handle, double scale, float x, float y,
			boolean animate, float duration);

	private native void nativeZoomToResolution(long handle, double resolution,
			float x, float y, boolean animate, float duration);

	private native void nativeZoomToMapPointAtResolution(long handle,
			double resolution, float x, float y, boolean animate,
			float duration);

	private native void nativeZoomToResolutionCentered(long handle,
			double resolution, float x, float y, boolean animate, float duration);

	private native void nativeZoomToResolutionAnchored(long handle,
			double resolution, float x, float y, boolean animate, float duration);

	private native double nativeGetResolution(long handle);

	private native void nativeSetResolution(long handle, double resolution);

	private native double nativeGetMaxResolution(long handle);

	private native double nativeGetMinResolution(long handle);

	private native double[] nativeDisplayToMap(long handle, float x, float y);

	private native float[] nativeMapToDisplay(long handle, double x, double y);

	private native void nativeCreateGraphicImage(long handle, String key,
			int width, int height, int format, int[] pixels, byte[] pixelsData);

	private native void nativeCreateGraphicImages(long handle, int size,
			String[] keys, Object[] values, int width, int height, int format,
			int[][] pixel);

	private native boolean nativeSetSpatialReference(long handle,
			int newWKID, String newWKTString, double widthMapUnits,
			double heightMapUnits, double extentOriginX, double extentOriginY);

	private native void nativeEnableWrapAround(long handle, boolean enabled);

	private native boolean nativeIsWrapAroundEnabled(long handle);

	private native double nativeGetOrientation(long handle);

	private native boolean nativeGetIsAnimating(long handle);

	private native void nativeZoomToScale(long handle, double scale, double x,
			double y, boolean animate, float duration);

	private native void nativePanTo(long handle, double mapX, double mapY,
			boolean animate, float duration);

	private native void nativeResourceError(long handle, String fileUrl);

	private native void nativeSetResource(long handle, String resourceStr,
			byte[] pixelsData);

	private native boolean nativeReorderLayer(long handle, int layerId,
			int index);

	private native void nativeSetInteracting(long handle, boolean interacting);

	private native void nativeStopAnimations(long handle);

	private native void nativeForceRedraw(long handle);

	private native void nativeSetDisplayAnchor(long handle, double x, double y);

	private native double[] nativeGetAnchor(long handle);

	private native void nativePanContinuous(long handle, double x, double y,
			boolean animate, float duration);

	private native void nativeSetGridType(long handle, int type);

	private native void nativeSetGridVisibility(long handle, boolean visible);

	private native int nativeGetGridLevelCount(long handle);

	private native void nativeSetGridLabelVisibility(long handle, boolean show);

	private native boolean nativeGetGridLabelVisibility(long handle);

	private native void nativeSetGridLineColor(long handle, int level, int color);

	private native int nativeGetGridLineColor(long handle, int level);

	private native void nativeSetGridLabelColor(long handle, int level,
			int color);

	private native int nativeGetGridLabelColor(long handle, int level);

	private native int nativeGetGridLineWidth(long handle, int level);

	private native void nativeSetGridLineWidth(long handle, int level, int width);

	private native void nativeSetGridIntProperty(long handle, int type,
			int value);

	private native void nativeSetGridFloatProperty(long handle, int type,
			float value);
}
