package com.esri.core.gdb;

import com.esri.core.annotations.Beta;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A feature is a record in a feature table. It has fields and an optional
 * geometry. Features from the same table have the same fields, but represent
 * different data. For example: A feature could represent a hurricane track for
 * 2005 Hurricane Katrina and the next feature could represent the 2005
 * Hurricane Rita hurricane track.
 */
@Beta
public class GdbFeature implements Feature {
	private Geometry geometry;
	/* Synchronized map */
	protected final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private GdbFeatureTable table;
	private long objectId;

	/**
	 * Every key in attributes must name a field of the table, and a non-null geometry must have
	 * the table's geometry type. A null map or a null geometry skips its check. table is
	 * dereferenced only when one of those checks runs.
	 */
	void validate(Map<String, Object> attributes, Geometry geometry, GdbFeatureTable table) throws TableException {
		if (attributes != null) {
			Iterator<String> iterator = attributes.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				Field field = table.getField(key);
				if (field == null) {
					throw new TableException(key + " not found in schema.");
				}
			}
		}

		/* Check geometry type */
		if ((geometry != null)) {
			if (geometry.getType() != table.getGeometryType()) {
				throw new TableException("Geometry type of " + geometry.getType()
						+ " does not match table geometry type of " + table.getGeometryType() + ".");
			}
		}
	}

	/**
	 * This is used when fetching an existing feature. For new features, use
	 * GdbFeature(Map<String, Object>, Geometry, GdbFeatureTable) or
	 * GdbFeature(Map<String, Object>, GdbFeatureTable)
	 */
	GdbFeature(long objectId, Map<String, Object> attributes, Geometry geometry, GdbFeatureTable table)
			throws TableException {
		System.out.println("WARNING: GdbFeature is marked as" + " "
				+ Beta.class.getSimpleName()
				+ " functionality at the 10.2 release. Please send us your feedback on this functionality through the"
				+ " public forums. Please see license information.");
		this.objectId = objectId;
		// Validation runs before any state is set, so a rejected feature throws without copying
		// anything.
		validate(attributes, geometry, table);
		setAttributes(attributes);
		setGeometry(geometry);
		this.table = table;
	}

	public GdbFeature(Map<String, Object> attributes, GdbFeatureTable table) throws TableException {
		// An objectId of -1 marks a new feature that has no stored object id yet.
		this(-1, attributes, null, table);
	}

	public GdbFeature(Map<String, Object> attributes, Geometry geometry, GdbFeatureTable table) throws TableException {
		this(-1, attributes, geometry, table);
	}

	/**
	 * Get the attributes
	 * 
	 * @return attributes The attributes. This is a copy of the internally
	 *         maintained map.
	 */
	@Override
	public Map<String, Object> getAttributes() {
		// Returns a fresh copy, so changes a caller makes never reach this feature's map.
		return attributes == null ? null : new LinkedHashMap<String, Object>(attributes);
	}

	/**
	 * Get the value of the given key field for this feature.
	 * 
	 * @param key
	 *            (type: com.esri.core.map.Field) The field of the attribute.
	 * @return The value.
	 */
	public Object getAttributeValue(Field key) {
		// key must not be null. The lookup uses the field's name only.
		return attributes.get(key.getName());
	}

	@Override
	/**
	 * Get the value of the given key field for this feature.
	 * @param key (type: java.lang.String) The name of the attribute.
	 * @return The value.
	 */
	public Object getAttributeValue(String key) {
		return attributes.get(key);
	}

	/**
	 * Get the geometry
	 * 
	 * @return geometry The geometry, or null if there is none.
	 */
	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * @return The object identifier of this feature.
	 */
	@Override
	public long getId() {
		return objectId;
	}

	/**
	 * @return The spatial reference. Always null for this feature.
	 */
	@Override
	public SpatialReference getSpatialReference() {
		return null;
	}

	/**
	 * Gets the feature table for a feature. A feature can only be associated
	 * with a single table.
	 * 
	 * @return the table of this feature.
	 */
	public FeatureTable getTable() {
		return table;
	}

	/**
	 * Sets the geometry
	 * 
	 * @param geometry
	 *            the geometry to set
	 */
	private void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * Sets the attributes
	 * 
	 * @param attributes
	 *            the attributes to copy. This set of attributes is copied to a
	 *            private internal location.
	 */
	private void setAttributes(Map<String, Object> attributes) {
		// A null or empty map clears the attributes. A non-empty map is merged with putAll, so
		// keys already present but absent from the new map are kept.
		if (attributes != null && attributes.size() > 0) {
			this.attributes.putAll(attributes);
		} else {
			this.attributes.clear();
		}
	}

	/**
	 * @return A string representation of the feature. The string includes the
	 *         feature geometry and attributes.
	 */
	@Override
	public String toString() {
		return "GdbFeature [geometry=" + geometry + ", attributes=" + attributes + ", table=" + table + ", oid="
				+ objectId + "]";
	}

	@Override
	public Symbol getSymbol() {
		// The symbol is asked from the table on every call and nothing is cached here.
		return table.getFeatureSymbol(this);
	}

}
