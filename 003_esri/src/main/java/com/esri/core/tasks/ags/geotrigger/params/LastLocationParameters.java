package com.esri.core.tasks.ags.geotrigger.params;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * This command retrieves the last location of a device. By specifying tags one
 * can query the last locations for multiple devices.
 * 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class LastLocationParameters extends GeotriggerParametersBase {

	/**
	 * Written under "tags". A null array is left out of the JSON.
	 */
	@JsonProperty("tags")
	private String[] selectTags;

	/**
	 * Constructs a parameters object for the last location query.
	 * 
	 * @param tags
	 *            the tags of the devices whose last location is queried
	 */
	@JsonCreator
	public LastLocationParameters(
			@JsonProperty("tags") final String[] tags) {
		// The caller's array is stored by reference, not copied.
		selectTags(tags);
	}

	/**
	 * Get the tags of the devices that have been included in the selection for
	 * querying the last location.
	 * 
	 * @return The selected list of tags
	 */
	@JsonProperty("tags")
	public String[] getSelectTags() {
		return selectTags;
	}

	/**
	 * Set the devices which should be included in query by their tags.
	 * 
	 * @param tags
	 *            the tags to use for selecting devices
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
	public static LastLocationParameters fromJson(final String json)
			throws Exception {
		// "tags" is passed to the creator. If the key is missing, the constructor receives null.
		return new ObjectMapper().readValue(json, LastLocationParameters.class);
	}

}
