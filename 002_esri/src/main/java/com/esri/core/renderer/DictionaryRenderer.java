/*
 * Exposes the symbol scale and label settings of a native renderer through a long handle,
 * forwarding each getter and setter to a native method only when the handle is positive. With no
 * positive handle, the scale getters return Double.NaN, isLabelsVisible returns true, and the
 * setters do nothing. getSymbol ignores the graphic and builds a new MultiLayerSymbol on every
 * call.
 */
package com.esri.core.renderer;

import com.esri.core.map.Graphic;
import com.esri.core.symbol.MultiLayerSymbol;
import com.esri.core.symbol.Symbol;

/**
 * Renderer backed by a native renderer handle.
 * 
 * @exclude
 */

public class DictionaryRenderer implements Renderer<Graphic> {

	private static final long serialVersionUID = 1L;
	public final static String TYPE = "dictionary";
	/**
	 * Zero means no native renderer, and every native call below is guarded by handle > 0, so a
	 * negative handle is treated the same as zero.
	 */
	private long handle=0;
	
	/**
	 * The constructor is private, and unboxing rendererHandle throws NullPointerException if it is
	 * null.
	 */
	private DictionaryRenderer(Long rendererHandle) {
		handle = rendererHandle;
	}
	
	public double getSymbolScaleFactor() {
		double ret = Double.NaN;
		if(handle>0){
			ret = nativeGetSymbolScaleFactor(handle);
		}
		return ret;
	}

	public boolean isLabelsVisible() {
		boolean ret = true;
		if(handle>0){
			ret = nativeGetLabelsVisible(handle);
		}
		return ret;
	}

	public void setLabelsVisible(boolean val) {
		if(handle>0){
			nativeSetLabelsVisible(handle, val);
		}
	}

	public double getMinLabelScale() {
		double ret = Double.NaN;
		if(handle>0){
			ret = nativeGetLabelMinScale(handle);
		}
		return ret;
	}

	public void setMinLabelScale(double scale)
	{
		if(handle>0){
			nativeSetLabelMinScale(handle, scale);
		}
	}

	public double getMaxLabelScale() {
		double ret = Double.NaN;
		if(handle>0){
			ret = nativeGetLabelMaxScale(handle);
		}
		return ret;
	}

	public void setMaxLabelScale(double scale)
	{
		if(handle>0){
			nativeSetLabelMaxScale(handle, scale);
		}
	}

	@Override
	public Symbol getSymbol(Graphic graphic) {
		return new MultiLayerSymbol();
		
	}

	@Override
	public String toJson() throws Exception {
		return null;
	}
	
	//native methods
	private native double nativeGetSymbolScaleFactor(long handle);
	private native boolean nativeGetLabelsVisible(long handle);
	private native void nativeSetLabelsVisible(long handle, boolean val);
	private native double nativeGetLabelMinScale(long handle);
	private native void nativeSetLabelMinScale(long handle, double scale);
	private native double nativeGetLabelMaxScale(long handle);
	private native void nativeSetLabelMaxScale(long handle, double val);
}
