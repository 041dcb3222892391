/*
 * Holds the filters for a trigger history request, and Jackson turns it to and from JSON. NON_NULL
 * inclusion leaves unset fields out of the output. Triggers are picked by id, tag or device id,
 * given at construction, while geometry, time and id ranges, limit and bounding box are set
 * afterwards. Every geometry setter except the JsonNode one goes through the inherited
 * parseGeometry, so geo is held as a JsonNode whatever form was passed. fromJson builds instances
 * through the three-array constructor marked @JsonCreator.
 */
package com.esri.core.tasks.ags.geotrigger.params;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.internal.util.DateUtil;

import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Parameters for a trigger history request.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class TriggerHistoryParameters extends GeotriggerParametersBase
{
  /**
   * The annotations on these fields map the Java names to the request keys, so selectIds is
   * written as "triggerIds", selectTags as "tags" and selectDeviceIds as "deviceIds".
   */
  @JsonProperty("triggerIds")
  private String[] selectIds;
  @JsonProperty("tags")
  private String[] selectTags;
  @JsonProperty("deviceIds")
  private String[] selectDeviceIds;
  @JsonProperty("geo")
  private JsonNode geometry;
  private String fromTimestamp;
  private String toTimestamp;
  private String fromId;
  private String toId;
  /**
   * Boxed types keep null as "not set", so NON_NULL drops the key until a setter is called.
   */
  private Boolean includeGeo;
  private Integer limit;
  @JsonProperty("boundingBox")
  private GeotriggerParamConstants.BoundingBoxReturnType boundingBox;

  /**
   * Tags and device ids stay null here, so only "triggerIds" is emitted among the three selectors.
   */
  public TriggerHistoryParameters(String[] inSelectIds)
  {
    this.selectIds(inSelectIds);
  }

  /**
   * Jackson passes null for any of the three keys absent from the input JSON.
   */
  @JsonCreator
  public TriggerHistoryParameters(@JsonProperty("triggerIds") String[] inSelectIds,
      @JsonProperty("tags") String[] inSelectTags,
      @JsonProperty("deviceIds") String[] inSelectDeviceIds)
  {
    this.selectIds(inSelectIds);
    this.selectTags(inSelectTags);
    this.selectDeviceIds(inSelectDeviceIds);
  }

  @JsonProperty("triggerIds")
  public String[] getSelectIds()
  {
    return selectIds;
  }

  /**
   * The name is not a bean setter name, so the annotation is what lets Jackson use it for
   * "triggerIds" when reading.
   */
  @JsonProperty("triggerIds")
  public void selectIds(String[] inSelectIds)
  {
    this.selectIds = inSelectIds;
  }

  @JsonProperty("tags")
  public String[] getSelectTags()
  {
    return selectTags;
  }

  @JsonProperty("tags")
  public void selectTags(String[] inSelectTags)
  {
    this.selectTags = inSelectTags;
  }

  @JsonProperty("deviceIds")
  public String[] getSelectDeviceIds()
  {
    return selectDeviceIds;
  }

  @JsonProperty("deviceIds")
  public void selectDeviceIds(String[] inSelectDeviceIds)
  {
    this.selectDeviceIds = inSelectDeviceIds;
  }

  @JsonProperty("geo")
  public JsonNode getGeometry()
  {
    return geometry;
  }

  public void setGeometry(String inGeometry) throws Exception
  {
    this.geometry = parseGeometry(inGeometry);
  }

  @JsonProperty("geo")
  public void setGeometry(JsonNode inGeometry) throws Exception
  {
    this.geometry = inGeometry;
  }

  public void setGeometry(Envelope inGeometry) throws Exception
  {
    this.geometry = parseGeometry(inGeometry);
  }

  public void setGeometry(Polygon inGeometry) throws Exception
  {
    this.geometry = parseGeometry(inGeometry);
  }

  public void setGeometry(double inLatitude, double inLongitude, float inDistance) throws Exception
  {
    // Point takes longitude first, so the arguments are swapped: latitude 34, longitude -117
    // becomes Point(-117, 34).
    setGeometry(new Point(inLongitude, inLatitude), inDistance);
  }

  public void setGeometry(Point inGeometry, float inDistance) throws Exception
  {
    this.geometry = parseGeometry(inGeometry, inDistance);
  }

  /**
   * The getter name differs from the field, so the annotation keeps the key as "boundingBox".
   */
  @JsonProperty("boundingBox")
  public GeotriggerParamConstants.BoundingBoxReturnType getBoundingBoxReturnType()
  {
    return boundingBox;
  }

  @JsonProperty("boundingBox")
  public void setBoundingBox(GeotriggerParamConstants.BoundingBoxReturnType inBoundingBox)
  {
    this.boundingBox = inBoundingBox;
  }

  public String getFromId()
  {
    return fromId;
  }

  /**
   * Returns records after this trigger, the UID of a trigger (for paging through
   * larger sets of results).
   * 
   * @param fromId
   */
  public void setFromId(String fromId)
  {
    this.fromId = fromId;
  }

  public String getToId()
  {
    return toId;
  }

  /**
   * Returns up to this trigger, the UID of a trigger (for paging through larger
   * sets of results).
   * 
   * @param toId
   */
  public void setToId(String toId)
  {
    this.toId = toId;
  }

  public boolean getIncludeGeo()
  {
    // Guards against unboxing null: an unset field reads as false rather than throwing
    // NullPointerException.
    return includeGeo != null && includeGeo;
  }

  /**
   * Sets whether or not geometry should be included for geographic triggers.
   * 
   * @param includeGeo
   */
  public void setIncludeGeo(boolean includeGeo)
  {
    // After any call the field is non-null, so "includeGeo" is written even when false.
    this.includeGeo = includeGeo;
  }

  public Integer getLimit()
  {
    return limit;
  }

  public void setLimit(Integer limit)
  {
    this.limit = limit;
  }

  public String getFromTimestamp()
  {
    return fromTimestamp;
  }

  @JsonProperty("fromTimestamp")
  public void setFromTimestamp(String inFromTimestamp)
  {
    this.fromTimestamp = inFromTimestamp;
  }

  /**
   * The long and Date overloads turn the value into text through DateUtil.toTimestamp. The String overload stores
   * its argument as is.
   */
  public void setFromTimestamp(long inFromTimestamp)
  {
    this.fromTimestamp = DateUtil.toTimestamp(inFromTimestamp);
  }

  public void setFromTimestamp(Date inFromTimestamp)
  {
    this.fromTimestamp = DateUtil.toTimestamp(inFromTimestamp);
  }

  public String getToTimestamp()
  {
    return toTimestamp;
  }

  @JsonProperty("toTimestamp")
  public void setToTimestamp(String inToTimestamp)
  {
    this.toTimestamp = inToTimestamp;
  }

  public void setToTimestamp(long inToTimestamp)
  {
    this.toTimestamp = DateUtil.toTimestamp(inToTimestamp);
  }

  public void setToTimestamp(Date inToTimestamp)
  {
    this.toTimestamp = DateUtil.toTimestamp(inToTimestamp);
  }

  /**
   * Builds a new ObjectMapper on each call, and parse or mapping failures propagate as exceptions.
   */
  public static TriggerHistoryParameters fromJson(String json) throws Exception
  {
    return new ObjectMapper().readValue(json, TriggerHistoryParameters.class);
  }
}
