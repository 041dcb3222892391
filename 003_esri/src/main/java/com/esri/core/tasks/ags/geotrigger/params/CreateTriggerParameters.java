package com.esri.core.tasks.ags.geotrigger.params;

import com.esri.core.internal.util.JsonUtil;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Contains the parameters for the create_trigger geotrigger command. A trigger
 * is where a condition is defined and if it is met then an action is taken.
 * 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class CreateTriggerParameters extends GeotriggerParametersBase {

	private TriggerCondition condition;
	private TriggerAction action;
	private String triggerId;
	/**
	 * The JSON key for the tags is "setTags", not "tags". The field, getter and setter all carry
	 * this key, so writing and reading the JSON use the same name.
	 */
	@JsonProperty("setTags")
	private String[] tags;
	private JsonNode properties;
	/**
	 * Written under the key "boundingBox". The enum writes its lowercase name, so ARCJSON becomes
	 * "arcjson". When this is null the key is left out, and no bounding box is asked for.
	 */
	@JsonProperty("boundingBox")
	private GeotriggerParamConstants.BoundingBoxReturnType boundingBoxReturnType;
	/**
	 * These are boxed Integers, so an unset value stays null and NON_NULL inclusion drops the key
	 * from the request.
	 */
	private Integer times;
	private Integer rateLimit;

	/**
	 * Constructs a create trigger parameter with a required condition and
	 * action
	 * 
	 * @param condition
	 *            the condition of the trigger
	 * @param action
	 *            the action on the trigger
	 */
	@JsonCreator
	public CreateTriggerParameters(
			@JsonProperty("condition") final TriggerCondition condition,
			@JsonProperty("action") final TriggerAction action) {
		// Neither argument is checked for null. A null condition or action is left out of the
		// written JSON rather than rejected.
		this.condition = condition;
		this.action = action;
	}

	/**
	 * Get the tags attached to the trigger.
	 * 
	 * @return the strings of the included tag names.
	 */
	@JsonProperty("setTags")
	public String[] getTags() {
		return tags;
	}

	/**
	 * Set the tags to be attached to the trigger. A tag is a simple string.
	 * 
	 * @param tags
	 *            the string tags to be set on the trigger.
	 */
	@JsonProperty("setTags")
	public void setTags(final String[] tags) {
		this.tags = tags;
	}

	/**
	 * Get the condition to be assigned to the trigger.
	 * 
	 * @return the condition of the trigger request
	 */
	public TriggerCondition getCondition() {
		return condition;
	}

	/**
	 * Set the condition for the trigger.
	 * 
	 * @param condition
	 *            the condition of the new trigger
	 */
	public void setCondition(final TriggerCondition condition) {
		this.condition = condition;
	}

	/**
	 * Get the action to be taken upon the trigger condition.
	 * 
	 * @return the action to be taken when an trigger condition is met
	 */
	public TriggerAction getAction() {
		return action;
	}

	/**
	 * Set the action to be taken when a trigger condition is met.
	 * 
	 * @param action
	 *            the action of the trigger.
	 */
	public void setAction(final TriggerAction action) {
		this.action = action;
	}

	/**
	 * Get the trigger id of the trigger to be saved.
	 * 
	 * @return a string trigger id descriptor
	 */
	public String getTriggerId() {
		return triggerId;
	}

	/**
	 * Set the trigger id of the trigger to be saved.
	 * 
	 * @param triggerId
	 *            the string trigger id descriptor
	 */
	public void setTriggerId(final String triggerId) {
		this.triggerId = triggerId;
	}

	/**
	 * Get the properties of the trigger create request.
	 * 
	 * @return the JsonNode object
	 */
	public JsonNode getProperties() {
		return properties;
	}

	/**
	 * Set the properties of the trigger.
	 * 
	 * @param properties
	 *            the properties of the trigger creation request
	 * @throws Exception
	 *             if the properties cannot be converted to a JsonNode object
	 */
	public void setProperties(final String properties) throws Exception {
		// The string goes through createParser and then parseUnknownObject before it is stored. If either call throws, the
		// field keeps its previous value, because the assignment happens only after both calls
		// return.
		this.properties = JsonUtil.parseUnknownObject(JsonUtil.createParser(properties));
	}

	/**
	 * Set the properties of the trigger.
	 * 
	 * @param properties
	 *            the properties of the trigger creation request
	 */
	@JsonProperty("properties")
	public void setProperties(final JsonNode properties) {
		this.properties = properties;
	}
	
	/**
	 * Get the format of the absolute bounding box included in the returned JSON.
	 * Allowed values: {@link GeotriggerParamConstants.BoundingBoxReturnType#ARCJSON BoundingBoxReturnType.ARCJSON} or {@link GeotriggerParamConstants.BoundingBoxReturnType#GEOJSON BoundingBoxReturnType.GEOJSON}
	 * If not specified, no absolute bounding box is returned.
	 * 
	 * @return the format type of the bounding box to be returned
	 */
	@JsonProperty("boundingBox")
	public GeotriggerParamConstants.BoundingBoxReturnType getBoundingBoxReturnType() {
		return boundingBoxReturnType;
	}

	/**
	 * Set whether returning JSON contains an absolute bounding box.
	 * Allowed values: {@link GeotriggerParamConstants.BoundingBoxReturnType#ARCJSON BoundingBoxReturnType.ARCJSON} or {@link GeotriggerParamConstants.BoundingBoxReturnType#GEOJSON BoundingBoxReturnType.GEOJSON}
	 * The returned result JSON will also include the bounding box in the format specified by this parameter
	 * If not specified, no absolute bounding box is returned.
	 * 
	 * @param returnType This property can be returned in the format of either arcjson or geojson
	 */
	@JsonProperty("boundingBox")
	public void setBoundingBoxReturnType(GeotriggerParamConstants.BoundingBoxReturnType returnType) {
		this.boundingBoxReturnType = returnType;
	}
	
	/**
	 * Get the number of firings for the trigger
	 * 
	 * @return The number of trigger firings.
	 */
	public Integer getTimes() {
		return times;
	}

	/**
	 * Set the number of firings in the trigger.
	 * 
	 * @param times
	 *            the number of trigger firings before removal
	 */
	public void setTimes(final Integer times) {
		this.times = times;
	}

	/**
	 * Get the rate limit of the trigger.
	 * 
	 * @return the rate limit of the trigger
	 */
	public Integer getRateLimit() {
		return rateLimit;
	}

	/**
	 * Set the Rate limit of the trigger.
	 * The amount of trigger firings within a given amount of time.
	 * 
	 * @param rateLimit
	 *            the trigger firing limit
	 */
	public void setRateLimit(final Integer rateLimit) {
		this.rateLimit = rateLimit;
	}

	/**
	 * Generates an object based from a JSON string object
	 * representing loaded object properties.
	 * 
	 * @param json a string of JSON used to inflate the object
	 * @return a parameters object of this type
	 * @throws Exception
	 *             if the string cannot be mapped to an object
	 */
	public static CreateTriggerParameters fromJson(final String json)
			throws Exception {
		// A new ObjectMapper is built on every call. "condition" and "action" go through the
		// @JsonCreator constructor, and the other keys go through the annotated fields and
		// setters.
		return new ObjectMapper().readValue(json, CreateTriggerParameters.class);
	}

}
