/*
 * Route parameters backed by a native parameter object reached through a long handle. Many getters
 * and setters forward straight to native methods, some also record the value in the NAParameters
 * superclass, and three flags (return routes, return stops, ignore invalid locations) live only in
 * Java fields. Stops and the three barrier kinds are pushed to the native side per graphic: the
 * native input is cleared, each graphic's geometry is projected into the native input spatial
 * reference, and its recognised attributes go to a per-feature native setter. The clone methods
 * run the other way, pairing flat native string records with the stored input graphics and
 * projecting to the output spatial reference. The handle stays valid until dispose zeroes it.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.c.e;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters for doing route analysis.
 */
class LocalRouteParameters extends NAParameters implements RouteParameters{

	/**
	 * Handle of the native parameter object; every native call receives it, and dispose sets it to
	 * 0.
	 */
	private long mNativePtr;

	LocalRouteParameters(long nativePtr) {

		_params = new e();
		mNativePtr = nativePtr;
		
		 // Reads the native input spatial reference once; the set* methods project incoming
		 // geometries into it.
		 mSpatialReference = SpatialReference.create(getInSpatialReference(mNativePtr));
	}

	/**
	 * Exposes the raw handle to package code; it is 0 after dispose.
	 */
	long getNativeHandle() {
		return mNativePtr;
	}

	@Override
	public String getDirectionsLanguage() {
		return getDirectionsLanguage(mNativePtr);
	}

	@Override
	public DirectionsLengthUnit getDirectionsLengthUnit() {
		// valueOf needs the native string to match a DirectionsLengthUnit constant name exactly,
		// otherwise it throws IllegalArgumentException; setDirectionsLengthUnit writes name(), so
		// a value set here reads back unchanged.
		return DirectionsLengthUnit.valueOf(getDirectionsLengthUnit(mNativePtr));
	}

	@Override
	public String getDirectionsStyleName() {
		return getDirectionsStyleName(mNativePtr);
	}

	@Override
	public boolean getFindBestSequence() {
		return getFindBestSequence(mNativePtr);
	}
	
	@Override
	public boolean getIgnoreInvalidLocations() {
		// Held only in Java; this class never sends it to the native object.
		return mIgnoreInvalid;
	}

	@Override
	public boolean getPreserveFirstStop() {
		return getPreserveFirstStop(mNativePtr);
	}

	@Override
	public boolean getPreserveLastStop() {
		return getPreserveLastStop(mNativePtr);
	}

	@Override
	public Date getStartTime() {
		long num = getStartTime(mNativePtr);
		// Native 0 means no start time and becomes null, matching setStartTime, which writes 0 for
		// null.
		return num == 0L ? null : new Date(num);
	}

	@Override
	public NAFeatures getStops() {
		// Returns the container stored by setStops, not native state; it is null until setStops
		// receives an NAFeaturesAsFeature, and again after it receives anything else.
		return mStops;
	}
	
	/**
	 * Rebuilds stop graphics from native stop records, one per stored input stop and in the same
	 * order. If mStops is null, the native array is null, there are no stops, or the array length
	 * is not a multiple of the stop count, the result is an empty list rather than null. Each
	 * record yields CurbApproach, Name, Status, Sequence, ArriveTime, DepartTime and Attr_ pairs,
	 * and the input graphic's geometry is projected to the output spatial reference.
	 */
	List<Graphic> cloneStops() {
		String[] stats = getStops(mNativePtr);
		List<Graphic> graphics = new ArrayList<Graphic>();
		NAFeaturesAsFeature feat = mStops;
		if (feat == null)
			return graphics;
		List<Graphic> oldstops = feat.getFeatures();
		int numStops = oldstops.size();
		// Each record is stats.length / numStops long. With 2 stops and 26 strings the length is
		// 13; the fixed fields below use indices 0 to 10, leaving one Attr_ name/value pair at 11
		// and 12 before i reaches 13 and the while loop ends.
		if (stats != null && numStops > 0 && stats.length % numStops == 0) {
			int i = 0;

			for (int j = 0; j < numStops; j++) {
				Map<String, Object> attributes = new LinkedHashMap<String, Object>();
				int curbApproach = Integer.valueOf(stats[i++]);
				// Swaps codes 1 and 2 and passes every other code through, the inverse of the same
				// swap in setStops.
				attributes.put("CurbApproach", (curbApproach == 1) ? 2 : ((curbApproach == 2) ? 1 : curbApproach));
				attributes.put("Name", stats[i++]);
				// These increments step over record fields that are not copied; the number of
				// skips has to match the native record layout, or every later field is read from
				// the wrong index.
				i++;
				i++;
				int status = Integer.valueOf(stats[i++]);
				// Native status 0 becomes 1 and any other value becomes 0.
				attributes.put("Status", (status == 0) ? 1 : 0);
				i++;
				attributes.put("Sequence", Integer.valueOf(stats[i++]));
				attributes.put("ArriveTime", Long.valueOf(stats[i++]));
				attributes.put("DepartTime", Long.valueOf(stats[i++]));
				i++;
				i++;
				// remaining fields of each record are name/value pairs of accumulated attributes
				while (i % (stats.length / numStops) != 0) {
					// Arguments are evaluated left to right, so the name is read before its value;
					// Double.valueOf throws NumberFormatException on a non-numeric value.
					attributes.put("Attr_" + stats[i++], Double.valueOf(stats[i++]));
				}

				Graphic g = oldstops.get(j);
				Geometry geom = g.getGeometry();
				// Projects only when the geometry and both spatial references exist and their text
				// differs; a null geometry is kept as null. getOutSpatialReference builds a new
				// object from the native string on each call.
				if (geom != null && feat.getSpatialReference() != null && getOutSpatialReference() != null
						&& !feat.getSpatialReference().getText().equals(getOutSpatialReference().getText())) {
				  geom = GeometryEngine.project(geom, feat.getSpatialReference(), getOutSpatialReference());
				}
				
				// StopGraphic receives only geometry and attributes, so the input symbol is not
				// carried over, unlike the barrier clones.
				graphics.add(new StopGraphic(geom, attributes));
			}
		}
		return graphics;
	}

