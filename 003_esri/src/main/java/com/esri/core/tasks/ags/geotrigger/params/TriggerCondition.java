package com.esri.core.tasks.ags.geotrigger.params;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.internal.util.DateUtil;

import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A trigger condition is part of a trigger and defines the conditions that
 * will initiate an update callback to the app. A trigger condition holds a
 * GeoJSON object (referenced internally as geo) and a direction. Geometries
 * can be set as constructor parameters or via the setGeometry overloads.
 * 
 * @see GeotriggerParametersBase#parseGeometry
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class TriggerCondition extends GeotriggerParametersBase
{
  /**
   * Held as a raw JsonNode and written under "geo". Every setGeometry overload writes this one
   * field, so the last call wins.
   */
  @JsonProperty("geo")
  private JsonNode geometry;
  private GeotriggerParamConstants.TriggerDirection direction;
  private String toTimestamp;
  private String fromTimestamp;

  /**
   * Jackson builds instances through this constructor. The timestamps are read afterwards through
   * the annotated String setters.
   */
  @JsonCreator
  public TriggerCondition(@JsonProperty("geo") JsonNode inGeometry,
      @JsonProperty("direction") GeotriggerParamConstants.TriggerDirection inDirection) throws Exception
  {
    setGeometry(inGeometry);
    setDirection(inDirection);
  }
  
  public TriggerCondition(String inGeometry,
      GeotriggerParamConstants.TriggerDirection inDirection) throws Exception
  {
    setGeometry(inGeometry);
    setDirection(inDirection);
  }
  
  public TriggerCondition(Envelope inGeometry, GeotriggerParamConstants.TriggerDirection inDirection)
      throws Exception
  {
    setGeometry(inGeometry);
    setDirection(inDirection);
  }

  public TriggerCondition(Polygon inGeometry, GeotriggerParamConstants.TriggerDirection inDirection)
      throws Exception
  {
    setGeometry(inGeometry);
    setDirection(inDirection);
  }

  /**
   * Latitude comes before longitude here, the reverse of Point's argument order.
   */
  public TriggerCondition(double inLatitude, double inLongitude, float inDistance,
      GeotriggerParamConstants.TriggerDirection inDirection) throws Exception
  {
    setGeometry(inLatitude, inLongitude, inDistance);
    setDirection(inDirection);
  }

  /**
   * Creates a condition for the area within the given distance of a point.
   * 
   * @see GeotriggerParamConstants.TriggerDirection
   * @param inGeometry
   * @param inDistance
   * @param inDirection
   * @throws Exception
   */
  public TriggerCondition(Point inGeometry, float inDistance,
      GeotriggerParamConstants.TriggerDirection inDirection) throws Exception
  {
    setGeometry(inGeometry, inDistance);
    setDirection(inDirection);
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

  /**
   * Stores the node as given, without going through parseGeometry.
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
   * Point takes x then y, so longitude goes first: latitude 10 and longitude 20 become Point(20,
   * 10).
   */
  public void setGeometry(double inLatitude, double inLongitude, float inDistance) throws Exception
  {
    setGeometry(new Point(inLongitude, inLatitude), inDistance);
  }

  public void setGeometry(Point inGeometry, float inDistance) throws Exception
  {
    this.geometry = parseGeometry(inGeometry, inDistance);
  }

  public GeotriggerParamConstants.TriggerDirection getDirection()
  {
    return direction;
  }

  public void setDirection(GeotriggerParamConstants.TriggerDirection inDirection)
  {
    this.direction = inDirection;
  }

  public String getToTimestamp()
  {
    return toTimestamp;
  }

  /**
   * Both timestamps are kept as the String that DateUtil.toTimestamp returns, so every overload ends in the same
   * text form.
   */
  public void setToTimestamp(Long inMillis)
  {
    this.toTimestamp = DateUtil.toTimestamp(inMillis);
  }

  public void setToTimestamp(Date inDate)
  {
    this.toTimestamp = DateUtil.toTimestamp(inDate);
  }

  /**
   * Stores the text unchanged. Jackson uses this overload for "toTimestamp", and the matching one
   * for "fromTimestamp".
   */
  @JsonProperty("toTimestamp")
  public void setToTimestamp(String inStamp)
  {
    this.toTimestamp = inStamp;
  }

  public String getFromTimestamp()
  {
    return fromTimestamp;
  }

  public void setFromTimestamp(Long inMillis)
  {
    this.fromTimestamp = DateUtil.toTimestamp(inMillis);
  }

  public void setFromTimestamp(Date inDate)
  {
    this.fromTimestamp = DateUtil.toTimestamp(inDate);
  }

  @JsonProperty("fromTimestamp")
  public void setFromTimestamp(String inStamp)
  {
    this.fromTimestamp = inStamp;
  }
}
