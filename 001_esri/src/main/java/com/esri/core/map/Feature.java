package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;

import java.util.Map;

/**
 * A feature: a geometry with attributes, as a graphic or a table row holds it.
 */
public interface Feature {

	long getId();

	Geometry getGeometry();

	Map<String, Object> getAttributes();

	Object getAttributeValue(String key);

	SpatialReference getSpatialReference();

	Symbol getSymbol();
}
