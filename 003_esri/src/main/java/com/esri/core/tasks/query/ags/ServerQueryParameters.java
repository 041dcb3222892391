package com.esri.core.tasks.query.ags;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.f.d;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.OutStatistics;
import com.esri.core.tasks.query.QueryParameters;

/**
 * Used to set parameters to be used for executing a query using a
 * {@link ServerQueryTask}.
 */
public class ServerQueryParameters extends QueryParameters {
  /**
   * Holds the same reference the superclass returns from getParams, typed as d so the server-only
   * options can be reached.
   */
  private d _params;

  public ServerQueryParameters(){
    super(new d());
    // getParams must return a d here, or this cast throws ClassCastException.
    _params = (d)getParams();
  }
  public String getText(){
    return _params.f();
  }

  public void setText(String text)
  {
    // Text and gdbVersion both take a String but go through b and c of d respectively. Swapping
    // them stores the value under the other option.
    _params.b(text);
  }

  public Geometry getGeometry(){
    return _params.o();
  }

  public void setGeometry(Geometry geometry){
    _params.a(geometry);
  }

  public SpatialRelationship getSpatialRelationship(){
    return _params.h();
  }
  public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
    _params.a(spatialRelationship);
  }

  public SpatialReference getOutSpatialReference() {
    return _params.i();
  }

  public void setOutSpatialReference(SpatialReference spatialReference) {
    // Out and in spatial references use b and c of d respectively. Both take the same type, so a
    // mix-up still compiles.
    _params.b(spatialReference);
  }

  public SpatialReference getInSpatialReference() {
    return _params.m();
  }

  public void setInSpatialReference(SpatialReference spatialReference) {
    _params.c(spatialReference);
  }

  /**
   * Sets the maximum allowable offset used for generalizing geometries. The
   * maximum allowable offset indicates the resolution that should be used for
   * the features in the results set. Geometries returned with the result set
   * will be generalized to the maximum allowable offset. The maximum allowable
   * offset is in the units of the spatial reference of the results geometries.
   *
   * @param offset
   *            The maxAllowableOffset to generalize geometries returned by the
   *            query operation.
   */
  public void setMaxAllowableOffset(double offset) {
    _params.a(offset);
  }

  /**
   * Gets the maximum allowable offset used for generalizing geometries. The
   * maximum allowable offset indicates the resolution that should be used for
   * the features in the results set. Geometries returned with the result set
   * will be generalized to the maximum allowable offset. The maximum allowable
   * offset is in the units of the spatial reference of the results geometries.
   *
   * @return The maxAllowableOffset
   *         value to generalize geometries of features in the result.
   */
  public double getMaxAllowableOffset() {
    return _params.g();
  }

  public void setOutStatistics(OutStatistics[] outStats) {
    _params.a(outStats);
  }

  public void setGroupByFieldsForStatistics(String[] fields) {
    _params.b(fields);
  }
  /**
   * Indicates whether or not to return z-values.
   */
  public boolean isReturnZ() {
    return _params.s();
  }

  public void setReturnZ(boolean returnZ) {
    // Z uses c(boolean) and M uses d(boolean).
    _params.c(returnZ);
  }

  /**
   * Indicates whether or not to return m-values.
   */
  public boolean isReturnM() {
    return _params.t();
  }

  public void setReturnM(boolean returnM) {
    _params.d(returnM);
  }

  /*
   * The version of the geodatabase to be queried.
   */
  public String getGdbVersion() {
    return _params.u();
  }

  public void setGdbVersion(String gdbVersion) {
    _params.c(gdbVersion);
  }
}
