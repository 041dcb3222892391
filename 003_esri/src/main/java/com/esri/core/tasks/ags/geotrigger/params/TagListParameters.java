package com.esri.core.tasks.ags.geotrigger.params;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Lists the tags. This command contains the parameters for getting the tags,
 * optionally including the default tags.
 * 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class TagListParameters extends GeotriggerParametersBase {

	@JsonProperty("tags")
	private String[] selectTags;
	/**
	 * This is a boxed Boolean, so null means not specified. The getter reads null as false.
	 */
	private Boolean includeDefaultTags;

	/**
	 * Constructs a tag parameters object for listing tags.
	 * 
	 * @param selectTags
	 *            the tags to be selected
	 * @param includeDefaultTags
	 *            the option which enables the default tags to be included in
	 *            the result set.
	 */
	@JsonCreator
	public TagListParameters(
			@JsonProperty("tags") final String[] selectTags,
			@JsonProperty("includeDefaultTags") final Boolean includeDefaultTags) {
		// Both values go through their setters. A null includeDefaultTags stays null in the field.
		this.selectTags(selectTags);
		this.includeDefaultTags(includeDefaultTags);
	}

	/**
	 * Get the selected tags which are used to filter the list parameters
	 * request.
	 * 
	 * @return the selected tags.
	 */
	@JsonProperty("tags")
	public String[] getSelectTags() {
		return selectTags;
	}

	/**
	 * Set the selected tags.
	 * 
	 * @param tags
	 *            the tags to be selected
	 */
	@JsonProperty("tags")
	public void selectTags(final String[] tags) {
		selectTags = tags;
	}

	/**
	 * Gets whether or not default tags are included in the request.
	 * 
	 * @return whether default tags will be included in the request. If not
	 *         specified no default tags are included.
	 */
	public boolean getIncludeDefaultTags() {
		// Because this returns a primitive, an unset value reads as false. The getter cannot tell
		// unset apart from an explicit false.
		return includeDefaultTags != null && includeDefaultTags;
	}

	/**
	 * Set the default tag option.
	 * 
	 * @param include
	 *            whether the default tags should be included
	 */
	public void includeDefaultTags(final Boolean include) {
		includeDefaultTags = include;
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
	public static TagListParameters fromJson(final String json)
			throws Exception {
		// A new ObjectMapper is built on each call. Both keys are passed through the creator.
		return new ObjectMapper().readValue(json, TagListParameters.class);
	}

}
