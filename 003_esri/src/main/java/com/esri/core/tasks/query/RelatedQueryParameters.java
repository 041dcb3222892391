package com.esri.core.tasks.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.RelatedRecordsParams;

/**
 * Parameters for querying the records that are related to a set of features
 * in a map layer.
 */
public class RelatedQueryParameters {
	/**
	 * Protected, so subclasses can reach the wrapped parameters directly. All accessors below
	 * delegate to it.
	 */
	protected RelatedRecordsParams _params = new RelatedRecordsParams();

	/**
	 * Package-private; QueryTask passes this instance to the related-query task constructors.
	 */
	RelatedRecordsParams getParams() {
		return _params;
	}

	/**
	 * The list of Ids for input features in the layer.
	 * 
	 * @param objectIds Array of object ids.
	 */
	public void setObjectIds(long[] objectIds) {
		// These ids select the source features whose related records are fetched.
		_params.setObjectIds(objectIds);
	}

	/**
	 * The list of Ids for input features in the layer.
	 * 
	 * @return Array of object ids.
	 */
	public long[] getObjectIds() {
		return _params.getObjectIds();
	}
	
	/**
	 * The relationship id corresponding to a relationship specified for this
	 * layer.
	 * 
	 * @param id
	 *            integer
	 */
	public void setRelationshipId(int id) {
		// The id has to match a relationship defined on this layer; no check is made here.
		_params.setRelationshipId(id);
	}
	
	/**
	 * The relationship id corresponding to a relationship specified for this
	 * layer.
	 * 
	 * @return int
	 */
	public int getRelationshipId() {
		return _params.getRelationshipId();
	}
	
	/**
	 * The list of field names to be included in the returned resultset from the
	 * related table.
	 * 
	 * @param outFields
	 *            Array of field names.
	 */
	public void setOutFields(String[] outFields) {
		// Field names refer to the related table, not to the layer holding the object ids.
		_params.setOutFields(outFields);
	}
	
	/**
	 * The list of field names to be included in the returned resultset from the
	 * related table.
	 * 
	 * @return Array of field names.
	 */
	public String[] getOutFields() {
		return _params.getOutFields();
	}
	
	/**
	 * If {@code true}, the feature geometry will be returned with the feature
	 * attributes. If {@code false}, only the feature attributes will be
	 * returned.
	 * 
	 * @param returnGeometry
	 *            boolean indicating whether to return geometry.
	 */
	public void setReturnGeometry(boolean returnGeometry) {
		_params.setReturnGeometry(returnGeometry);
	}
	
	/**
	 * Returns boolean indicating whether to return geometry.<br>
	 * If {@code true}, the feature geometry will be returned with the feature
	 * attributes. If {@code false}, only the feature attributes will be
	 * returned.
	 * 
	 * @return boolean indicating whether to return geometry.
	 */
	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}
	
	/**
	 * An SQL where clause to override the existing definition expression on the
	 * related table.
	 * 
	 * @param defintionExpression
	 *            String
	 */
	public void setDefinitionExpression(String defintionExpression) {
		// Applies to the related table and replaces its existing definition expression.
		_params.setDefinitionExpression(defintionExpression);
	}
	
	/**
	 * An SQL where clause to override the existing definition expression on the
	 * related table.
	 * 
	 * @return defintionExpression
	 */
	public String getDefintionExpression() {
		// Returns the value set by setDefinitionExpression; the two method names are spelled
		// differently.
		return _params.getDefinitionExpression();
	}
	
	/**
	 * An allowable offset value used to reduce the number of vertices returned
	 * with the features.
	 * 
	 * @param offset
	 *            double
	 */
	public void setMaxAllowableOffset(double offset) {
		// Measured in units of the output spatial reference, so it should be set with
		// getOutSpatialReference in mind.
		_params.setMaxAllowableOffset(offset);
	}
	
	/**
	 * An allowable offset value used to reduce the number of vertices returned
	 * with the features.
	 * @return double
	 */
	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}

	/**
	 * The spatial reference of the returned geometries.
	 * 
	 * @param outSR
	 *            SpatialReference
	 */
	public void setOutSpatialReference(SpatialReference outSR) {
		// Returned geometries are projected into this reference.
		_params.setOutSpatialReference(outSR);
	}

	/**
	 * The spatial reference of the returned geometries.
	 * 
	 * @return SpatialReference
	 */
	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}
	
	/**
	 * A boolean value used to include or exclude Z values in the response geometry.
	 * 
	 * @param returnZ boolean
	 */
	public void setReturnZ(boolean returnZ) {
		// Takes effect only when geometry is returned; see setReturnGeometry.
		_params.setReturnZ(returnZ);
	}
	
	/**
	 * Value indicating whether the Z values of geometries should be returned 
	 * in the results.
	 * @return boolean
	 */
	public boolean isReturnZ() {
		return _params.isReturnZ();
	}
	
	/**
	 * A boolean value used to include or exclude M values in the response geometry.
	 * 
	 * @param returnM boolean
	 */
	public void setReturnM(boolean returnM) {
		// Takes effect only when geometry is returned; see setReturnGeometry.
		_params.setReturnM(returnM);
	}
	
	/**
	 * Value indicating whether the M values of geometries should be returned 
	 * in the results.
	 * @return boolean
	 */
	public boolean isReturnM() {
		return _params.isReturnM();
	}
	
	/**
	 *  The geodatabase version from which the application edits will be returned.
	 *  
	 * @param gdbVersion String
	 */
	public void setGdbVersion(String gdbVersion) {
		_params.setGdbVersion(gdbVersion);
	}
	
	/**
	 *  The geodatabase version from which the application edits will be returned.
	 *  
	 * @return String
	 */
	public String getGdbVersion() {
		return _params.getGdbVersion();
	}
	
	/**
	 * 
	 * @return The JSON representation of this object at the current state.
	 */
	public String toJSON() {
		// Serializes the state at the time of the call; later setter calls are not reflected.
		return _params.toJson();
	}
}
