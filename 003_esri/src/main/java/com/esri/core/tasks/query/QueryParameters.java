package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.OrderByFields;
import com.esri.core.tasks.ags.query.OutStatistics;

import java.util.Map;

/**
 * Modifies the results of a query. The main elements to this class are the
 * where clause and geometry parameters. Using the properties provided in this
 * class you can modify the results of a query.
 * 
 * <pre>
 * Use where, geometry, spatialRelationship, text properties to select features 
 * that satisfy search criteria.
 * Use outFields, returnGeometry properties to modify the content being returned.
 * </pre>
 * 
 * @see RelatedQueryParameters
 */
public class QueryParameters {
	/**
	 * All query state lives in this object. Every accessor delegates to it, so toJSON reflects
	 * each setter called.
	 */
	private QueryParams _params = new QueryParams();

	public QueryParameters() {
	}

	/** With parameters of a kind that a task of another generation reads (local queries). */
	protected QueryParameters(QueryParams params) {
		_params = params;
	}

	/**
	 * QueryTask and LocalQueryTask pass this instance to the task constructors.
	 */
	public QueryParams getParams() {
		return _params;
	}

	/**
	 * Returns the <i>where</i> expression of the query.
	 * 
	 * @return A partial SQL <i>where</i> expression.
	 */
	public String getWhere() {
		return _params.getWhere();
	}

	/**
	 * Only the records that match the criteria in the <i>where</i> expression
	 * will be returned from the query.
	 * 
	 * @param where
	 *            A partial SQL <i>where</i> expression.
	 */
	public void setWhere(String where) {
		// The clause is passed on as given, with no syntax check here.
		_params.setWhere(where);
	}

	/**
	 * A boolean value that can be used to include or exclude the geometry
	 * information from the response.
	 * 
	 * @param returnGeometry
	 *            Whether to return geometries.
	 */
	public void setReturnGeometry(boolean returnGeometry) {
		_params.setReturnGeometry(returnGeometry);
	}

