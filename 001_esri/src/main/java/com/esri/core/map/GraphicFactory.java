/*
 * Builds a Graphic from its geometry and symbol, adds the attributes, and writes the layer's id
 * and draw order straight into the graphic's fields. The overload with an info template builds the
 * same graphic and then adds the template.
 */
package com.esri.core.map;

import com.esri.android.map.InfoTemplate;
import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.Map;

/**
 * Creates the graphics that a graphics layer hands out for the ids it holds.
 */
public class GraphicFactory {

	public static Graphic createGraphic(int id, Geometry geometry, Symbol symbol, Map<String, Object> attributes,
			int drawOrder) {
		Graphic graphic = new Graphic(geometry, symbol);
		graphic.setAttributes(attributes);
		// The id the layer holds becomes the graphic's uid, so a graphic handed out for that id
		// carries it.
		graphic.uid = id;
		graphic.drawOrder = drawOrder;
		return graphic;
	}

	public static Graphic createGraphic(int id, Geometry geometry, Symbol symbol, Map<String, Object> attributes,
			InfoTemplate infoTemplate, int drawOrder) {
		Graphic graphic = createGraphic(id, geometry, symbol, attributes, drawOrder);
		graphic.setInfoTemplate(infoTemplate);
		return graphic;
	}
}
