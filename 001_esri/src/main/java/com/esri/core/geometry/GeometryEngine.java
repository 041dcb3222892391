package com.esri.core.geometry;

import org.codehaus.jackson.JsonParser;

/**
 * Provides you with static methods to perform common spatial operations on
 * geometries directly.
 * <p/>
 * Operations supported by the GeometryEngine include: intersection, clipping,
 * buffering, the spatial predicates, and distance to another geometry, and more.
 */
public class GeometryEngine
{
	private static boolean sInitialized;

	/**
	 * Loads the native engine library that SpatialReference and the units call into. Without the
	 * library the native calls fail when they are made.
	 */
	static public synchronized void initialize()
	{
		if (sInitialized)
			return;
		sInitialized = true;
		try {
			System.loadLibrary("runtimecore_java");
		} catch (UnsatisfiedLinkError e) {
			// left to the native calls themselves
		}
	}

	/**
	 * Projects the geometry from the input spatial reference to the output
	 * spatial reference.
	 *
	 * @param geometry         Geometry to project.
	 * @param sourceSR         Input spatial reference of the geometry.
	 * @param destinationSR    Output spatial reference.
	 * @return Projected geometry.
	 */
	static public Geometry project(Geometry geometry, SpatialReference sourceSR,
	                               SpatialReference destinationSR)
	{
		// Public facade method. No checks are made here, so results and exceptions come directly
		// from GeometryEngineCore.
		return GeometryEngineCore.project(geometry, sourceSR, destinationSR);
	}

	/**
	 * Projects a point given by its coordinates to the output spatial
	 * reference.
	 *
	 * @param inputPoint_x     X coordinate of the point to project.
	 * @param inputPoint_y     Y coordinate of the point to project.
	 * @param destinationSR    Output spatial reference.
	 * @return Projected Point geometry.
	 */
	static public Point project(double inputPoint_x, double inputPoint_y,
	                            SpatialReference destinationSR)
	{
		// No source spatial reference is given. The input coordinates are interpreted however
		// GeometryEngineCore treats them.
		return GeometryEngineCore.project(inputPoint_x, inputPoint_y, destinationSR);
	}
	
	/**
	 * Converts a geometry from JSON format to geometry.
	 *
	 * @param json_parser Parser positioned on the JSON to read.
	 * @return Parsed geometry.
	 */
	static public MapGeometry jsonToGeometry(JsonParser json_parser)
	{
		// The parser goes to GeometryEngineCore as given, and its position afterwards is left as
		// that call leaves it.
		return GeometryEngineCore.jsonToGeometry(json_parser);
	}

	/**
	 * Converts a geometry into JSON format.
	 *
	 * @param importFlags Integer value passed on to the JSON conversion.
	 * @param geometry    Geometry to convert to JSON.
	 * @return JSON text.
	 */
	@Deprecated
	static public String geometryToJson(int importFlags, Geometry geometry)
	{
		// The value named importFlags is forwarded to an export call. Use the non-deprecated
		// SpatialReference overload below.
		return GeometryEngineCore.geometryToJson(importFlags, geometry);
	}

	/**
	 * Converts a geometry into JSON format.
	 *
	 * @param sr       Spatial reference to use for conversion.
	 * @param geometry Geometry to convert to JSON.
	 * @return JSON text.
	 */
	static public String geometryToJson(SpatialReference sr, Geometry geometry)
	{
		// The spatial reference is forwarded with the geometry for JSON output.
		return GeometryEngineCore.geometryToJson(sr, geometry);
	}

	/**
	 * Deserializes geometry from ESRI shape format.
	 * <p/>
	 *
	 * @param esriShapeBuffer ESRI shape buffer.
	 * @param typeHint        Type of geometry expected in the buffer.
	 * @return Geometry read from the buffer.
	 */
	static public Geometry geometryFromEsriShape(byte[] esriShapeBuffer, Geometry.Type typeHint)
	{
		// The buffer and type hint go to GeometryEngineCore untouched, and this method reads
		// nothing itself.
		return GeometryEngineCore.geometryFromEsriShape(esriShapeBuffer, typeHint);
	}

