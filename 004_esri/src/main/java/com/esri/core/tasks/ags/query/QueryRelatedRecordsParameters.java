package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.f.e;

/**
 * All accessors read and write the single params object created in the constructor. QueryTask
 * hands that object on through getParams.
 */
@Deprecated
public class QueryRelatedRecordsParameters {
	private e params;

	public QueryRelatedRecordsParameters() {
		params = new e();
	}
	e getParams() {
		return params;
	}

	
	/**
	 * A null array returns early and leaves any previously set IDs in place. Each int is widened
	 * to long for storage.
	 */
	public void setObjectIds(int[] objectIds) {
		if(objectIds==null)
			return;
		long[] lobjectIds =new long[objectIds.length];
		for (int i = 0; i < lobjectIds.length; i++) {
			lobjectIds[i]=objectIds[i];
		}
		params.a( lobjectIds);
	}

	/**
	 * Returns null when no IDs are stored. Each stored long is cast back to int, which keeps only
	 * its low 32 bits.
	 */
	public int[] getObjectIds() {
		long[] lobjectIds= params.a();
		if(lobjectIds==null)
			return null;
		int[] objectIds =new int[lobjectIds.length];
		for (int i = 0; i < objectIds.length; i++) {
			objectIds[i]=(int)lobjectIds[i];
		}
		return objectIds;
	}

	
	public void setRelationshipId(int relationshipId) {
		params.a(relationshipId);
		
	}

	public int getRelationshipId() {
		return params.b();
	}

	public void setOutFields(String[] outFields) {
		params.a(outFields);
	}

	public String[] getOutFields() {
		return params.c();
	}

	
	public void setMaxAllowableOffset(double maxAllowableOffset) {
		params.a( maxAllowableOffset);
		
	}

	public double getMaxAllowableOffset() {
		return params.d();
	}

	public SpatialReference getOutSpatialReference() {
		return params.e();
	}

	public void setOutSpatialReference(SpatialReference outsr) {
		params.a(outsr);
	}

	public void setReturnGeometry(boolean returnGeometry) {
		params.a(returnGeometry);
		
	}

	public boolean isReturnGeometry() {
		return params.f();
	}

	
	public void setDefinitionExpression(String definitionExpression) {
		params.a( definitionExpression);
		
	}

	public String getDefintionExpression()  {
		return params.g();
	}

	
	public boolean isReturnZ() {
		return params.h();
	}
	
	public void setReturnZ(boolean returnZ) {
		params.b(returnZ);
	}
	
	public boolean isReturnM() {
		return params.i();
	}

	public void setReturnM(boolean returnM) {
		params.c(returnM);
	}
	
	public String getGdbVersion() {
		return params.j();
	}

	public void setGdbVersion(String gdbVersion) {
		params.b(gdbVersion);
	}

}
