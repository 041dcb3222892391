/*
 * Holds the settings of a layer query and turns them into the ordered string map of request
 * parameters that QueryTask sends; toJson renders that same map as a JSON object. Set the fields
 * through the setters, then call generateRequestParams. A null or empty string, a null array or
 * reference, or a zero offset leaves its key out, while the four boolean flags are always written.
 * MAPPER, put and join are also used by QueryRelatedRecordsTask and RelatedRecordsParams in this
 * package. maxFeatures is never sent; QueryTask reads it when parsing the response.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.OrderByFields;
import com.esri.core.tasks.ags.query.OutStatistics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Parameters of a layer query (…/FeatureServer/0/query): the request map that the REST query
 * operation takes.
 */
public class QueryParams extends TaskParameters {
  private static final long serialVersionUID = 1L;
  /**
   * A single Jackson ObjectMapper, kept package-visible. It builds the outStatistics array and
   * serializes toJson here, and the related-records classes use it to read and write their JSON.
   */
  static final ObjectMapper MAPPER = new ObjectMapper();

  private String where;
  private String text;
  private Geometry geometry;
  /**
   * Defaults to INTERSECTS and is sent as spatialRel only when a geometry is set.
   */
  private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
  private SpatialReference inSpatialReference;
  private SpatialReference outSpatialReference;
  /**
   * Defaults to true, so features come back with geometry unless this is cleared.
   */
  private boolean returnGeometry = true;
  private String[] outFields;
  private long[] objectIds;
  private boolean returnIdsOnly;
  /**
   * Sent only when positive; zero or a negative value leaves maxAllowableOffset out.
   */
  private double maxAllowableOffset;
  private boolean returnZ;
  private boolean returnM;
  private String gdbVersion;
  private TimeExtent timeExtent;
  private DynamicLayerInfo dynamicLayerInfo;
  private OutStatistics[] outStatistics;
  private String[] groupByFieldsForStatistics;
  /**
   * Maps a field name to a sort direction. The map's iteration order becomes the order of the
   * orderByFields list.
   */
  private Map<String, OrderByFields> orderByFields;
  /**
   * Not a request parameter. QueryTask passes it to FeatureSet.fromJson when it is positive, and
   * ignores it when it is zero or less.
   */
  private int maxFeatures;

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    // A LinkedHashMap keeps keys in insertion order, so the request and toJson list the parameters
    // in the order they are written below.
    Map<String, String> map = new LinkedHashMap<String, String>();
    map.put("f", "json");
    put(map, "where", where);
    put(map, "text", text);
    // The geometry, its type and the spatial relation are written together or not at all. The
    // geometry JSON is produced with inSpatialReference, which may be null.
    if (geometry != null) {
      map.put("geometry", GeometryEngine.geometryToJson(inSpatialReference, geometry));
      map.put("geometryType", JsonUtil.toGeometryType(geometry.getType()));
      map.put("spatialRel", String.valueOf(spatialRelationship));
    }
    // inSR is sent whenever an input reference is set, even when there is no geometry.
    if (inSpatialReference != null) {
      map.put("inSR", String.valueOf(inSpatialReference.getID()));
    }
    if (outSpatialReference != null) {
      map.put("outSR", String.valueOf(outSpatialReference.getID()));
    }
    // join returns null for a null or empty array, and put then drops the key.
    put(map, "outFields", join(outFields));
    // Unlike outFields, an empty id array is still sent, as an empty objectIds value.
    if (objectIds != null) {
      map.put("objectIds", join(objectIds));
    }
    map.put("returnGeometry", String.valueOf(returnGeometry));
    map.put("returnIdsOnly", String.valueOf(returnIdsOnly));
    if (maxAllowableOffset > 0) {
      map.put("maxAllowableOffset", String.valueOf(maxAllowableOffset));
    }
    map.put("returnZ", String.valueOf(returnZ));
    map.put("returnM", String.valueOf(returnM));
    put(map, "gdbVersion", gdbVersion);
    if (timeExtent != null) {
      // Sent as "start,end", built by concatenating the string forms of the extent's two getters.
      map.put("time", timeExtent.getStartTime() + "," + timeExtent.getEndTime());
    }
    if (dynamicLayerInfo != null) {
      // The dynamic layer's JSON goes in "layer". QueryTask then also switches the request to the
      // dynamicLayer/query path.
      map.put("layer", dynamicLayerInfo.toJson());
    }
    if (outStatistics != null) {
      // Each statistic becomes one JSON object with statisticType, onStatisticField and
      // outStatisticFieldName. The whole array is sent as one JSON string, and an empty array is
      // still sent as "[]".
      ArrayNode stats = MAPPER.createArrayNode();
      for (OutStatistics s : outStatistics) {
        ObjectNode n = stats.addObject();
        n.put("statisticType", String.valueOf(s.getStatisticType()));
        n.put("onStatisticField", s.getOnStatisticField());
        n.put("outStatisticFieldName", s.getOutStatisticFieldName());
      }
      map.put("outStatistics", stats.toString());
    }
    put(map, "groupByFieldsForStatistics", join(groupByFieldsForStatistics));
    // An empty map is skipped, the same as null.
    if (orderByFields != null && !orderByFields.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, OrderByFields> e : orderByFields.entrySet()) {
        // If the values print as DESC and ASC, the entries POP→DESC and NAME→ASC give "POP
        // DESC,NAME ASC". The comma is added only once sb already holds text.
        sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append(' ').append(e.getValue());
      }
      map.put("orderByFields", sb.toString());
    }
    return map;
  }

  /**
   * Writes the pair only for a non-null, non-empty value, so an empty string counts the same as
   * unset.
   */
  static void put(Map<String, String> map, String key, String value) {
    if (value != null && value.length() > 0) {
      map.put(key, value);
    }
  }

  /**
   * Comma-joins the ids: {3, 7, 12} gives "3,7,12" and an empty array gives "". Both callers check
   * the array for null first.
   */
  static String join(long[] ids) {
    StringBuilder sb = new StringBuilder();
    for (long id : ids) {
      sb.append(sb.length() > 0 ? "," : "").append(id);
    }
    return sb.toString();
  }

  /**
   * Returns null rather than "" for a null or empty array, so that put leaves the key out.
   * Otherwise {"NAME", "POP"} gives "NAME,POP".
   */
  static String join(String[] values) {
    if (values == null || values.length == 0) {
      return null;
    }
    StringBuilder sb = new StringBuilder(values[0]);
    for (int i = 1; i < values.length; i++) {
      sb.append(',').append(values[i]);
    }
    return sb.toString();
  }

  /** The request as a JSON object of its parameters. */
  public String toJson() {
    // Any exception from building or serializing the map is rethrown unchecked as
    // IllegalStateException, so callers need no throws clause.
    try {
      return MAPPER.writeValueAsString(generateRequestParams());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean validate() {
    // Every combination of settings is accepted; no field is required.
    return true;
  }

  public String getWhere() {
    return where;
  }

  public void setWhere(String where) {
    this.where = where;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  public SpatialRelationship getSpatialRelationship() {
    return spatialRelationship;
  }

  public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
    this.spatialRelationship = spatialRelationship;
  }

  public SpatialReference getInSpatialReference() {
    return inSpatialReference;
  }

  public void setInSpatialReference(SpatialReference inSpatialReference) {
    this.inSpatialReference = inSpatialReference;
  }

  /**
   * Writes the same field as setInSpatialReference: it sets the input reference, not the output
   * one.
   */
  public void setSpatialReference(SpatialReference spatialReference) {
    this.inSpatialReference = spatialReference;
  }

  public SpatialReference getOutSpatialReference() {
    return outSpatialReference;
  }

  public void setOutSpatialReference(SpatialReference outSpatialReference) {
    this.outSpatialReference = outSpatialReference;
  }

  public boolean isReturnGeometry() {
    return returnGeometry;
  }

  public void setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
  }

  public String[] getOutFields() {
    return outFields;
  }

  public void setOutFields(String[] outFields) {
    this.outFields = outFields;
  }

  public long[] getObjectIds() {
    return objectIds;
  }

  public void setObjectIds(long[] objectIds) {
    this.objectIds = objectIds;
  }

  public boolean isReturnIdsOnly() {
    return returnIdsOnly;
  }

  public void setReturnIdsOnly(boolean returnIdsOnly) {
    this.returnIdsOnly = returnIdsOnly;
  }

  public double getMaxAllowableOffset() {
    return maxAllowableOffset;
  }

  public void setMaxAllowableOffset(double maxAllowableOffset) {
    this.maxAllowableOffset = maxAllowableOffset;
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

  public TimeExtent getTimeExtent() {
    return timeExtent;
  }

  public void setTimeExtent(TimeExtent timeExtent) {
    this.timeExtent = timeExtent;
  }

  /** A dynamic layer is queried through the service's dynamicLayer resource, named in "layer". */
  public DynamicLayerInfo getDynamicLayerInfo() {
    return dynamicLayerInfo;
  }

  public void setDynamicLayerInfo(DynamicLayerInfo dynamicLayerInfo) {
    this.dynamicLayerInfo = dynamicLayerInfo;
  }

  public OutStatistics[] getOutStatistics() {
    return outStatistics;
  }

  public void setOutStatistics(OutStatistics[] outStatistics) {
    this.outStatistics = outStatistics;
  }

  public String[] getGroupByFieldsForStatistics() {
    return groupByFieldsForStatistics;
  }

  public void setGroupByFieldsForStatistics(String[] groupByFieldsForStatistics) {
    this.groupByFieldsForStatistics = groupByFieldsForStatistics;
  }

  /**
   * There is no getter for this field. The map is stored by reference and read only by
   * generateRequestParams, so later changes to it show in the next request.
   */
  public void setOrderByFields(Map<String, OrderByFields> orderByFields) {
    this.orderByFields = orderByFields;
  }

  public int getMaxFeatures() {
    return maxFeatures;
  }

  public void setMaxFeatures(int maxFeatures) {
    this.maxFeatures = maxFeatures;
  }
}