	/**
	 * A boolean indicating that geometry should be returned.
	 * 
	 * @return A boolean indicating whether to return geometries.
	 */
	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}

	/**
	 * The list of fields that will be returned in the response. The "*" is used
	 * to return all fields.
	 * 
	 * @param outFields
	 *            The names of the fields to return.
	 */
	public void setOutFields(String[] outFields) {
		// Pass {"*"} to request every field.
		_params.setOutFields(outFields);
	}

	public String[] getOutFields() {
		return _params.getOutFields();
	}

	/**
	 * Set this to query features in the layer by object ids
	 * 
	 * @param objectIds
	 *            The object ids of the features to query.
	 */
	public void setObjectIds(long[] objectIds) {
		_params.setObjectIds(objectIds);
	}

	public long[] getObjectIds() {
		return _params.getObjectIds();
	}

	/**
	 * Set to true in order to return only feature object ids.
	 * 
	 * @param returnIdsOnly
	 *            true if returning ids only, false if returning feature
	 *            attributes and geometry.
	 */
	public void setReturnIdsOnly(boolean returnIdsOnly) {
		// When true, the response is meant to carry ids rather than attributes and geometry.
		_params.setReturnIdsOnly(returnIdsOnly);
	}

	public boolean isReturnIdsOnly() {
		return _params.isReturnIdsOnly();
	}

	/**
	 * The maximum number of features returned from the query.
	 * 
	 * @return maximum number of features that can be returned
	 */
	public int getMaxFeatures() {
		return this._params.getMaxFeatures();
	}

	/**
	 * No range check is made here; the value is passed on as given.
	 */
	public void setMaxFeatures(int maxFeatures) {
		this._params.setMaxFeatures(maxFeatures);
	}

	public void setOrderByFields(Map<String, OrderByFields> orderByFields) {
		_params.setOrderByFields(orderByFields);
	}

	/**
	 * Finds records that contain the provided text. The text is searched
	 * against all the text fields in a layer.
	 * 
	 * @return The search text that is evaluated against all the text fields in
	 *         a layer.
	 */
	public String getText() {
		return _params.getText();
	}

	/**
	 * Searched against every text field of the layer; it is independent of the where clause.
	 */
	public void setText(String text) {
		_params.setText(text);
	}

	/**
	 * Geometry to be used as the search location
	 * 
	 * @return The geometry used in the query.
	 * @see #setGeometry(Geometry)
	 */
	public Geometry getGeometry() {
		return _params.getGeometry();
	}

	/**
	 * Geometry to be used as the search location. A spatial relationship can
	 * be specified to change the behavior.
	 * 
	 * @param geometry
	 *            The geometry representing the search location.
	 */
	public void setGeometry(Geometry geometry) {
		// Combined with getSpatialRelationship to choose features. Set setInSpatialReference to
		// match this geometry's coordinates.
		_params.setGeometry(geometry);
	}

	/**
	 * The spatial relationship to be applied on the input geometry while
	 * performing the query.
	 * 
	 * @return The spatial relationship to be applied on search location.
	 * @see #setSpatialRelationship(SpatialRelationship)
	 */
	public SpatialRelationship getSpatialRelationship() {
		return _params.getSpatialRelationship();
	}

	/**
	 * Set the spatial relationship to be applied on the input geometry while
	 * performing the query.
	 * 
	 * @param spatialRelationship
	 *            The selection of features is limited to those having the
	 *            selected spatial relationship with the input geometry.
	 */
	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		_params.setSpatialRelationship(spatialRelationship);
	}

	/**
	 * The spatial reference to which the geometry of the returned features is
	 * projected.
	 * 
	 * @return The output spatial reference for returned geometries.
	 */
	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}

	/**
	 * Set this to the spatial reference of the output geometry.
	 * 
	 * @param outSR The spatial reference of the geometry to return by the
	 *     query.
	 */
	public void setOutSpatialReference(SpatialReference outSR) {
		_params.setOutSpatialReference(outSR);
	}

	/**
	 * Describes the coordinates of the search geometry. getOutSpatialReference is for returned
	 * geometries.
	 */
	public SpatialReference getInSpatialReference() {
		return _params.getInSpatialReference();
	}

	/**
	 * The spatial reference of the geometry set in the query.
	 * 
	 * @param inSR
	 */
	public void setInSpatialReference(SpatialReference inSR) {
		_params.setInSpatialReference(inSR);
	}

	/**
	 * 
	 * @param maxAllowableOffset The maximum allowable offset value, in the
	 *     units of the output spatial reference.
	 */
	public void setMaxAllowableOffset(double maxAllowableOffset) {
		// Measured in units of the output spatial reference, so changing that reference changes
		// what this value means.
		_params.setMaxAllowableOffset(maxAllowableOffset);
	}

	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}

	/**
	 * Options for generating summary statistics from the query. The
	 * {@code outStatistics} parameter complements the {@code groupByFieldsForStatistics}
	 * parameter.
	 * 
	 * @param outStatistics
	 *            List of {@link OutStatistics}.
	 */
	public void setOutStatistics(OutStatistics[] outStatistics) {
		// Statistics are grouped by setGroupByFieldsForStatistics when that is set. Set both
		// together for grouped results.
		_params.setOutStatistics(outStatistics);
	}

	public OutStatistics[] getOutStatistics() {
		return _params.getOutStatistics();
	}

	/**
	 * One or more fields on which the features are grouped for calculating
	 * statistics.
	 * 
	 * @param fieldNames
	 */
	public void setGroupByFieldsForStatistics(String[] fieldNames) {
		// Names here should match the fields the statistics are grouped on.
		_params.setGroupByFieldsForStatistics(fieldNames);
	}

	public String[] getGroupByFieldsForStatistics() {
		return _params.getGroupByFieldsForStatistics();
	}

	public boolean isReturnZ() {
		return _params.isReturnZ();
	}

	/**
	 * A boolean value used to include or exclude z-values in the response
	 * geometry.
	 * 
	 * @param returnZ
	 *            Set to true to include z-values.
	 */
	public void setReturnZ(boolean returnZ) {
		_params.setReturnZ(returnZ);
	}

	public boolean isReturnM() {
		return _params.isReturnM();
	}

	/**
	 * A boolean value used to include or exclude m-values in the response
	 * geometry.
	 * 
	 * @param returnM
	 *            Set to true to include m-values.
	 */
	public void setReturnM(boolean returnM) {
		_params.setReturnM(returnM);
	}

	public String getGdbVersion() {
		return _params.getGdbVersion();
	}

	/**
	 * The geodatabase version from which the application edits will be
	 * returned.
	 * 
	 * @param gdbVersion
	 */
	public void setGdbVersion(String gdbVersion) {
		_params.setGdbVersion(gdbVersion);
	}
	
	/**
	 * 
	 * @return The JSON representation of this object at the current state.
	 */
	public String toJSON() {
		// Serializes the state at the time of the call; later setter calls are not reflected in
		// the returned string.
		return _params.toJson();
	}
}