	/**
	 * Serializes geometry as ESRI shape format.
	 *
	 * @param geometry Geometry to persist into the buffer.
	 * @return ESRI shape buffer.
	 */
	static public byte[] geometryToEsriShape(Geometry geometry)
	{
		// The returned buffer comes directly from GeometryEngineCore.
		return GeometryEngineCore.geometryToEsriShape(geometry);
	}

	/**
	 * Returns a geometry that contains that union of the geometries in an input
	 * geometry array.
	 *
	 * @param inputRaws      List of geometries to compute union.
	 * @param sr             Spatial reference.
	 * @return Geometry containing the Union.
	 */
	static public Geometry union(Geometry[] inputRaws, SpatialReference sr)
	{
		// The whole array is unioned in one call. Null or empty arrays are handled by
		// GeometryEngineCore.
		return GeometryEngineCore.union(inputRaws, sr);
	}

	/**
	 * Returns the set-theoretic difference of the input geometries.
	 *
	 * @param leftInputGeometry  First geometry to compute difference.
	 * @param rightInputGeometry Second geometry to compute difference.
	 * @param sr                 Spatial reference.
	 * @return Geometry containing the difference.
	 */
	static public Geometry difference(Geometry leftInputGeometry, Geometry rightInputGeometry,
	                                  SpatialReference sr)
	{
		// The result is left minus right. Set difference is not symmetric, so swapping the
		// arguments gives a different geometry.
		return GeometryEngineCore.difference(leftInputGeometry, rightInputGeometry, sr);
	}
	
	/**
	 * Checks if two geometries are equal.
	 *
	 * @param geometry1 First geometry.
	 * @param geometry2 Second geometry.
	 * @param sr        Spatial reference.
	 * @return Boolean indicating if two geometries are equal.
	 */
	static public boolean equals(Geometry geometry1, Geometry geometry2, SpatialReference sr)
	{
		// This is a static three-argument overload, so it does not override Object.equals and is
		// never called by collections.
		return GeometryEngineCore.equals(geometry1, geometry2, sr);
	}

    /**
     * Intersects each geometry of the array with the key geometry.
     */
    static Geometry[] intersect(Geometry[] geometries, Geometry key,
                                SpatialReference sr) {
        // Package-private array form. It sends every geometry against the same key in one call,
        // unlike the public pairwise overload below.
        return GeometryEngineCore.intersect(geometries, key, sr);
    }
    
	/**
	 * Returns the geometry containing the intersection of the two input geometries.
	 *
	 * @param leftInputGeometry  First geometry to compute intersection.
	 * @param rightInputGeometry Second geometry to compute intersection.
	 * @param sr                 Spatial reference.
	 * @return Geometry containing the intersection of the input geometries.
	 */
	static public Geometry intersect(Geometry leftInputGeometry, Geometry rightInputGeometry,
	                                 SpatialReference sr)
	{
		// Public pairwise form. The array form above handles many geometries against one key.
		return GeometryEngineCore.intersect(leftInputGeometry, rightInputGeometry, sr);
	}

	/**
	 * Returns true if the supplied leftInputGeometry is within the supplied
	 * rightInputGeometry; otherwise, returns false.
	 *
	 * @param leftInputGeometry  First geometry to check containment.
	 * @param rightInputGeometry Second geometry to check containment.
	 * @param sr                 Spatial reference.
	 * @return Boolean indicating if leftInputGeometry is contained in rightInputGeometry.
	 */
	static public boolean within(Geometry leftInputGeometry, Geometry rightInputGeometry,
	                             SpatialReference sr)
	{
		// Argument order is passed through unchanged. Swapping left and right asks whether right
		// lies within left instead.
		return GeometryEngineCore.within(leftInputGeometry, rightInputGeometry, sr);
	}    

