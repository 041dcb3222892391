/*
 * Gathers query criteria as a facade over one QueryParams that lives as long as the Query. Every
 * getter and setter forwards to that object, and getParams exposes the same instance to code in
 * this package. Only the object id accessors do more, converting between the int arrays offered
 * here and the long arrays QueryParams stores.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;

/**
 * The criteria of a layer query: a where clause, a geometry with its spatial relationship, object
 * ids or text, and what the result holds. {@link QueryTask} runs it.
 */
public class Query {
  /**
   * Final and created with the Query, so every setter changes this one QueryParams.
   */
  private final QueryParams params = new QueryParams();

  /**
   * Returns the live instance, so changes made through it show in this Query's getters.
   */
  QueryParams getParams() {
    return params;
  }

  public String getWhere() {
    return params.getWhere();
  }

  public void setWhere(String where) {
    params.setWhere(where);
  }

  public String getText() {
    return params.getText();
  }

  public void setText(String text) {
    params.setText(text);
  }

  public Geometry getGeometry() {
    return params.getGeometry();
  }

  public void setGeometry(Geometry geometry) {
    params.setGeometry(geometry);
  }

  public SpatialRelationship getSpatialRelationship() {
    return params.getSpatialRelationship();
  }

  public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
    params.setSpatialRelationship(spatialRelationship);
  }

  public SpatialReference getInSpatialReference() {
    return params.getInSpatialReference();
  }

  public void setInSpatialReference(SpatialReference inSpatialReference) {
    params.setInSpatialReference(inSpatialReference);
  }

  public SpatialReference getOutSpatialReference() {
    return params.getOutSpatialReference();
  }

  public void setOutSpatialReference(SpatialReference outSpatialReference) {
    params.setOutSpatialReference(outSpatialReference);
  }

  public String[] getOutFields() {
    return params.getOutFields();
  }

  public void setOutFields(String[] outFields) {
    params.setOutFields(outFields);
  }

  public int[] getObjectIds() {
    // Ids are stored as longs and narrowed with a cast, so a stored value is returned unchanged
    // only when it lies in the int range.
    long[] ids = params.getObjectIds();
    // With no ids set the result is null, not an empty array.
    if (ids == null) {
      return null;
    }
    // A new array is built on each call, so writing into it does not change the stored ids.
    int[] result = new int[ids.length];
    for (int i = 0; i < ids.length; i++) {
      result[i] = (int) ids[i];
    }
    return result;
  }

  public void setObjectIds(int[] objectIds) {
    // Null clears the ids. Otherwise each int widens to a long without loss, so {7, 12} becomes
    // {7L, 12L}, and later changes to the caller's array are not seen.
    long[] ids = null;
    if (objectIds != null) {
      ids = new long[objectIds.length];
      for (int i = 0; i < ids.length; i++) {
        ids[i] = objectIds[i];
      }
    }
    params.setObjectIds(ids);
  }

  public boolean isReturnGeometry() {
    return params.isReturnGeometry();
  }

  public void setReturnGeometry(boolean returnGeometry) {
    params.setReturnGeometry(returnGeometry);
  }

  public boolean isReturnIdsOnly() {
    return params.isReturnIdsOnly();
  }

  public void setReturnIdsOnly(boolean returnIdsOnly) {
    params.setReturnIdsOnly(returnIdsOnly);
  }

  public double getMaxAllowableOffset() {
    return params.getMaxAllowableOffset();
  }

  public void setMaxAllowableOffset(double maxAllowableOffset) {
    params.setMaxAllowableOffset(maxAllowableOffset);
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

  public TimeExtent getTimeExtent() {
    return params.getTimeExtent();
  }

  public void setTimeExtent(TimeExtent timeExtent) {
    params.setTimeExtent(timeExtent);
  }
}
