package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a feature table: a copy of its attributes and its geometry. Its id is the value of the
 * table's object id field, -1 while it has none.
 */
public class GeodatabaseFeature implements Feature {
	private final Map<String, Object> attributes;
	private final Geometry geometry;
	private final FeatureTable table;

	public GeodatabaseFeature(Map<String, Object> attributes, Geometry geometry, FeatureTable table) {
		this.attributes = new LinkedHashMap<String, Object>(attributes);
		this.geometry = geometry;
		this.table = table;
	}

	public FeatureTable getTable() {
		return table;
	}

	@Override
	public long getId() {
		Object id = table instanceof NativeFeatureTable ? attributes.get(((NativeFeatureTable) table).getObjectIdField()) : null;
		return id instanceof Number ? ((Number) id).longValue() : -1L;
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * @return a copy, so that changes to it don't reach this feature
	 */
	@Override
	public Map<String, Object> getAttributes() {
		return new LinkedHashMap<String, Object>(attributes);
	}

	@Override
	public Object getAttributeValue(String key) {
		return attributes.get(key);
	}

	@Override
	public SpatialReference getSpatialReference() {
		return table.getSpatialReference();
	}

	/**
	 * @return null: the layer's renderer draws table features
	 */
	@Override
	public Symbol getSymbol() {
		return null;
	}
}