	/**
	 * Returns true if the rightInputGeometry is within the supplied leftInputGeometry; otherwise,
	 * returns false.
	 *
	 * @param leftInputGeometry  First geometry to check containment.
	 * @param rightInputGeometry Second geometry to check containment.
	 * @param sr                 Spatial reference.
	 * @return Boolean indicating if rightInputGeometry is contained in leftInputGeometry.
	 */
	static public boolean contains(Geometry leftInputGeometry,
	                               Geometry rightInputGeometry, SpatialReference sr)
	{
		// Argument order is passed through unchanged. Swapping left and right reverses the
		// containment being tested.
		return GeometryEngineCore.contains(leftInputGeometry, rightInputGeometry, sr);
	}

	/**
	 * Returns true if the supplied leftInputGeometry crosses the rightInputGeometry;
	 * otherwise, returns false.
	 *
	 * @param leftInputGeometry  First geometry to check crossing.
	 * @param rightInputGeometry Second geometry to check crossing.
	 * @param sr                 Spatial reference.
	 * @return Boolean indicating if leftInputGeometry crosses rightInputGeometry.
	 */
	static public boolean crosses(Geometry leftInputGeometry,
	                              Geometry rightInputGeometry, SpatialReference sr)
	{
		// Argument order is passed through unchanged to GeometryEngineCore.
		return GeometryEngineCore.crosses(leftInputGeometry, rightInputGeometry, sr);
	}
	
	/**
	 * Returns true if the supplied leftInputGeometry geometry and rightInputGeometry touch;
	 * otherwise, returns false.
	 * 
	 * @param leftInputGeometry
	 *            first geometry to check touching.
	 * @param rightInputGeometry
	 *            second geometry to check touching.
	 * @param sr
	 *            spatial reference.
	 * @return Boolean indicating if leftInputGeometry touches rightInputGeometry.  
	 */
	static public boolean touches(Geometry leftInputGeometry,
	                              Geometry rightInputGeometry, SpatialReference sr)
	{
		// Argument order is passed through unchanged to GeometryEngineCore.
		return GeometryEngineCore.touches(leftInputGeometry, rightInputGeometry, sr); 
	}   

	/**
	 * Calculates the minimal distance between the Geometries.
	 *
	 * @param leftInputGeometry  First geometry to get distance between.
	 * @param rightInputGeometry Second geometry to get distance between.
	 * @param sr                 Spatial reference.
	 * @return The minimal distance between the Geometries.
	 */
	static public double distance(Geometry leftInputGeometry,
	                              Geometry rightInputGeometry, SpatialReference sr)
	{
		// The spatial reference is forwarded, so the units of the returned distance are decided by
		// GeometryEngineCore.
		return GeometryEngineCore.distance(leftInputGeometry, rightInputGeometry, sr);
	}
	
	/**
	 * Returns a geometry comprised of the Part and segments of the Geometries that fall within 
	 * the specified envelope.
	 *
	 * @param geometry        A geometry to clip.
	 * @param envelope        An Envelope to clip the geometry by.
	 * @param sr              Specifies the spatial reference of the input Geometry.
	 * @return Geometry value containing the new Part and segments.
	 */
	static public Geometry clip(Geometry geometry, Envelope envelope, SpatialReference sr)
	{
		// The clip envelope and spatial reference are forwarded unchanged.
		return GeometryEngineCore.clip(geometry, envelope, sr);
	}

	/**
	 * Constructs a buffer polygon array of specified distances from the input geometries.
	 *
	 * @param inputGeoms Array of input geometries.
	 * @param sr         Spatial reference.
	 * @param distances  Buffer distances.
	 * @param unit       Unit of geometry.
	 * @param unionResults Indicates if the buffer results should be unioned.
	 * @return Array of buffer polygons.
	 */
	static public Polygon[] buffer(Geometry[] inputGeoms, SpatialReference sr,
	                               double[] distances, Unit unit, boolean unionResults)
	{
		// All inputs share one sr and one unit. GeometryEngineCore decides how distances pair with
		// inputs and applies unionResults.
		return GeometryEngineCore.buffer(inputGeoms, sr, distances, unit, unionResults);
	}
	
