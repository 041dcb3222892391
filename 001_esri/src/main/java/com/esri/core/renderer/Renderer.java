package com.esri.core.renderer;

import com.esri.core.symbol.Symbol;

import java.io.Serializable;

/**
 * Renderers are responsible for painting graphics on a map.
 */
public interface Renderer<V> extends Serializable {

	/**
	 * Returns a symbol for the input graphic.
	 *
	 * @param graphic
	 *            the graphic to be symbolized.
	 * @return A symbol for the given graphic.
	 */
	public Symbol getSymbol(V graphic);

	/**
	 * Returns The renderer as JSON.
	 *
	 * @return The JSON string.
	 */
	public String toJson()throws Exception;

}
