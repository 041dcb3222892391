package com.esri.core.tasks.ags.geotrigger.params;

import com.esri.core.internal.util.JsonUtil;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Parameters for updating one or more triggers, selected by id or tag: the
 * condition, action, tags, properties, rate limit and times.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class UpdateTriggerParameters extends GeotriggerParametersBase
{
  /**
   * These select which triggers to update. selectIds and selectTags are sent as triggerIds and
   * tags.
   */
  @JsonProperty("triggerIds")
  private String[] selectIds;
  @JsonProperty("tags")
  private String[] selectTags;
  /**
   * Nested objects, each serialized under its own NON_NULL rule.
   */
  private TriggerCondition condition;
  private TriggerAction action;
  /**
   * setTags replaces the tags, addTags adds to them and removeTags removes from them. Nothing here
   * keeps the three from being combined.
   */
  @JsonProperty("setTags")
  private String[] overwriteTags;
  @JsonProperty("addTags")
  private String[] appendTags;
  private String[] removeTags;
  private JsonNode properties;
  /**
   * Both stay null until set and are then left out of the JSON. They are stored without range
   * checks.
   */
  private Integer rateLimit;
  private Integer times;
  @JsonProperty("boundingBox")
  private GeotriggerParamConstants.BoundingBoxReturnType boundingBoxReturnType;

  /**
   * Jackson builds instances through this constructor. Tags, properties, rate limit, times and
   * bounding box are read afterwards through the annotated methods and setters.
   */
  @JsonCreator
  public UpdateTriggerParameters(@JsonProperty("triggerIds") String[] inSelectIds,
      @JsonProperty("tags") String[] inSelectTags,
      @JsonProperty("condition") TriggerCondition inCondition,
      @JsonProperty("action") TriggerAction inAction)
  {
    this.selectIds(inSelectIds);
    this.selectTags(inSelectTags);
    this.setCondition(inCondition);
    this.setAction(inAction);
  }

  @JsonProperty("addTags")
  public String[] getAppendTags()
  {
    return appendTags;
  }

  /**
   * An array of one or more tag strings to add to the trigger.
   * 
   * @param inAppendTags
   */
  @JsonProperty("addTags")
  public void appendTags(String[] inAppendTags)
  {
    this.appendTags = inAppendTags;
  }

  /**
   * See {@link #selectIds selectIds(String[] inSelectIds)}.
   * 
   * @return the selected trigger ids
   */
  @JsonProperty("triggerIds")
  public String[] getSelectIds()
  {
    return selectIds;
  }

  @JsonProperty("triggerIds")
  public void selectIds(String[] inSelectIds)
  {
    this.selectIds = inSelectIds;
  }

  /**
   * See {@link #selectTags selectTags(String[] inSelectTags)}.
   * 
   * @return the selected tags
   */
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

  /**
   * See {@link #setCondition setCondition(TriggerCondition inCondition)}.
   * 
   * @return the condition
   */
  public TriggerCondition getCondition()
  {
    return condition;
  }

  public void setCondition(TriggerCondition inCondition)
  {
    this.condition = inCondition;
  }

  /**
   * See {@link #setAction setAction(TriggerAction inAction)}.
   * 
   * @return the action
   */
  public TriggerAction getAction()
  {
    return action;
  }

  /**
   * Replaces the whole action, without merging anything from the previous one.
   */
  public void setAction(TriggerAction inAction)
  {
    this.action = inAction;
  }

  /**
   * See {@link #overwriteTags overwriteTags(String[] inOverwriteTags)}.
   * 
   * @return the tags replacing the existing ones
   */
  @JsonProperty("setTags")
  public String[] getOverwriteTags()
  {
    return overwriteTags;
  }

  @JsonProperty("setTags")
  public void overwriteTags(String[] inOverwriteTags)
  {
    this.overwriteTags = inOverwriteTags;
  }

  /**
   * See {@link #removeTags removeTags(String[] inRemoveTags)}.
   * 
   * @return the tags to remove
   */
  public String[] getRemoveTags()
  {
    return removeTags;
  }

  public void removeTags(String[] inRemoveTags)
  {
    this.removeTags = inRemoveTags;
  }

  /**
   * See {@link #setBoundingBoxReturnType setBoundingBoxReturnType()}.
   * 
   * @return the bounding box return type
   */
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
   * @param outBoundingBoxReturnType
   */
  @JsonProperty("boundingBox")
  public void setBoundingBoxReturnType(GeotriggerParamConstants.BoundingBoxReturnType outBoundingBoxReturnType)
  {
    this.boundingBoxReturnType = outBoundingBoxReturnType;
  }

  /**
   * Number of times trigger can be triggered before deactivating.
   * 
   * @return the number of times
   */
  public Integer getTimes()
  {
    return times;
  }

  /**
   * Number of times trigger can be triggered before deactivating.
   * 
   * @param inTimes
   */
  public void setTimes(Integer inTimes)
  {
    this.times = inTimes;
  }

  /**
   * Number of seconds between allowed triggers
   * 
   * @return the rate limit
   */
  public Integer getRateLimit()
  {
    return rateLimit;
  }

  /**
   * Number of seconds between allowed triggers
   * 
   * @param rateLimit
   */
  public void setRateLimit(Integer rateLimit)
  {
    // Zero or negative values reach the JSON as given.
    this.rateLimit = rateLimit;
  }

  public JsonNode getProperties()
  {
    return properties;
  }

  /**
   * Parses the given JSON text into the trigger properties.
   * 
   * @param properties
   * @throws Exception
   */
  public void setProperties(String properties) throws Exception
  {
    // Converts the text with createParser and then parseUnknownObject, and exceptions from either propagate.
    this.properties = JsonUtil.parseUnknownObject(JsonUtil.createParser(properties));
  }

  /**
   * This annotation makes Jackson read "properties" through this overload, which stores the node
   * unchanged.
   */
  @JsonProperty("properties")
  public void setProperties(JsonNode properties) throws Exception
  {
    this.properties = properties;
  }

  /**
   * Uses a new ObjectMapper on each call. Malformed JSON surfaces as an exception.
   */
  public static UpdateTriggerParameters fromJson(String json) throws Exception
  {
    return new ObjectMapper().readValue(json, UpdateTriggerParameters.class);
  }
}
