/*
 * Wraps a RelatedRecordsParams created in the constructor and forwards every getter and setter to
 * it, so the delegate holds all the state. The only conversion is for object IDs, which callers
 * pass as int but the delegate stores as long. QueryTask in the same package reads the delegate
 * through the package-private getParams and hands it to the related-records task.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.RelatedRecordsParams;

@Deprecated
public class QueryRelatedRecordsParameters {
	private RelatedRecordsParams params;

	public QueryRelatedRecordsParameters() {
		params = new RelatedRecordsParams();
	}
	RelatedRecordsParams getParams() {
		return params;
	}

	
	/**
	 * A null array is ignored, which leaves any IDs set earlier in place. Otherwise each int is
	 * widened to long, so {5, 7} becomes {5L, 7L}.
	 */
	public void setObjectIds(int[] objectIds) {
		if(objectIds==null)
			return;
		long[] lobjectIds =new long[objectIds.length];
		for (int i = 0; i < lobjectIds.length; i++) {
			lobjectIds[i]=objectIds[i];
		}
		params.setObjectIds( lobjectIds);
	}

	/**
	 * Returns null when the delegate holds no IDs. Each long is cast to int, which keeps only the
	 * low 32 bits, so an ID of 2147483648L comes back as -2147483648.
	 */
	public int[] getObjectIds() {
		long[] lobjectIds= params.getObjectIds();
		if(lobjectIds==null)
			return null;
		int[] objectIds =new int[lobjectIds.length];
		for (int i = 0; i < objectIds.length; i++) {
			objectIds[i]=(int)lobjectIds[i];
		}
		return objectIds;
	}

	
	public void setRelationshipId(int relationshipId) {
		params.setRelationshipId(relationshipId);
		
	}

	public int getRelationshipId() {
		return params.getRelationshipId();
	}

	public void setOutFields(String[] outFields) {
		params.setOutFields(outFields);
	}

	public String[] getOutFields() {
		return params.getOutFields();
	}

	
	public void setMaxAllowableOffset(double maxAllowableOffset) {
		params.setMaxAllowableOffset( maxAllowableOffset);
		
	}

	public double getMaxAllowableOffset() {
		return params.getMaxAllowableOffset();
	}

	public SpatialReference getOutSpatialReference() {
		return params.getOutSpatialReference();
	}

	public void setOutSpatialReference(SpatialReference outsr) {
		params.setOutSpatialReference(outsr);
	}

	public void setReturnGeometry(boolean returnGeometry) {
		params.setReturnGeometry(returnGeometry);
		
	}

	public boolean isReturnGeometry() {
		return params.isReturnGeometry();
	}

	
	public void setDefinitionExpression(String definitionExpression) {
		params.setDefinitionExpression( definitionExpression);
		
	}

	/**
	 * Returns the value stored by setDefinitionExpression, even though this getter's name is
	 * spelled differently.
	 */
	public String getDefintionExpression()  {
		return params.getDefinitionExpression();
	}

	
	public boolean isReturnZ() {
		return params.isReturnZ();
	}
	
	public void setReturnZ(boolean returnZ) {
		params.setReturnZ(returnZ);
	}
	
	public boolean isReturnM() {
		return params.isReturnM();
	}

	public void setReturnM(boolean returnM) {
		params.setReturnM(returnM);
	}
	
	public String getGdbVersion() {
		return params.getGdbVersion();
	}

	public void setGdbVersion(String gdbVersion) {
		params.setGdbVersion(gdbVersion);
	}

}
