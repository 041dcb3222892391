package com.esri.core.internal.value;

import com.esri.core.geometry.Geometry;
import com.esri.core.tasks.SpatialRelationship;

import java.io.Serializable;

/**
 * Represents a spatial filter to be used in a query.
 * 
 */
public class SpatialFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private Geometry geometry;
	private SpatialRelationship spatialRelationship;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param geometry
	 *            A geometry that defines a spatial filter for the query.
	 * @param spatialRel
	 *            spatial relationship.
	 */
	public SpatialFilter(Geometry geometry, SpatialRelationship spatialRel) {
		this.geometry = geometry;
		this.spatialRelationship = spatialRel;
	}

	/**
	 * Returns the geometry that defines a spatial filter for the query.
	 * 
	 * @return The geometry that defines a spatial filter for the query.
	 */
	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * Returns the spatial relationship.
	 * 
	 * @return The spatial relationship.
	 */
	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}

	/**
	 * Sets the geometry
	 * 
	 * @param geometry
	 *            geometry
	 */
	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * Sets the spatial relationship
	 * 
	 * @param spatialRel
	 *            spatial relationship
	 */
	public void setSpatialRelationship(SpatialRelationship spatialRel) {
		this.spatialRelationship = spatialRel;
	}
	
	@Override
	public String toString() {
        // geometry must be non-null here because getType is called on it. A null
        // spatialRelationship prints as "null".
        return "Spatial Filter: [Geometry Type: " + geometry.getType() + ", " + "Spatial Relationship: " + spatialRelationship + "]";
    }
}
