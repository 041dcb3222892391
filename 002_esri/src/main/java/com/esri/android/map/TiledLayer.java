package com.esri.android.map;

import com.esri.android.map.popup.PopupLayer;
import com.esri.core.map.Graphic;

/**
 * 
 * A map layer that is composed of a multi-resolution pyramid of images.
 *
 */

public abstract class TiledLayer extends Layer implements PopupLayer {
	/**
	 * Upper bound sent to the native layer when native resolution is off.
	 */
	static float maxDpi=192;

	private boolean renderNativeResolution = false;

	@Override
	public boolean isPopupEditable(Graphic graphic){
		return false;
	}
	@Override
	public boolean isPopupDeletable(Graphic graphic){
		return false;
	}
	@Override
	public boolean isPopupAllowGeometryUpdate(Graphic graphic){
		return false;
	}
	
	void setDisplayDpi(float dpi) {
		// A handle of 0 means no native layer exists yet. Setters then do nothing, and getters
		// return NaN.
		if (nativeHandle != 0)
			this.nativeSetDisplayDPI(nativeHandle, dpi);
	}
	native void nativeSetDisplayDPI(long h, float dpi);
	/**
	 * Constructs an empty TiledLayer
	 */
	public TiledLayer(boolean isAsync) {
		super(isAsync);
	}

	/**
	 * Creates a layer based on data at a URL.
	 * 
	 * @param urlstring
	 *            A String representation of the URL.
	 */
	public TiledLayer(String urlstring, boolean isAsync) {
		super(isAsync);
		this.setUrl(urlstring);

	}

	/**
	 * @return the brightness
	 */
	public float getBrightness() {
		if (nativeHandle != 0l)
			return nativeGetBrightness(nativeHandle);
		return Float.NaN;
	}

	/**
	 * @param brightness
	 *            the brightness to set
	 * 
	 */
	public void setBrightness(float brightness) {
		if (nativeHandle != 0l)
			nativeSetBrightness(nativeHandle, brightness);
	}

	/**
	 * @return the contrast
	 */
	public float getContrast() {
		if (nativeHandle != 0l)
			return nativeGetContrast(nativeHandle);
		return Float.NaN;
	}

	/**
	 * @param contrast
	 *            the contrast to set
	 * 
	 */
	public void setContrast(float contrast) {
		if (nativeHandle != 0l)
			nativeSetContrast(nativeHandle, contrast);
	}

	/**
	 * @return the gamma
	 */
	public float getGamma() {
		if (nativeHandle != 0l)
			return nativeGetGamma(nativeHandle);
		return Float.NaN;
	}

	/**
	 * @param gamma
	 *            the gamma to set
	 * 
	 */
	public void setGamma(float gamma) {
		if (nativeHandle != 0l)
			nativeSetGamma(nativeHandle, gamma);
	}
	
	/**
	 * Clears the tiles of this layer.
	 * 
	 */
	public void clearTiles() {
		if (nativeHandle != 0l)
			clearTiles(nativeHandle);
	}
	/**
	 * Gets the current level of details.
	 * @return the current level.
	 */
	public int getCurrentLevel() {
		// Returns -1 when there is no native layer or no map surface.
		if (nativeHandle != 0l && mapSurface != null )
			return nativeComputeLOD(nativeHandle, mapSurface.getResolution());
		return -1;
	}
	
	/**
	 * Specify whether the map is rendered in the native screen resolution or not.
	 * @param renderNativeResolution If true, it requests map at a resolution that renders the map at the native resolution of the screen. 
	 */
	public void setRenderNativeResolution(boolean renderNativeResolution) {
		this.renderNativeResolution = renderNativeResolution;
		// With a dpi of 0 only the flag is stored. For example, a dpi of 320 sends 320 when native
		// resolution is on and 192 when it is off.
		if(getDpi()!=0)
		{
			float dpi=getDpi();
			if(renderNativeResolution)
				setDisplayDpi(dpi);
			else{
				if(dpi>=maxDpi)
					setDisplayDpi(maxDpi);
				else 
					setDisplayDpi(dpi);
			}
		}
	}
	
	public boolean isRenderNativeResolution() {
		return this.renderNativeResolution;
	}

	native void clearTiles(long pointer);


	native void nativeSetBrightness(long pointer, float brightness);

	native float nativeGetBrightness(long pointer);

	native void nativeSetContrast(long pointer, float contrast);

	native float nativeGetContrast(long pointer);

	native void nativeSetGamma(long pointer, float gamma);

	native float nativeGetGamma(long pointer);

	native int nativeComputeLOD(long pointer, double pHeight);

}
