package com.esri.core.tasks.ags.geotrigger.params;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Location updates are used to inform the Geotrigger Service how to evaluate
 * triggers for the device. They carry one or more locations and, optionally,
 * the previous location of the device.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class UpdateLocationParameters extends GeotriggerParametersBase
{
  /**
   * Null fields, including the nearby-trigger settings, are omitted from the JSON by the NON_NULL
   * rule.
   */
  private GeotriggerLocation[] locations;
  /**
   * Written and read under the key "previous".
   */
  @JsonProperty("previous")
  private GeotriggerLocation previousLocation;
  /**
   * Used to return a list of additional geotriggers near the location(s)
   * provided on the update.
   */
  private Integer nearbyTriggersScope;
  /**
   * Maximum number of nearby triggers to return.
   */
  private Integer nearbyTriggersLimit;

  /**
   * Jackson builds instances through this constructor. Either argument may be null, and the
   * nearby-trigger settings are read afterwards through their setters.
   */
  @JsonCreator
  public UpdateLocationParameters(@JsonProperty("locations") GeotriggerLocation[] inLocations,
      @JsonProperty("previous") GeotriggerLocation inLocation)
  {
    // The array is stored by reference, so later changes the caller makes to it show up here.
    this.locations = inLocations;
    this.previousLocation = inLocation;
  }

  public GeotriggerLocation[] getLocations()
  {
    return locations;
  }

  public void setLocations(GeotriggerLocation[] locations)
  {
    this.locations = locations;
  }

  @JsonProperty("previous")
  public GeotriggerLocation getPreviousLocation()
  {
    return previousLocation;
  }

  @JsonProperty("previous")
  public void setPreviousLocation(GeotriggerLocation previousLocation)
  {
    this.previousLocation = previousLocation;
  }

  public Integer getNearbyTriggersScope()
  {
    return nearbyTriggersScope;
  }

  /**
   * Used to return a list of additional geotriggers near the location(s)
   * provided on the update.
   * 
   * @param nearbyTriggersScope
   */
  public void setNearbyTriggersScope(Integer nearbyTriggersScope)
  {
    this.nearbyTriggersScope = nearbyTriggersScope;
  }

  public Integer getNearbyTriggersLimit()
  {
    return nearbyTriggersLimit;
  }

  /**
   * Maximum number of nearby triggers to return.
   * 
   * @param nearbyTriggersLimit
   */
  public void setNearbyTriggersLimit(Integer nearbyTriggersLimit)
  {
    this.nearbyTriggersLimit = nearbyTriggersLimit;
  }

  /**
   * Uses a new ObjectMapper on each call, and parse errors propagate.
   */
  public static UpdateLocationParameters fromJson(String json) throws Exception
  {
    return new ObjectMapper().readValue(json, UpdateLocationParameters.class);
  }
}
