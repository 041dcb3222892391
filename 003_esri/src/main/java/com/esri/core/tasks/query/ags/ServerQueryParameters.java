package com.esri.core.tasks.query.ags;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.OutStatistics;
import com.esri.core.tasks.query.QueryParameters;

/**
 * Used to set parameters to be used for executing a query using a
 * {@link ServerQueryTask}.
 */
public class ServerQueryParameters extends QueryParameters {
  /**
   * Holds the same reference the superclass returns from getParams.
   */
  private QueryParams _params;

  public ServerQueryParameters(){
    super(new QueryParams());
    _params = getParams();
  }
  public String getText(){
    return _params.getText();
  }

  public void setText(String text)
  {
    _params.setText(text);
  }

  public Geometry getGeometry(){
    return _params.getGeometry();
  }

  public void setGeometry(Geometry geometry){
    _params.setGeometry(geometry);
  }

  public SpatialRelationship getSpatialRelationship(){
    return _params.getSpatialRelationship();
  }
  public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
    _params.setSpatialRelationship(spatialRelationship);
  }

  public SpatialReference getOutSpatialReference() {
    return _params.getOutSpatialReference();
  }

  public void setOutSpatialReference(SpatialReference spatialReference) {
    _params.setOutSpatialReference(spatialReference);
  }

  public SpatialReference getInSpatialReference() {
    return _params.getInSpatialReference();
  }

  public void setInSpatialReference(SpatialReference spatialReference) {
    _params.setInSpatialReference(spatialReference);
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
    _params.setMaxAllowableOffset(offset);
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
    return _params.getMaxAllowableOffset();
  }

  public void setOutStatistics(OutStatistics[] outStats) {
    _params.setOutStatistics(outStats);
  }

  public void setGroupByFieldsForStatistics(String[] fields) {
    _params.setGroupByFieldsForStatistics(fields);
  }
  /**
   * Indicates whether or not to return z-values.
   */
  public boolean isReturnZ() {
    return _params.isReturnZ();
  }

  public void setReturnZ(boolean returnZ) {
    _params.setReturnZ(returnZ);
  }

  /**
   * Indicates whether or not to return m-values.
   */
  public boolean isReturnM() {
    return _params.isReturnM();
  }

  public void setReturnM(boolean returnM) {
    _params.setReturnM(returnM);
  }

  /*
   * The version of the geodatabase to be queried.
   */
  public String getGdbVersion() {
    return _params.getGdbVersion();
  }

  public void setGdbVersion(String gdbVersion) {
    _params.setGdbVersion(gdbVersion);
  }
}
