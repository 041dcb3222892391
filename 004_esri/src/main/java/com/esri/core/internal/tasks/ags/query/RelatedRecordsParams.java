/*
 * Holds the settings of a related-records query and turns them into the ordered request map that
 * QueryRelatedRecordsTask sends. It reuses QueryParams' put and join helpers and its shared
 * mapper, so both query kinds format values the same way. validate requires only objectIds. Null
 * or empty strings and outFields are left out, while relationshipId and the three boolean flags
 * are sent on every request.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

/** Parameters of a related records query (…/FeatureServer/0/queryRelatedRecords). */
public class RelatedRecordsParams extends TaskParameters {
  private static final long serialVersionUID = 1L;

  private long[] objectIds;
  /**
   * Sent on every request; if it is never set, it goes out as 0.
   */
  private int relationshipId;
  private String[] outFields;
  private String definitionExpression;
  /**
   * Defaults to true, so related records come with geometry unless this is cleared.
   */
  private boolean returnGeometry = true;
  /**
   * Sent only when positive.
   */
  private double maxAllowableOffset;
  private SpatialReference outSpatialReference;
  private boolean returnZ;
  private boolean returnM;
  private String gdbVersion;

  @Override
  public Map<String, String> generateRequestParams() {
    // The insertion order of this LinkedHashMap is the order in which parameters appear in the
    // request and in toJson.
    Map<String, String> map = new LinkedHashMap<String, String>();
    map.put("f", "json");
    if (objectIds != null) {
      // An empty id array is still sent, as an empty value. Only null omits the key, and validate
      // reports that case as invalid.
      map.put("objectIds", QueryParams.join(objectIds));
    }
    map.put("relationshipId", String.valueOf(relationshipId));
    // join gives null for null or empty outFields, so put drops the key.
    QueryParams.put(map, "outFields", QueryParams.join(outFields));
    // An empty expression is treated as unset.
    QueryParams.put(map, "definitionExpression", definitionExpression);
    map.put("returnGeometry", String.valueOf(returnGeometry));
    if (maxAllowableOffset > 0) {
      map.put("maxAllowableOffset", String.valueOf(maxAllowableOffset));
    }
    if (outSpatialReference != null) {
      map.put("outSR", String.valueOf(outSpatialReference.getID()));
    }
    map.put("returnZ", String.valueOf(returnZ));
    map.put("returnM", String.valueOf(returnM));
    QueryParams.put(map, "gdbVersion", gdbVersion);
    return map;
  }

  /** The request as a JSON object of its parameters. */
  public String toJson() {
    try {
      // Serializes with the MAPPER shared from QueryParams, and rethrows any failure as
      // IllegalStateException.
      return QueryParams.MAPPER.writeValueAsString(generateRequestParams());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean validate() {
    // Checks only that objectIds is present: an empty array passes, and relationshipId 0 is
    // accepted.
    return objectIds != null;
  }

  public long[] getObjectIds() {
    return objectIds;
  }

  public void setObjectIds(long[] objectIds) {
    this.objectIds = objectIds;
  }

  public int getRelationshipId() {
    return relationshipId;
  }

  public void setRelationshipId(int relationshipId) {
    this.relationshipId = relationshipId;
  }

  public String[] getOutFields() {
    return outFields;
  }

  public void setOutFields(String[] outFields) {
    this.outFields = outFields;
  }

  public String getDefinitionExpression() {
    return definitionExpression;
  }

  public void setDefinitionExpression(String definitionExpression) {
    this.definitionExpression = definitionExpression;
  }

  public boolean isReturnGeometry() {
    return returnGeometry;
  }

  public void setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
  }

  public double getMaxAllowableOffset() {
    return maxAllowableOffset;
  }

  public void setMaxAllowableOffset(double maxAllowableOffset) {
    this.maxAllowableOffset = maxAllowableOffset;
  }

  public SpatialReference getOutSpatialReference() {
    return outSpatialReference;
  }

  public void setOutSpatialReference(SpatialReference outSpatialReference) {
    this.outSpatialReference = outSpatialReference;
  }

  public boolean isReturnZ() {
    return returnZ;
  }

  public void setReturnZ(boolean returnZ) {
    this.returnZ = returnZ;
  }

  public boolean isReturnM() {
    return returnM;
  }

  public void setReturnM(boolean returnM) {
    this.returnM = returnM;
  }

  public String getGdbVersion() {
    return gdbVersion;
  }

  public void setGdbVersion(String gdbVersion) {
    this.gdbVersion = gdbVersion;
  }
}
