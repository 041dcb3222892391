package com.esri.core.internal.tasks.ags.f;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.RelatedRecordsParams;

/**
 * The related records query parameters under the short names that the older query generation
 * (tasks.query.QueryRelatedRecordsParameters and its subclasses) calls.
 */
public class a extends RelatedRecordsParams {
	private static final long serialVersionUID = 1L;

	public void a(int[] objectIds) {
		long[] ids = new long[objectIds.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = objectIds[i];
		setObjectIds(ids);
	}

	public int[] a() {
		long[] ids = getObjectIds();
		int[] out = new int[ids == null ? 0 : ids.length];
		for (int i = 0; i < out.length; i++)
			out[i] = (int) ids[i];
		return ids == null ? null : out;
	}

	public void a(int relationshipId) {
		setRelationshipId(relationshipId);
	}

	public int b() {
		return getRelationshipId();
	}

	public void a(String[] outFields) {
		setOutFields(outFields);
	}

	public String[] c() {
		return getOutFields();
	}

	public void a(boolean returnGeometry) {
		setReturnGeometry(returnGeometry);
	}

	public boolean f() {
		return isReturnGeometry();
	}

	public void a(String definitionExpression) {
		setDefinitionExpression(definitionExpression);
	}

	public String g() {
		return getDefinitionExpression();
	}

	public void a(double maxAllowableOffset) {
		setMaxAllowableOffset(maxAllowableOffset);
	}

	public double d() {
		return getMaxAllowableOffset();
	}

	public void a(SpatialReference outSpatialReference) {
		setOutSpatialReference(outSpatialReference);
	}

	public SpatialReference e() {
		return getOutSpatialReference();
	}

	public void b(boolean returnZ) {
		setReturnZ(returnZ);
	}

	public boolean h() {
		return isReturnZ();
	}

	public void c(boolean returnM) {
		setReturnM(returnM);
	}

	public boolean i() {
		return isReturnM();
	}

	public String j() {
		return getGdbVersion();
	}

	public void b(String gdbVersion) {
		setGdbVersion(gdbVersion);
	}
}
