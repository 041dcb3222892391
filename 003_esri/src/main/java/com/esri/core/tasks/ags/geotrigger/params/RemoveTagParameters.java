package com.esri.core.tasks.ags.geotrigger.params;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Remove tags from the devices which have them assigned. By specifying all
 * the tags you intend to remove you can remove multiple tags in one call.
 * 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class RemoveTagParameters extends GeotriggerParametersBase {

	/**
	 * The field is named tags, but the accessors are getSelectTags and selectTags. The "tags" key
	 * on all three is what ties them together.
	 */
	@JsonProperty("tags")
	private String[] tags;

	/**
	 * Constructs a parameters object for removing tags from devices.
	 * 
	 * @param selectTags
	 *            the tags to be removed
	 */
	@JsonCreator
	public RemoveTagParameters(
			@JsonProperty("tags") final String[] selectTags) {
		// The array is stored by reference. A null array is accepted and omitted from the JSON.
		selectTags(selectTags);
	}

	/**
	 * Gets the tags selected for removal.
	 * 
	 * @return The tags selected for removal.
	 */
	@JsonProperty("tags")
	public String[] getSelectTags() {
		return tags;
	}

	/**
	 * Set the tags which are to be removed.
	 * 
	 * @param selectTags
	 *            the tags to be removed
	 */
	@JsonProperty("tags")
	public void selectTags(final String[] selectTags) {
		tags = selectTags;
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
	public static RemoveTagParameters fromJson(final String json)
			throws Exception {
		// A new ObjectMapper is built on each call. "tags" is passed through the creator.
		return new ObjectMapper().readValue(json, RemoveTagParameters.class);
	}

}
