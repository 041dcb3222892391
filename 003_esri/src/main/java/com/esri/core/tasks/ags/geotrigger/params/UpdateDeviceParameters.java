package com.esri.core.tasks.ags.geotrigger.params;

import com.esri.core.internal.util.JsonUtil;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Parameters for updating one or more devices: tags to add, remove or
 * overwrite, the tracking profile and the device properties.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class UpdateDeviceParameters extends GeotriggerParametersBase
{
  /**
   * appendTags and overwriteTags are sent as addTags and setTags, while removeTags keeps its own
   * name.
   */
  @JsonProperty("addTags")
  private String[] appendTags;
  private String[] removeTags;
  @JsonProperty("setTags")
  private String[] overwriteTags;
  private GeotriggerParamConstants.TrackingProfile trackingProfile;
  /**
   * Kept as a JsonNode whichever setProperties overload filled it.
   */
  private JsonNode properties;

  /**
   * See {@link #appendTags appendTags()}.
   * 
   * @return the tags to add
   */
  @JsonProperty("addTags")
  public String[] getAppendTags()
  {
    return appendTags;
  }

  /**
   * An array of one or more tag strings to add to the device.
   * 
   * @param inAppendTags
   */
  @JsonProperty("addTags")
  public void appendTags(String[] inAppendTags)
  {
    this.appendTags = inAppendTags;
  }

  public String[] getRemoveTags()
  {
    return removeTags;
  }

  /**
   * An array of one or more tag strings to remove from the device.
   * 
   * @param inRemoveTags
   */
  public void removeTags(String[] inRemoveTags)
  {
    this.removeTags = inRemoveTags;
  }

  /**
   * See {@link #overwriteTags overwriteTags()}.
   * 
   * @return the tags replacing the existing ones
   */
  @JsonProperty("setTags")
  public String[] getOverwriteTags()
  {
    return overwriteTags;
  }

  /**
   * An array of one or more tag strings to replace the device's existing tags.
   * 
   * @param inOverwriteTags
   */
  @JsonProperty("setTags")
  public void overwriteTags(String[] inOverwriteTags)
  {
    this.overwriteTags = inOverwriteTags;
  }

  public GeotriggerParamConstants.TrackingProfile getTrackingProfile()
  {
    return trackingProfile;
  }

  public void setTrackingProfile(GeotriggerParamConstants.TrackingProfile inTrackingProfile)
  {
    this.trackingProfile = inTrackingProfile;
  }

  public JsonNode getProperties()
  {
    return properties;
  }

  /**
   * Converts the text with createParser and then parseUnknownObject, and exceptions from either propagate to the caller.
   */
  public void setProperties(String inProperties) throws Exception
  {
    this.properties = JsonUtil.parseUnknownObject(JsonUtil.createParser(inProperties));
  }

  /**
   * This annotation makes Jackson read "properties" through this overload, which stores the node
   * unchanged.
   */
  @JsonProperty("properties")
  public void setProperties(JsonNode inProperties) throws Exception
  {
    this.properties = inProperties;
  }

  /**
   * With no declared constructor, Jackson uses the implicit no-argument one. Parse errors
   * propagate.
   */
  public static UpdateDeviceParameters fromJson(String json) throws Exception
  {
    return new ObjectMapper().readValue(json, UpdateDeviceParameters.class);
  }
}
