package com.esri.core.tasks.ags.geotrigger.params;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Contains the parameters for the run trigger command. This executes the
 * actions of the selected triggers without a location update.
 * 
 */
public class RunTriggerParameters extends GeotriggerParametersBase {

	/**
	 * The JSON keys "triggerIds" and "tags" differ from the field names. Keep the same key on the
	 * field, constructor parameter, getter and setter.
	 */
	@JsonProperty("triggerIds")
	private String[] selectIds;
	@JsonProperty("tags")
	private String[] selectTags;

	/**
	 * Constructs a new run trigger parameters object. This is used to run the
	 * actions of a trigger without actually having to send a location
	 * information from the user. It runs a trigger against the specified ids or
	 * tags.
	 * 
	 * @param ids
	 *            the trigger ids to be selected to the run trigger
	 * @param tags
	 *            the tags on the trigger, not the tags associated with the
	 *            device
	 */
	@JsonCreator
	public RunTriggerParameters(
			@JsonProperty("triggerIds") final String[] ids,
			@JsonProperty("tags") final String[] tags) {
		// These tags select triggers, not devices. Both arrays are kept by reference and may be
		// null.
		selectIds(ids);
		selectTags(tags);
	}

	/**
	 * Get the trigger ids to be selected for the trigger.
	 * 
	 * @return the trigger ids that were selected as runnable
	 */
	@JsonProperty("triggerIds")
	public String[] getSelectIds() {
		return selectIds;
	}

	/**
	 * Set the trigger ids that are to be run.
	 * 
	 * @param triggerIds
	 *            the trigger ids to be executed.
	 */
	@JsonProperty("triggerIds")
	public void selectIds(final String[] triggerIds) {
		selectIds = triggerIds;
	}

	/**
	 * Get the tags associated with the items selected for running.
	 * 
	 * @return the tags assigned to the trigger.
	 */
	@JsonProperty("tags")
	public String[] getSelectTags() {
		return selectTags;
	}

	/**
	 * Set the tags for the trigger which is being run.
	 * 
	 * @param tags
	 *            the tag which is being assigned to the trigger
	 */
	@JsonProperty("tags")
	public void selectTags(final String[] tags) {
		selectTags = tags;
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
	public static RunTriggerParameters fromJson(final String json)
			throws Exception {
		// Both keys are passed through the creator. A missing key arrives as null.
		return new ObjectMapper().readValue(json, RunTriggerParameters.class);
	}

}