	/**
	 * Constructs a buffer polygon of specified distance from the input geometry.
	 *
	 * @param inputGeom Input geometry.
	 * @param sr        Spatial reference.
	 * @param distance  Buffer distance.
	 * @param unit      Unit of geometry.
	 * @return Buffer polygon.
	 */
	static public Polygon buffer(Geometry inputGeom, SpatialReference sr, double distance, Unit unit)
	{
		// Single-geometry form. It calls its own GeometryEngineCore overload rather than the array
		// form with one element.
		return GeometryEngineCore.buffer(inputGeom, sr, distance, unit);
	}
	
	/**
	 * Searches for the nearest coordinate on the segment or curve (depending on
	 * the geometry type) of the geometry to an input point.
	 *
	 * @param geometry
	 *            A geometry to search.
	 * @param point
	 *            A {@link Point} input designating a 2-D point.
	 * @param b_quick_and_dirty_approximate
	 *            `true` to turn on the quick, but with potential sub-optimal
	 *            results. Pass `false` for exhaustive (slow) results.
	 * @return A Proximity2DResult containing the information about the result.
	 */
	static public Proximity2DResult getNearestCoordinate(Geometry geometry, Point point,
	                                           boolean b_quick_and_dirty_approximate)
	{
		// Unlike most operations here, this takes no spatial reference. The approximation flag is
		// forwarded unchanged.
		return GeometryEngineCore.getNearestCoordinate(geometry, point, b_quick_and_dirty_approximate);
	}
  
	/**
	 * Returns the vertex of the geometry nearest to the specified point.
	 */
	static public Proximity2DResult getNearestVertex(Geometry geometry, Point point)
	{
		// No search radius or count limit applies, unlike getNearestVertices below.
		return GeometryEngineCore.getNearestVertex(geometry, point);
	}

	/**
	 * Returns the nearest vertices in the geometry to the specified point.
	 *
	 * @param geometry      A geometry to search.
	 * @param point         A {@link Point} input designating a 2-D point.
	 * @param searchRadius  The search radius.
	 * @param maxCount      The maximum number of vertices to include in the
	 *                      results list.
	 * @return An array of Proximity2DResult containing the information about the result.
	 */
	static public Proximity2DResult[] getNearestVertices(Geometry geometry, Point point,
	                                           double searchRadius, int maxCount)
	{
		// searchRadius and maxCount are not checked here. Zero, negative or oversized values reach
		// GeometryEngineCore as given.
		return GeometryEngineCore.getNearestVertices(geometry, point, searchRadius, maxCount);
	}

	/**
	 * Simplify the input geometry.
	 *
	 * @param geometry Geometry to simplify.
	 * @param sr       Spatial reference of the geometry.
	 * @return Simplified geometry.
	 */
	static public Geometry simplify(Geometry geometry, SpatialReference sr)
	{
		// Shares its argument list with isSimple, and both forward to GeometryEngineCore.
		return GeometryEngineCore.simplify(geometry, sr);
	}

	/**
	 * Tests if the input geometry is simple.
	 *
	 * @param geometry Geometry to perform simplicity test.
	 * @param sr       Spatial reference of the geometry.
	 * @return True if the geometry is simple.
	 */
	static boolean isSimple(Geometry geometry, SpatialReference sr)
	{
		// Package-private, unlike simplify, so code outside this package can simplify a geometry
		// but cannot test simplicity here.
		return GeometryEngineCore.isSimple(geometry, sr);
	}
	
	/**
	 * Returns the length of the geometry calculated on the sphere surface (or on the ellipsoid). 
	 * @param geometry The geometry to measure.
	 * @param sr Specifies the spatial reference of the input geometry.
	 * @param unit Units of the length.
	 * @return The length of the geometry in specified units.
	 */
	static public double geodesicLength(Geometry geometry, SpatialReference sr, LinearUnit unit)
	{
		// The unit is a LinearUnit, narrower than the Unit type that buffer accepts.
		return GeometryEngineCore.geodesicLength(geometry, sr, unit);
	}

}
