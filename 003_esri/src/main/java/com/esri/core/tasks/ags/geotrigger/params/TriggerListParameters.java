package com.esri.core.tasks.ags.geotrigger.params;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Parameters for triggerList request.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class TriggerListParameters extends GeotriggerParametersBase
{
  /**
   * selectIds and selectTags are sent as triggerIds and tags.
   */
  @JsonProperty("triggerIds")
  private String[] selectIds;
  @JsonProperty("tags")
  private String[] selectTags;
  /**
   * Every setGeometry overload writes this field, so the last call replaces any earlier geometry.
   */
  @JsonProperty("geo")
  private JsonNode geometry;
  /**
   * This field is not annotated, but its getter and setter carry the "boundingBox" name.
   */
  private GeotriggerParamConstants.BoundingBoxReturnType boundingBoxReturnType;

  /**
   * Jackson builds instances through this constructor, and either array may be null.
   */
  @JsonCreator
  public TriggerListParameters(@JsonProperty("triggerIds") String[] inSelectIds,
      @JsonProperty("tags") String[] inSelectTags)
  {
    this.selectIds(inSelectIds);
    this.selectTags(inSelectTags);
  }

  /**
   * The UID of one or more regular triggers to include in the result.
   * 
   * @return the selected trigger ids
   */
  @JsonProperty("triggerIds")
  public String[] getSelectIds()
  {
    return selectIds;
  }

  @JsonProperty("triggerIds")
  public void selectIds(String[] selectIds)
  {
    this.selectIds = selectIds;
  }

  /**
   * The tag for one or more regular triggers to include in the result.
   * 
   * @return the selected tags
   */
  @JsonProperty("tags")
  public String[] getSelectTags()
  {
    return selectTags;
  }

  @JsonProperty("tags")
  public void selectTags(String[] selectTags)
  {
    this.selectTags = selectTags;
  }

  /**
   * Show only triggers whose conditions intersect this location. This may be a
   * GeoJSON object, or simple lat, lng, radius
   * 
   * @return the geometry
   */
  @JsonProperty("geo")
  public JsonNode getGeometry()
  {
    return geometry;
  }

  public void setGeometry(String inGeometry) throws Exception
  {
    this.geometry = parseGeometry(inGeometry);
  }

  /**
   * Stored as given. The other overloads convert their input through parseGeometry.
   */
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

  /**
   * Point takes x then y, so longitude is passed before latitude: latitude 10 and longitude 20
   * become Point(20, 10).
   */
  public void setGeometry(double inLatitude, double inLongitude, float inDistance) throws Exception
  {
    setGeometry(new Point(inLongitude, inLatitude), inDistance);
  }

  public void setGeometry(Point inGeometry, float inDistance) throws Exception
  {
    this.geometry = parseGeometry(inGeometry, inDistance);
  }

  @JsonProperty("boundingBox")
  public GeotriggerParamConstants.BoundingBoxReturnType getBoundingBoxReturnType()
  {
    return boundingBoxReturnType;
  }

  /**
   * Whether or not the response should include a bounding box around the
   * geometry of all triggers included in the result. See
   * {@link GeotriggerParamConstants.BoundingBoxReturnType} for details.
   * 
   * @param bbType
   */
  @JsonProperty("boundingBox")
  public void setBoundingBoxReturnType(GeotriggerParamConstants.BoundingBoxReturnType bbType)
  {
    this.boundingBoxReturnType = bbType;
  }

  /**
   * Uses a new ObjectMapper on each call, and parse errors propagate as exceptions.
   */
  public static TriggerListParameters fromJson(String json) throws Exception
  {
    return new ObjectMapper().readValue(json, TriggerListParameters.class);
  }
}
