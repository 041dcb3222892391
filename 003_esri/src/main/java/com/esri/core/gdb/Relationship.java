/*
 * Holds package-visible fields that describe a relationship between tables, with enums for its
 * cardinality and for a table's role in it.
 */
package com.esri.core.gdb;

public class Relationship {
	public enum CARDINALITY{esriRelCardinalityOneToOne, esriRelCardinalityOneToMany, esriRelCardinalityManyToMany};
	public enum ROLE {esriRelRoleOrigin, esriRelRoleDestination};

	int relationshipId;
	String forwardLabel, backwardLabel;
	CARDINALITY cardinality;
	ROLE role;
	boolean composite;
	
	GdbFeatureTable originTable;
}
