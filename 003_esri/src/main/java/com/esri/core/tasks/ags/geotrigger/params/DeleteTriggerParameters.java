package com.esri.core.tasks.ags.geotrigger.params;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Contains the parameters for the delete_trigger geotrigger command. This
 * removes all the triggers that match the ids and/or the tags specified.
 * 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class DeleteTriggerParameters extends GeotriggerParametersBase {

	/**
	 * The JSON keys "triggerIds" and "tags" differ from the field names. Keep the same key on the
	 * field, constructor parameter, getter and setter.
	 */
	@JsonProperty("triggerIds")
	private String[] selectIds;
	@JsonProperty("tags")
	private String[] selectTags;

	/**
	 * Constructs a delete trigger parameter object which will delete triggers
	 * from an application. Either a trigger id or a tag for the trigger must be
	 * supplied.
	 * 
	 * @param ids
	 *            the array of ids to be selected for deletion
	 * @param tags
	 *            the tags associated tags of the trigger
	 */
	@JsonCreator
	public DeleteTriggerParameters(
			@JsonProperty("triggerIds") final String[] ids,
			@JsonProperty("tags") final String[] tags) {
		// Both arrays may be null, and a null array is left out of the JSON. The caller's arrays
		// are kept by reference, so later changes to them show up in the written JSON.
		selectIds(ids);
		selectTags(tags);
	}

	/**
	 * Get the trigger ids to be selected for the delete.
	 * 
	 * @return the trigger ids to be selected for deletion
	 */
	@JsonProperty("triggerIds")
	public String[] getSelectIds() {
		return selectIds;
	}

	/**
	 * Set the trigger ids to be selected for the delete.
	 * 
	 * @param triggerIds
	 *            the trigger ids to be selected for deletion
	 */
	@JsonProperty("triggerIds")
	public void selectIds(final String[] triggerIds) {
		selectIds = triggerIds;
	}

	/**
	 * Get the tags to be selected a part of the trigger deletion.
	 * 
	 * @return The tags associated with the triggers which are to be deleted
	 */
	@JsonProperty("tags")
	public String[] getSelectTags() {
		return selectTags;
	}

	/**
	 * Set the tags which are to be selected a part of the trigger deletion.
	 * 
	 * @param tags
	 *            the tags associated with the triggers which are to be deleted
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
	public static DeleteTriggerParameters fromJson(final String json) throws Exception {
		return new ObjectMapper().readValue(json, DeleteTriggerParameters.class);
	}

}
