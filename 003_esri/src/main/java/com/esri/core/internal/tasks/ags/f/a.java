package com.esri.core.internal.tasks.ags.f;

/**
 * The parameters of a related records query: the object ids whose related records are wanted,
 * the relationship, the fields to return, whether to return geometries and a definition
 * expression on the related records.
 */
public class a {
	private int[] objectIds;
	private int relationshipId;
	private String[] outFields;
	private boolean returnGeometry = true;
	private String definitionExpression;

	public void a(int[] objectIds) {
		this.objectIds = objectIds;
	}

	public int[] a() {
		return objectIds;
	}

	public void a(int relationshipId) {
		this.relationshipId = relationshipId;
	}

	public int b() {
		return relationshipId;
	}

	public void a(String[] outFields) {
		this.outFields = outFields;
	}

	public String[] c() {
		return outFields;
	}

	public void a(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public boolean f() {
		return returnGeometry;
	}

	public void a(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	public String g() {
		return definitionExpression;
	}
}
