package com.esri.core.tasks.ags.geotrigger.params;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Lists the devices from an application using a geotrigger request. Supports an
 * optional geometry, this places the restriction on the returned devices so the
 * devices must be within the bounds specified.
 * 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class DeviceListParameters extends GeotriggerParametersBase {

	/**
	 * The key "deviceIds" differs from the field name. The same key is repeated on the constructor
	 * parameter, getter and setter, and all of them must match.
	 */
	@JsonProperty("deviceIds")
	private String[] selectIds;
	@JsonProperty("tags")
	private String[] selectTags;
	@JsonProperty("boundingBox")
	private GeotriggerParamConstants.BoundingBoxReturnType boundingBoxReturnType;
	/**
	 * Written under "geo". Every setGeometry overload replaces this node completely; they never
	 * merge.
	 */
	@JsonProperty("geo")
	private JsonNode geometry;

	/**
	 * Constructs a list device parameter object which lists the devices from an
	 * application. Either the ids or the tags must be populated. A geometry can
	 * be optionally attached.
	 * 
	 * @param ids
	 *            the device ids to be returned.
	 * @param tags
	 *            the tags for each devices.
	 */
	@JsonCreator
	public DeviceListParameters(
			@JsonProperty("deviceIds") final String[] ids,
			@JsonProperty("tags") final String[] tags) {
		selectIds(ids);
		selectTags(tags);
	}

	/**
	 * Gets the device ids of the devices which should be included in the query.
	 * 
	 * @return The device ids as a string array.
	 */
	@JsonProperty("deviceIds")
	public String[] getSelectIds() {
		return selectIds;
	}

	/**
	 * Set the device ids to be included in the list query
	 * 
	 * @param deviceIds
	 *            the array of device ids to be selected.
	 */
	@JsonProperty("deviceIds")
	public void selectIds(final String[] deviceIds) {
		selectIds = deviceIds;
	}

	/**
	 * Select the device using tags to be included in the devices response.
	 * 
	 * @return the device tags to be included in the response.
	 */
	@JsonProperty("tags")
	public String[] getSelectTags() {
		return selectTags;
	}

	/**
	 * Select the devices by tag which should be included in the geotrigger list
	 * command.
	 * 
	 * @param tags
	 *            the tags to be included in the results
	 */
	@JsonProperty("tags")
	public void selectTags(final String[] tags) {
		selectTags = tags;
	}

	/**
	 * Returns geographical geometry containing the included devices.
	 * 
	 * @return the selected geometry which should be included in the device
	 *         filter.
	 */
	@JsonProperty("geo")
	public JsonNode getGeometry() {
		return geometry;
	}

	/**
	 * Set the geometry of the device filter from a JSON encoded string.
	 * 
	 * @param geometry
	 *            the geometry as a JSON encoded string
	 * @throws Exception
	 *             a JSON parsing exception
	 */
	public void setGeometry(final String geometry) throws Exception {
		// A String matches the base parseGeometry(Object), so the result has the shape {"arcjson":
		// ...}.
		this.geometry = parseGeometry(geometry);
	}

	/**
	 * Set the geometry of the device filter from a JsonNode object.
	 * 
	 * @param geometry
	 *            the geometry as a JsonNode object
	 * @throws Exception
	 *             a JSON parsing exception
	 */
	@JsonProperty("geo")
	public void setGeometry(final JsonNode geometry) throws Exception {
		this.geometry = geometry;
	}
	
	/**
	 * Set the geographical geometry of the device filter. Only devices within
	 * the geometry are listed.
	 * 
	 * @param geom
	 *            the envelope geometry
	 * @throws Exception
	 * 		if the JSON mapping exception is thrown
	 */
	public void setGeometry(final Envelope geom) throws Exception {
		// This takes the base geometry path, which calls GeometryEngine.geometryToJson with a null
		// spatial reference and wraps the result under "arcjson".
		geometry = parseGeometry(geom);
	}
	
	/**
	 * Set the geographical geometry of the device filter. Only devices within
	 * the geometry are listed.
	 * 
	 * @param geom
	 *            the polygon geometry
	 * @throws Exception
	 * 		if the JSON mapping exception is thrown
	 */
	public void setGeometry(final Polygon geom) throws Exception {
		geometry = parseGeometry(geom);
	}

	/**
	 * Set the geographical geometry of the device filter. Only devices within
	 * the distance of the point are listed.
	 * 
	 * @param latitude
	 *            the latitude point in space
	 * @param longitude
	 *            the longitude point in space
	 * @param distance
	 *            distance measure in relation to the point
	 * @throws Exception
	 * 		If a JSON mapping exception is thrown
	 */
	public void setGeometry(final double latitude, final double longitude, final float distance) throws Exception {
		// Point takes x before y, so longitude goes first. For example, latitude 34.05 and
		// longitude -118.24 give new Point(-118.24, 34.05). Swapping the two would move the point
		// to a different place.
		setGeometry(new Point(longitude, latitude), distance);
	}
	
	/**
	 * Set the geographical geometry of the device filter. Only devices within
	 * the distance of the point are listed.
	 * 
	 * @param geom
	 *            the point geometry
	 * @param distance
	 *            distance measure in relation to the point
	 * @throws Exception
	 * 		If a JSON mapping exception is thrown
	 */
	public void setGeometry(final Point geom, final float distance) throws Exception {
		// parseGeometry reads Y as latitude and X as longitude. Unlike the other overloads, the
		// result is not wrapped under "arcjson".
		geometry = parseGeometry(geom, distance);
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
	 * Generates an object based from a JSON string object
	 * representing loaded object properties.
	 * 
	 * @param json a string of JSON used to inflate the object
	 * @return a parameters object of this type
	 * @throws Exception
	 *             if the string cannot be mapped to an object
	 */
	public static DeviceListParameters fromJson(final String json) throws Exception {
		return new ObjectMapper().readValue(json, DeviceListParameters.class);
	}

}
