package com.esri.core.internal.tasks.ags.f;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.OutStatistics;

/**
 * The layer query parameters under the short names that the older query generation
 * (tasks.query.ags.ServerQueryParameters) calls.
 */
public class d extends QueryParams {
	private static final long serialVersionUID = 1L;

	public String f() {
		return getText();
	}

	public void b(String text) {
		setText(text);
	}

	public Geometry o() {
		return getGeometry();
	}

	public void a(Geometry geometry) {
		setGeometry(geometry);
	}

	public SpatialRelationship h() {
		return getSpatialRelationship();
	}

	public void a(SpatialRelationship spatialRelationship) {
		setSpatialRelationship(spatialRelationship);
	}

	public SpatialReference i() {
		return getOutSpatialReference();
	}

	public void b(SpatialReference outSpatialReference) {
		setOutSpatialReference(outSpatialReference);
	}

	public SpatialReference m() {
		return getInSpatialReference();
	}

	public void c(SpatialReference inSpatialReference) {
		setInSpatialReference(inSpatialReference);
	}

	public void a(double maxAllowableOffset) {
		setMaxAllowableOffset(maxAllowableOffset);
	}

	public double g() {
		return getMaxAllowableOffset();
	}

	public void a(OutStatistics[] outStatistics) {
		setOutStatistics(outStatistics);
	}

	public void b(String[] groupByFieldsForStatistics) {
		setGroupByFieldsForStatistics(groupByFieldsForStatistics);
	}

	public boolean s() {
		return isReturnZ();
	}

	public void c(boolean returnZ) {
		setReturnZ(returnZ);
	}

	public boolean t() {
		return isReturnM();
	}

	public void d(boolean returnM) {
		setReturnM(returnM);
	}

	public String u() {
		return getGdbVersion();
	}

	public void c(String gdbVersion) {
		setGdbVersion(gdbVersion);
	}
}
