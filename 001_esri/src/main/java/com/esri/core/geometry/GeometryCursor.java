/*
 * Declares an abstract cursor that yields geometries one at a time, each with an integer id.
 */
package com.esri.core.geometry;

abstract class GeometryCursor
{
	public abstract Geometry next();

	public abstract int getGeometryID();
}