	@Override
	public boolean getUseTimeWindows() {
		return getUseTimeWindows(mNativePtr);
	}

	@Override
	public boolean isReturnDirections() {
		return getReturnDirections(mNativePtr);
	}
	
	@Override
	public boolean isReturnRoutes() {
		return mReturnRoutes;
	}
	
	@Override
	public boolean isReturnStops() {
		return mReturnStops;
	}
	
	@Override
	public void setDirectionsLanguage(String directionsLanguage) {
		setDirectionsLanguage(mNativePtr, directionsLanguage);
	}
	
	@Override
	public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
		// directionsLengthUnit must be non-null because name() is called on it.
		setDirectionsLengthUnit(mNativePtr, directionsLengthUnit.name());
	}

	@Override
	public void setDirectionsStyleName(String directionsStyleName) {
		setDirectionsStyleName(mNativePtr, directionsStyleName);
	}
	
	public void setDirectionsTimeAttributeName(String timeAttribute) {
		setDirectionsTimeAttributeName(mNativePtr, timeAttribute);
	}

	@Override
	public void setFindBestSequence(Boolean findBestSequence) {
		// Unboxing throws NullPointerException on a null Boolean; the same holds for the other
		// setters that call booleanValue.
		setFindBestSequence(mNativePtr, findBestSequence.booleanValue());
	}
	
	@Override
	public void setIgnoreInvalidLocations(Boolean ignoreInvalidLocations) {
		// Auto-unboxing into the boolean field throws NullPointerException on null.
		mIgnoreInvalid = ignoreInvalidLocations;
	}

	@Override
	public void setPreserveFirstStop(Boolean preserveFirstStop) {
		setPreserveFirstStop(mNativePtr, preserveFirstStop.booleanValue());
	}

	@Override
	public void setPreserveLastStop(Boolean preserveLastStop) {
		setPreserveLastStop(mNativePtr, preserveLastStop.booleanValue());
	}

	@Override
	public void setReturnDirections(boolean returnDirections) {
		setReturnDirections(mNativePtr, returnDirections);
	}
	
	@Override
	public void setReturnRoutes(boolean returnRoutes) {
		mReturnRoutes = returnRoutes;
	}
	
	@Override
	public boolean equals(Object other) {		
		// equals and hashCode both defer to NAParameters, so they stay consistent with each other.
		return super.equals(other);
	}
	
	@Override
	public String[] getAccumulateAttributeNames() {
		return getAccumulateAttributeNames(mNativePtr);
	}
	
	@Override
	public AttributeParameterValue[] getAttributeParameterValues() {
		return super.getAttributeParameterValues();
	}

	@Override
	public String getImpedanceAttributeName() {
		return getImpedanceAttributeName(mNativePtr);
	}

	@Override
	public SpatialReference getOutSpatialReference() {
		// Builds a new SpatialReference from the native text on every call; the clone methods call
		// this several times per graphic.
		return SpatialReference.create(getOutSpatialReference(mNativePtr));
	}

	@Override
	public Double getOutputGeometryPrecision() {
		return super.getOutputGeometryPrecision();
	}

	@Override
	public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
		return super.getOutputGeometryPrecisionUnits();
	}

	@Override
	public NAOutputLine getOutputLines() {
		return NAOutputLine.valueOf(getOutputLines(mNativePtr));
	}
	
	@Override
	public NAFeatures getPointBarriers() {
		return super.getPointBarriers();
	}
	
	/**
	 * Rebuilds point barrier graphics from native records in the order of the stored input
	 * barriers, keeping each input symbol. Returns null when no barrier container is stored, and
	 * an empty list when the native array is null, there are no barriers, or its length is not a
	 * multiple of the barrier count. The cast relies on setPointBarriers only storing
	 * NAFeaturesAsFeature values.
	 */
	List<Graphic> clonePointBarriers() {
		NAFeaturesAsFeature feat = (NAFeaturesAsFeature) super.getPointBarriers();
		if (feat == null)
			return null;
		String[] pbarriers = getPointBarriers(mNativePtr);
		List<Graphic> graphics = new ArrayList<Graphic>();
		List<Graphic> oldPoints = feat.getFeatures();
		int numPBarriers = oldPoints.size();
		// Each record starts with three fixed fields. With 4 barriers and 20 strings each record
		// is 5 long, so one Attr_ pair sits at indices 3 and 4.
		if (pbarriers != null && numPBarriers > 0 && pbarriers.length % numPBarriers == 0) {
			int i = 0;
			for (Graphic oldpoint : oldPoints) {
				Map<String, Object> attributes = new LinkedHashMap<String, Object>();
				int curbApproach = Integer.valueOf(pbarriers[i++]);
				attributes.put("CurbApproach", (curbApproach == 1) ? 2 : ((curbApproach == 2) ? 1 : curbApproach));
				// Status is copied as the native value, without the remapping cloneStops applies.
				attributes.put("Status", Integer.valueOf(pbarriers[i++]));
				int barrierType = Integer.valueOf(pbarriers[i++]);
				// Native barrier type 1 becomes 2, reversing the 2-to-1 mapping in
				// setPointBarriers.
				attributes.put("BarrierType", (barrierType == 1) ? 2 : barrierType);
				while (i % (pbarriers.length / numPBarriers) != 0) {
					attributes.put("Attr_" + pbarriers[i++], Double.valueOf(pbarriers[i++]));
				}

				Geometry geom = oldpoint.getGeometry();

				if (geom != null && feat.getSpatialReference() != null && getOutSpatialReference() != null
						&& !feat.getSpatialReference().getText().equals(getOutSpatialReference().getText())) {
				  geom = GeometryEngine.project(geom, feat.getSpatialReference(), getOutSpatialReference());
				}
				graphics.add(new Graphic(geom, oldpoint.getSymbol(), attributes));
			}
		}
		return graphics;
	}
	
	@Override
	public NAFeatures getPolygonBarriers() {
		return super.getPolygonBarriers();
	}
	
	/**
	 * Same flow and return rules as clonePointBarriers, but each record begins with a skipped
	 * field followed by BarrierType, which is copied without remapping, matching
	 * setPolygonBarriers.
	 */
	List<Graphic> clonePolygonBarriers() {
		NAFeaturesAsFeature feat = (NAFeaturesAsFeature) super.getPolygonBarriers();
		if (feat == null)
			return null;
		String[] polyBarriers = getPolygonBarriers(mNativePtr);
		List<Graphic> graphics = new ArrayList<Graphic>();
		List<Graphic> elements = feat.getFeatures();
		int numElements = elements.size();
		if (polyBarriers != null && numElements > 0 && polyBarriers.length % numElements == 0) {
			int i = 0;
			for (Graphic element : elements) {
				Map<String, Object> attributes = new LinkedHashMap<String, Object>();
				i++;
				attributes.put("BarrierType", Integer.valueOf(polyBarriers[i++]));
				// With 3 polygons and 12 strings, records are 4 long: index 0 is skipped, 1 is
				// BarrierType, and 2 and 3 form one Attr_ pair.
				while (i % (polyBarriers.length / numElements) != 0) {
					attributes.put("Attr_" + polyBarriers[i++], Double.valueOf(polyBarriers[i++]));
				}
				Geometry geom = element.getGeometry();
				if (geom != null && feat.getSpatialReference() != null && getOutSpatialReference() != null
						&& !feat.getSpatialReference().getText().equals(getOutSpatialReference().getText())) {
				  geom = GeometryEngine.project(geom, feat.getSpatialReference(), getOutSpatialReference());
				}

				graphics.add(new Graphic(geom, element.getSymbol(), attributes));
			}
		}
		return graphics;
	}
	

	@Override
	public NAFeatures getPolylineBarriers() {
		return super.getPolylineBarriers();
	}
	
	/**
	 * Mirrors clonePolygonBarriers for polyline barriers, with the same record layout of one
	 * skipped field, BarrierType, then Attr_ pairs.
	 */
	List<Graphic> clonePolylineBarriers() {
		NAFeaturesAsFeature feat = (NAFeaturesAsFeature) super.getPolylineBarriers();
		if (feat == null)
			return null;
		String[] polyLineBarriers = getPolylineBarriers(mNativePtr);
		List<Graphic> graphics = new ArrayList<Graphic>();
		List<Graphic> elements = feat.getFeatures();
		int numElements = elements.size();
		if (polyLineBarriers != null && numElements > 0 && polyLineBarriers.length % numElements == 0) {
			int i = 0;
			for (Graphic element : elements) {
				Map<String, Object> attributes = new LinkedHashMap<String, Object>();
				i++;
				attributes.put("BarrierType", Integer.valueOf(polyLineBarriers[i++]));
				while (i % (polyLineBarriers.length / numElements) != 0) {
					attributes.put("Attr_" + polyLineBarriers[i++], Double.valueOf(polyLineBarriers[i++]));
				}
				Geometry geom = element.getGeometry();
				if (geom != null && feat.getSpatialReference() != null && getOutSpatialReference() != null
						&& !feat.getSpatialReference().getText().equals(getOutSpatialReference().getText())) {
				  geom = GeometryEngine.project(geom, feat.getSpatialReference(), getOutSpatialReference());
				}

				graphics.add(new Graphic(geom, element.getSymbol(), attributes));
			}
		}
		return graphics;
	}
	
	@Override
	public UTurnRestriction getRestrictUTurns() {
		return UTurnRestriction.valueOf(getRestrictUTurns(mNativePtr));
	}

	@Override
	public String[] getRestrictionAttributeNames() {
		return getRestrictionAttributeNames(mNativePtr);
	}

	@Override
	public Boolean getUseHierarchy() {
		return getUseHierarchy(mNativePtr);
	}


	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean isReturnPointBarriers() {
		return super.isReturnPointBarriers();
	}
	
	@Override
	public boolean isReturnPolygonBarriers() {
		return super.isReturnPolygonBarriers();
	}
	
	@Override
	public boolean isReturnPolylineBarriers() {
		return super.isReturnPolylineBarriers();
	}
	
	@Override
	public boolean isReturnZ() {
		return super.isReturnZ();
	}

	@Override
	public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
		super.setAccumulateAttributeNames(accumulateAttributeNames);
		// Written to both the superclass and the native object, so the Java copy and native state
		// hold the same names.
		setAccumulateAttributeNames(mNativePtr, accumulateAttributeNames);
	}

	@Override
	public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {		
		super.setAttributeParameterValues(attributeParameterValues);
		
		// Null and empty arrays both clear the native values by passing null.
		if (attributeParameterValues == null || attributeParameterValues.length == 0){
			setAttributeParameterValues(mNativePtr, null);
		}
		else {		
			// Flattens each value into an attribute name, parameter name and value triple; two
			// entries give a six-string array [attr0, param0, val0, attr1, param1, val1].
			String[] vals = new String[3 * attributeParameterValues.length];
			int idx = 0;
			for (AttributeParameterValue value : attributeParameterValues) {
				vals[idx++] = value.getAttributeName();
				vals[idx++] = value.getParameterName();
				vals[idx++] = value.getValue();
			}
			
			setAttributeParameterValues(mNativePtr, vals);
		}
	}

	@Override
	public void setImpedanceAttributeName(String impedanceAttributeName) {
		super.setImpedanceAttributeName(impedanceAttributeName);
		setImpedanceAttributeName(mNativePtr, impedanceAttributeName);
	}

	@Override
	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		super.setOutSpatialReference(outSpatialReference);
		// outSpatialReference must be non-null because getText is called; only its text reaches
		// native code.
		setOutSpatialReference(mNativePtr, outSpatialReference.getText());			
	}

	@Override
	public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
		// Precision and its units are kept only in the superclass; no native setter exists for
		// them here.
		super.setOutputGeometryPrecision(outputGeometryPrecision);
	}

	@Override
	public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnits) {
		super.setOutputGeometryPrecisionUnits(outputGeometryPrecisionUnits);
	}

	@Override
	public void setOutputLines(NAOutputLine outputLines) {
		super.setOutputLines(outputLines);
		setOutputLines(mNativePtr, outputLines.name());		
	}

	/**
	 * Snapshot of the stop graphics last sent to native code, compared by setStops to skip
	 * redundant reloads; null means nothing has been sent.
	 */
	private List<Graphic> mCachedStops = null;
		
	@Override
	public void setPointBarriers(NAFeatures pointBarriers) {		
		
		// Any argument that is not an NAFeaturesAsFeature, null included, clears the stored
		// barriers, drops the cache and empties native input 1.
		if (!(pointBarriers instanceof NAFeaturesAsFeature)) {			
			super.setPointBarriers(null);
			mCachedPointBarriers = null;
			
			clearInput(mNativePtr, 1);
			return;
		}
		
		NAFeaturesAsFeature feat = (NAFeaturesAsFeature)pointBarriers;
		List<Graphic> features = feat.getFeatures();
		boolean refresh = mCachedPointBarriers == null;
		
		// A reload happens when there is no cache or the new list differs from it in size or
		// element-wise equals; an equal list leaves the superclass value, cache and native input
		// as they were.
		if (mCachedPointBarriers != null)
			refresh = (mCachedPointBarriers.size() != features.size()) || !mCachedPointBarriers.equals(features);
		
		if (refresh) {
			super.setPointBarriers(pointBarriers);
			// Copies the list so later changes to the caller's list show up as a difference on the
			// next call.
			mCachedPointBarriers = new ArrayList<Graphic>(features); 
			
			// Clearing first means the native input is rebuilt from this list alone.
			clearInput(mNativePtr, 1);

			for (Graphic g : features) {
				Geometry geom = g.getGeometry();
				// Geometries that are not Points, null included, are skipped without error.
				if (geom instanceof Point) {	
					// Projects into the constructor's input spatial reference when the container's
					// spatial reference is set and its text differs.
					if (feat.getSpatialReference() != null && !feat.getSpatialReference().getText().equals(mSpatialReference.getText())) {
						geom = GeometryEngine.project(geom, feat.getSpatialReference(), mSpatialReference);
					}
					
					Point pt = (Point)geom;
					int curb_approach = 0;
					int barrier_type = 0;
					
					List<String> attributes = new ArrayList<String>();
					List<Double> values = new ArrayList<Double>();

					Map<String, Object> attrs = g.getAttributes();
					// Keys other than CurbApproach, BarrierType and Attr_ names are ignored;
					// CurbApproach and BarrierType values must be Integer, as null or another type
					// makes the cast or unboxing throw.
					for (Map.Entry<String, Object> entry : attrs.entrySet()) {

						String key = entry.getKey();
						Object value = entry.getValue();

						if (key.equals("CurbApproach")) {
							int val = (Integer) value;
							// Swaps 1 and 2; clonePointBarriers applies the same swap when reading
							// back.
							curb_approach = (val == 1) ? 2 : ((val == 2) ? 1 : val);
						}
						else if (key.equals("BarrierType")) {
							int val = (Integer) value;
							// Maps 2 to 1 and passes other codes through; clonePointBarriers maps
							// 1 back to 2.
							barrier_type = (val == 2) ? 1 : val;
						}
						else if (key.startsWith("Attr_")) {
							attributes.add(key.replace("Attr_", ""));
							// The Attr_ prefix is removed before the name is sent; a null value is
							// sent as 1.0, and non-null values must be Double.
							values.add(value == null ? 1.0 : (Double)value);
						}
					}

					// The native setter takes double[], so values are unboxed into a primitive
					// array that stays index-aligned with the names.
					double[] vals = new double[values.size()];
					for (int i = 0; i < values.size(); ++i) {
						vals[i] = values.get(i);
					}
					setPointBarrier(mNativePtr, pt.getX(), pt.getY(), curb_approach, barrier_type, 
							attributes.toArray(new String[attributes.size()]), vals);
				}
			}
		}
	}

	@Override
	public void setPolygonBarriers(NAFeatures polygonBarriers) {	
		
		// Same clearing rule as setPointBarriers, applied to native input 3.
		if (!(polygonBarriers instanceof NAFeaturesAsFeature)) {
			super.setPolygonBarriers(null);
			mCachedPolygonBarriers = null;
			
			clearInput(mNativePtr, 3);
			return;
		}
		
		NAFeaturesAsFeature feat = (NAFeaturesAsFeature)polygonBarriers;
		List<Graphic> features = feat.getFeatures();
		boolean refresh = mCachedPolygonBarriers == null;
		
		if (mCachedPolygonBarriers != null)
			refresh = (mCachedPolygonBarriers.size() != features.size()) || !mCachedPolygonBarriers.equals(features);
		
		if (refresh) {
			super.setPolygonBarriers(polygonBarriers);
			mCachedPolygonBarriers = new ArrayList<Graphic>(features); 
			
			clearInput(mNativePtr, 3);

			for (Graphic g : features) {
				Geometry geom = g.getGeometry();
				// Only Polygon geometries are sent; others are skipped.
				if (geom instanceof Polygon) {	
					if (feat.getSpatialReference() != null && !feat.getSpatialReference().getText().equals(mSpatialReference.getText())) {
						geom = GeometryEngine.project(geom, feat.getSpatialReference(), mSpatialReference);
					}
					
					// The polygon travels as an Esri shape byte buffer rather than as coordinates.
					byte[] vals = GeometryEngine.geometryToEsriShape(geom);		

					int barrier_type = 0;
					
					List<String> attributes = new ArrayList<String>();
					List<Double> values = new ArrayList<Double>();
					
					Map<String, Object> attrs = g.getAttributes();
					for (Map.Entry<String, Object> entry : attrs.entrySet()) {

						String key = entry.getKey();
						Object value = entry.getValue();

						if (key.equals("BarrierType")) {
							// BarrierType is passed unchanged here, unlike the 2-to-1 mapping for
							// point barriers.
							barrier_type = (Integer) value;
						}
						else if (key.startsWith("Attr_")) {
							attributes.add(key.replace("Attr_", ""));
							// Null Attr_ values default to 1.0 here.
							values.add(value == null ? 1.0 : (Double)value);
						}
					}
					
					double[] attr_vals = new double[values.size()];
					for (int i = 0; i < values.size(); ++i) {
						attr_vals[i] = values.get(i);
					}
					setPolygonBarrier(mNativePtr, vals, barrier_type, attributes.toArray(new String[attributes.size()]), attr_vals);
				}
			}
		}
	}

	@Override
	public void setPolylineBarriers(NAFeatures polylineBarriers) {		
		
		// Same flow as setPolygonBarriers for Polyline geometries, using native input 2.
		if (!(polylineBarriers instanceof NAFeaturesAsFeature)) {
			super.setPolylineBarriers(null);
			mCachedPolylineBarriers = null;
			
			clearInput(mNativePtr, 2);
			return;
		}
		
		NAFeaturesAsFeature feat = (NAFeaturesAsFeature)polylineBarriers;
		List<Graphic> features = feat.getFeatures();
		boolean refresh = mCachedPolylineBarriers == null;
		
		if (mCachedPolylineBarriers != null)
			refresh = (mCachedPolylineBarriers.size() != features.size()) || !mCachedPolylineBarriers.equals(features);
		
		if (refresh) {
			super.setPolylineBarriers(polylineBarriers);
			mCachedPolylineBarriers = new ArrayList<Graphic>(features); 
			
			clearInput(mNativePtr, 2);

			for (Graphic g : features) {
				Geometry geom = g.getGeometry();
				if (geom instanceof Polyline) {	
					if (feat.getSpatialReference() != null && !feat.getSpatialReference().getText().equals(mSpatialReference.getText())) {
						geom = GeometryEngine.project(geom, feat.getSpatialReference(), mSpatialReference);
					}
					
					byte[] vals = GeometryEngine.geometryToEsriShape(geom);		

					int barrier_type = 0;
					
					List<String> attributes = new ArrayList<String>();
					List<Double> values = new ArrayList<Double>();

					Map<String, Object> attrs = g.getAttributes();
					for (Map.Entry<String, Object> entry : attrs.entrySet()) {

						String key = entry.getKey();
						Object value = entry.getValue();

						if (key.equals("BarrierType")) {
							barrier_type = (Integer) value;
						}
						else if (key.startsWith("Attr_")) {
							attributes.add(key.replace("Attr_", ""));
							// Null Attr_ values default to 0.0 here, not 1.0 as for point and
							// polygon barriers.
							values.add(value == null ? 0.0 : (Double)value);
						}
					}
					
					double[] attr_vals = new double[values.size()];
					for (int i = 0; i < values.size(); ++i) {
						attr_vals[i] = values.get(i);
					}
					setPolylineBarrier(mNativePtr, vals, barrier_type, attributes.toArray(new String[attributes.size()]), attr_vals);
				}
			}
		}
	}

	@Override
	public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
		super.setRestrictUTurns(restrictUTurns);
		// restrictUTurns must be non-null because name() is called; the value goes to both the
		// superclass and native code.
		setRestrictUTurns(mNativePtr, restrictUTurns.name());
	}

	@Override
	public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
		super.setRestrictionAttributeNames(restrictionAttributeNames);
		setRestrictionAttributeNames(mNativePtr, restrictionAttributeNames);
	}

	@Override
	public void setReturnPointBarriers(boolean returnBarriers) {
		// Barrier and Z return flags are kept only in the superclass; the native object is not
		// told.
		super.setReturnPointBarriers(returnBarriers);	
	}
	
	@Override
	public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
		super.setReturnPolygonBarriers(returnPolygonBarriers);	
	}
	
	@Override
	public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
		super.setReturnPolylineBarriers(returnPolylineBarriers);
	}
	
	@Override
	public void setReturnZ(boolean returnZ) {
		super.setReturnZ(returnZ);	
	}

	@Override
	public void setUseHierarchy(Boolean useHierarchy) {
		super.setUseHierarchy(useHierarchy);
		setUseHierarchy(mNativePtr, useHierarchy.booleanValue());
	}

	@Override
	public void setReturnStops(boolean returnStops) {
		// Java-only flag, like mReturnRoutes.
		mReturnStops = returnStops;
	}

	@Override
	public void setStartTime (Date startTime) {
		// A null date is sent as 0, which getStartTime turns back into null.
		setStartTime(mNativePtr, startTime == null ? 0 : startTime.getTime());
	}
	


	@Override
	public void setStops(NAFeatures stops) {
		
		// Unlike the barrier setters, stops are kept in mStops rather than the superclass; any
		// non-NAFeaturesAsFeature argument clears mStops, the cache and native input 0.
		if (!(stops instanceof NAFeaturesAsFeature)) {			
			mStops = null;
			mCachedStops = null;
			
			clearInput(mNativePtr, 0);
			return;
		}
		
		NAFeaturesAsFeature feat = (NAFeaturesAsFeature)stops;
		List<Graphic> features = feat.getFeatures();
		// Same reload rule as the barrier setters: no cache, a size change or an unequal list
		// triggers a rebuild.
		boolean refresh = mCachedStops == null;
		
		if (mCachedStops != null)
			refresh = (mCachedStops.size() != features.size()) || !mCachedStops.equals(features);
		
		if (refresh) {
			mStops = feat;
			mCachedStops = new ArrayList<Graphic>(features); 
			
			clearInput(mNativePtr, 0);

			for (Graphic g : features) {
				Geometry geom = g.getGeometry();
				if (geom instanceof Point) {	
					// Uses mStops, just assigned from feat, for the spatial reference check.
					if (mStops.getSpatialReference() != null && !mStops.getSpatialReference().getText().equals(mSpatialReference.getText())) {
						geom = GeometryEngine.project(geom, mStops.getSpatialReference(), mSpatialReference);
					}
					
					Point pt = (Point)geom;
					int curb_approach = 0;
					// Defaults sent when a graphic lacks the key: curb approach 0, name null and
					// both time window bounds 0.
					String stop_name = null;
					
					long time_window_start = 0;
					long time_window_end = 0;
					
					List<String> attributes = new ArrayList<String>();
					List<Double> values = new ArrayList<Double>();

					Map<String, Object> attrs = g.getAttributes();
					// Name must be a String and the time window values boxed Long; an Integer time
					// throws ClassCastException and a null time throws on unboxing.
					for (Map.Entry<String, Object> entry : attrs.entrySet()) {

						String key = entry.getKey();
						Object value = entry.getValue();

						if (key.equals("CurbApproach")) {
							int val = (Integer) value;
							curb_approach = (val == 1) ? 2 : ((val == 2) ? 1 : val);
						}
						else if (key.equals("Name")) {
							stop_name = (String) value;
						}
						else if (key.equals("TimeWindowStart")) {
							time_window_start = (Long)value;
						}
						else if (key.equals("TimeWindowEnd")) {
							time_window_end = (Long)value;
						}
						else if (key.startsWith("Attr_")) {
							attributes.add(key.replace("Attr_", ""));
							// Null Attr_ values default to 0.0.
							values.add(value == null ? 0.0 : (Double)value);
						}
					}

					double[] vals = new double[values.size()];
					for (int i = 0; i < values.size(); ++i) {
						vals[i] = values.get(i);
					}
					// Arguments follow the native setter's order: coordinates, name, attribute
					// names, values, curb approach, then time window start and end.
					setStop(mNativePtr, pt.getX(), pt.getY(), stop_name, attributes.toArray(new String[attributes.size()]), vals, curb_approach, time_window_start, time_window_end);
				}
			}
		}
	}
	
	@Override
	public void setUseTimeWindows(Boolean useTimeWindows) {
		setUseTimeWindows(mNativePtr, useTimeWindows.booleanValue());
	}

	
	/**
	 * Call this when you are done and want to free up the memory.
	 */
	@Override
	public void dispose() {		
		dispose(mNativePtr);
		// After this the handle is 0, so later calls, including the one from finalize, pass 0 to
		// native code.
		mNativePtr = 0;
	}	
	
	@Override
	protected void finalize() throws Throwable {
		// Makes dispose run when the object is garbage collected, whether or not it was called
		// before.
		dispose();
		super.finalize();
	}
	
	private native void dispose(long ptr);
	/**
	 * Empties one native input chosen by the integer code: setStops uses 0, setPointBarriers 1,
	 * setPolylineBarriers 2 and setPolygonBarriers 3.
	 */
	private native void clearInput(long ptr, int input);

	private native String getDirectionsLanguage(long params);
	private native String getDirectionsStyleName(long params);
	private native String getDirectionsLengthUnit(long params);
	private native String getDirectionsTimeAttributeName(long params);
	private native boolean getFindBestSequence(long params);
	private native boolean getPreserveFirstStop(long params);
	private native boolean getPreserveLastStop(long params);
	private native boolean getReturnDirections(long params);
	private native String[] getAccumulateAttributeNames(long params);
	private native String getImpedanceAttributeName(long params);
	private native String getOutSpatialReference(long params);
	private native String getInSpatialReference(long params);
	private native String getOutputLines(long params);
	private native String getRestrictUTurns(long params);
	private native String[] getRestrictionAttributeNames(long params);
	private native boolean getUseHierarchy(long params);
	private native long getStartTime(long params);
	private native boolean getUseTimeWindows(long params);
	/**
	 * Each returns a flat string array of equal-length records, one per feature, which the clone
	 * methods parse.
	 */
	private native String[] getStops(long params);
	private native String[] getPointBarriers(long params);
	private native String[] getPolylineBarriers(long params);
	private native String[] getPolygonBarriers(long params);

	/**
	 * Each adds one feature to a native input; points travel as x and y, polygons and polylines as
	 * Esri shape bytes.
	 */
	private native void setStop(long params, double x, double y, String name, String[] attrs, double[] vals, int curb_approach, long bTime, long eTime);
	private native void setPointBarrier(long params, double x, double y, int curb_approach, int barrier_type, String[] attrs, double[] vals);
	private native void setPolygonBarrier(long params, byte[] vals, int type, String[] attrs, double[] elems);
	private native void setPolylineBarrier(long params, byte[] vals, int type, String[] attrs, double[] elems);
	
	private native void setDirectionsLanguage(long params, String s);
	private native void setDirectionsStyleName(long params, String s);
	private native void setDirectionsLengthUnit(long params, String s);
	private native void setDirectionsTimeAttributeName(long params, String s);
	private native void setFindBestSequence(long params, boolean b);
	private native void setPreserveFirstStop(long params, boolean b);
	private native void setPreserveLastStop(long params, boolean b);
	private native void setReturnDirections(long params, boolean b);
	private native void setAccumulateAttributeNames(long params, String[] names);
	private native void setAttributeParameterValues(long params, String[] values);
	private native void setImpedanceAttributeName(long params, String s);
	private native void setOutSpatialReference(long params, String network);
	private native void setInSpatialReference(long params, String network);
	private native void setOutputLines(long params, String s);
	private native void setRestrictUTurns(long params, String s);
	private native void setRestrictionAttributeNames(long params, String[] names);
	private native void setUseHierarchy(long params, boolean b);
	private native void setStartTime(long params, long num);
	private native void setUseTimeWindows(long params, boolean b);
	
	/**
	 * Stops container set by setStops and read by getStops and cloneStops.
	 */
	private NAFeaturesAsFeature mStops;
	/**
	 * Snapshots of the barrier lists last sent to native code, one per barrier kind, each compared
	 * only by its matching setter.
	 */
	private List<Graphic> mCachedPointBarriers = null;
	private List<Graphic> mCachedPolylineBarriers = null;
	private List<Graphic> mCachedPolygonBarriers = null;

	/**
	 * Defaults: routes returned, stops not returned, invalid locations ignored; these three are
	 * never passed to native code here.
	 */
	private boolean mReturnRoutes = true;
	private boolean mReturnStops = false;
	private boolean mIgnoreInvalid = true;
	
	/**
	 * Set by the constructor; this null initializer runs before the constructor body, so it does
	 * not undo that assignment.
	 */
	private SpatialReference mSpatialReference = null;
}
