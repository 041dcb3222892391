package com.esri.core.tasks.query.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.query.QueryRelatedRecordsParameters;

/**
 * Adds server options to the inherited _params and keeps no state of its own. Everything set here
 * travels with getParams to the task.
 */
public class ServerQueryRelatedRecordsParameters extends
		QueryRelatedRecordsParameters {

	/**
	 * Sets the maximum allowable offset value used for generalizing geometries.
	 * The maximum allowable offset indicates the resolution that should be used
	 * for the features in the results set. Geometries returned with the result
	 * set will be generalized to the maximum allowable offset. The maximum
	 * allowable offset is in the units of the spatial reference of the result
	 * geometries.
	 * 
	 * @param offset
	 *            The maxAllowableOffset to generalize geometries returned by
	 *            the query operation.
	 */
	public void setMaxAllowableOffset(double offset) {
		_params.setMaxAllowableOffset(offset);
	}

	/**
	 * Gets the maximum allowable offset used for generalizing geometries. The
	 * maximum allowable offset indicates the resolution that should be used for
	 * the features in the results set. Geometries returned with the result set
	 * will be generalized to the maximum allowable offset. The maximum
	 * allowable offset is in the units of the spatial reference of the results
	 * geometries.
	 * 
	 * @return The maxAllowableOffset value to generalize geometries of features
	 *         in the result.
	 */
	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}

	/**
	 * Sets the expected spatial reference for the results of the query
	 * operation.
	 * 
	 * @param sr
	 *            The output sr used for the query, the geometry of the features
	 *            returned from the query operation will be set to this sr.
	 */
	public void setOutSpatialReference(SpatialReference sr) {
		_params.setOutSpatialReference(sr);
	}

	/**
	 * Gets the expected spatial reference for the query result.
	 * 
	 * @return The expected spatial reference used for the query, or
	 *         {@code null} if not set.
	 */
	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}

	/**
	 * Indicates whether or not to return z-values.
	 */
	public boolean isReturnZ() {
		return _params.isReturnZ();
	}

	/**
	 * Sets whether or not to return z-values.
	 * 
	 * @param returnZ
	 */
	public void setReturnZ(boolean returnZ) {
		_params.setReturnZ(returnZ);
	}

	/**
	 * Indicates whether or not to return m-values.
	 */
	public boolean isReturnM() {
		return _params.isReturnM();
	}

	/**
	 * Sets whether or not to return m-values.
	 * 
	 * @param returnM
	 */
	public void setReturnM(boolean returnM) {
		_params.setReturnM(returnM);
	}

	/*
	 * The version of the geodatabase to be queried.
	 */
	public String getGdbVersion() {
		return _params.getGdbVersion();
	}

	/**
	 * Sets the version of the geodatabase to be queried.
	 * 
	 * @param gdbVersion
	 *            The version of the geodatabase to be queried.
	 */
	public void setGdbVersion(String gdbVersion) {
		_params.setGdbVersion(gdbVersion);
	}
}
