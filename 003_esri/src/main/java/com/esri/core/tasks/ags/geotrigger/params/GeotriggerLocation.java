package com.esri.core.tasks.ags.geotrigger.params;

import com.esri.core.internal.util.DateUtil;
import com.esri.core.internal.util.JsonUtil;

import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Contains all the parameters of a location request to a server. The
 * latitude, longitude and the timestamp are set on construction.
 * 
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class GeotriggerLocation extends GeotriggerParametersBase {

	/**
	 * Every value is boxed, so any unset reading stays null and NON_NULL inclusion omits it from
	 * the request.
	 */
	private Double latitude;
	private Double longitude;
	private Float accuracy;
	private Double altitude;
	private Float verticalAccuracy;
	private Float speed;
	private Float bearing;
	/**
	 * Written as the lowercase enum name, for example ADAPTIVE becomes "adaptive".
	 */
	private GeotriggerParamConstants.TrackingProfile trackingProfile;
	/**
	 * The battery level is a percentage, per the accessors. batteryState is an integer code for
	 * the charging state.
	 */
	private Integer battery;
	private Integer batteryState;
	/**
	 * The timestamp is always held as a string. The Long and Date forms are converted through DateUtil.toTimestamp,
	 * and the String form is kept verbatim.
	 */
	private String timestamp;
	private String planet;
	private JsonNode properties;

	/**
	 * Constructs a new GeotriggerLocation object. This contains a snapshot of
	 * where the device, at a given point in time, was located. The timestamp
	 * is given as a long.
	 * 
	 */
	public GeotriggerLocation(final Double latitude, final Double longitude, final Long timestamp) {
		this.latitude = latitude;
		this.longitude = longitude;
		// Calling the constructor with a literal null timestamp does not compile, because the
		// Long, Date and String constructors all match it. Cast the null to pick one.
		this.timestamp = DateUtil.toTimestamp(timestamp);
	}

	/**
	 * Constructs a new GeotriggerLocation object. This contains a snapshot of
	 * where the device, at a given point in time, was located. The timestamp
	 * is given as a date.
	 * 
	 */
	public GeotriggerLocation(final Double latitude, final Double longitude, final Date timestamp) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.timestamp = DateUtil.toTimestamp(timestamp);
	}
	
	/**
	 * Constructs a new GeotriggerLocation object. This contains a snapshot of
	 * where the device, at a given point in time, was located. The timestamp
	 * is given as a date string.
	 * 
	 */
	@JsonCreator
	public GeotriggerLocation(
			@JsonProperty("latitude") final Double latitude,
			@JsonProperty("longitude") final Double longitude,
			@JsonProperty("timestamp") final String timestamp) {
		this.latitude = latitude;
		this.longitude = longitude;
		// The string is stored without parsing or validation.
		this.timestamp = timestamp;
	}

	/**
	 * Get the latitude of the location.
	 * 
	 * @return the latitude of the location, WGS 84
	 */
	public Double getLatitude() {
		return latitude;
	}

	/**
	 * Set the latitude of the location. The value must be in latitude, WGS 84.
	 * 
	 * @param latitude
	 *            the latitude of the location. Must be in WGS 84
	 */
	public void setLatitude(final Double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Get the longitude of the location.
	 * 
	 * @return the longitude of the location, WGS 84
	 */
	public Double getLongitude() {
		return longitude;
	}

	/**
	 * Set the location's longitude. The value must be in longitude, WGS 84.
	 * 
	 * @param longitude
	 *            the longitude of the location. Must be in WGS 84 degrees
	 */
	public void setLongitude(final Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Get the accuracy of the location.
	 * 
	 * @return the location accuracy in meters
	 */
	public Float getAccuracy() {
		return accuracy;
	}

	/**
	 * Set the location accuracy, how close it is related to where you really
	 * are.
	 * 
	 * @param accuracy
	 *            the location accuracy in meters
	 */
	public void setAccuracy(final Float accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * Get the altitude of the location.
	 * 
	 * @return the altitude of the location in meters
	 */
	public Double getAltitude() {
		return altitude;
	}

	/**
	 * Set the altitude of the location.
	 * 
	 * @param altitude
	 *            set the altitude of the location in meters
	 */
	public void setAltitude(final Double altitude) {
		this.altitude = altitude;
	}

	/**
	 * Get the vertical accuracy of any location information.
	 * 
	 * @return the error range of any vertical information in meters
	 */
	public Float getVerticalAccuracy() {
		return verticalAccuracy;
	}

	/**
	 * Set the vertical accuracy of a location.
	 * 
	 * @param verticalAccuracy
	 *            The error range of the vertical point accuracy
	 */
	public void setVerticalAccuracy(final Float verticalAccuracy) {
		this.verticalAccuracy = verticalAccuracy;
	}

	/**
	 * Get the speed at which the user is travelling at the given location.
	 * 
	 * @return meters per second (m/s) travel speed
	 */
	public Float getSpeed() {
		return speed;
	}
	
	/**
	 * Set the speed at which the user is travelling at the given location.
	 * 
	 * @param speed meters per second travel speed
	 */
	public void setSpeed(final Float speed) {
		this.speed = speed;
	}
	
	/**
	 * Get the bearing of the user at the given location
	 * 
	 * @return The directional bearing in relation to true north
	 */
	public Float getBearing() {
		return bearing;
	}
	
	/**
	 * Set the directional bearing of the user in relation to true north
	 * 
	 * @param bearing the compass of the users movement through space
	 */
	public void setBearing(final Float bearing) {
		this.bearing = bearing;
	}
	
	/**
	 * Get the tracking type in which a user is currently subscribed to within an application
	 * 
	 * @return the tracking profile type used to get a users location
	 */
	public GeotriggerParamConstants.TrackingProfile getTrackingProfile() {
		return trackingProfile;
	}

	/**
	 * Set tracking profile type for the user
	 * 
	 * @param trackingProfile the location tracking type
	 */
	public void setTrackingProfile(final GeotriggerParamConstants.TrackingProfile trackingProfile) {
		this.trackingProfile = trackingProfile;
	}
	
	/**
	 * Get the remaining battery level of the user's device.
	 * The percentage of charge remaining in the battery.
	 * 
	 * @return the battery charge on the user's device in percent
	 */
	public Integer getBattery() {
		return battery;
	}

	/**
	 * Set the battery level
	 * 
	 * @param battery the battery charge on the user's device in percent full
	 */
	public void setBattery(final Integer battery) {
		this.battery = battery;
	}
	
	/**
	 * Get the charge state of the user's device.
	 * Provides info on battery charging status
	 * 
	 * @return the state of the battery in terms of charging
	 */
	public Integer getBatteryState() {
		return batteryState;
	}
	/**
	 * Set the state of the battery by mode type: charging, discharging.., etc
	 * 
	 * @param batteryState the state of the battery in terms of charging
	 */
	public void setBatteryState(final Integer batteryState) {
		this.batteryState = batteryState;
	}
	
	/**
	 * Get the time of the location point.
	 * 
	 * @return a date string correlating to when the location was retrieved.
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * Set the timestamp in which this location was retrieved.
	 * 
	 * @param timestamp
	 *            the timestamp of the location in date string format
	 */
	@JsonProperty("timestamp")
	public void setTimestamp(final String timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Set the time of the location as a long value.
	 * 
	 * @param timestamp
	 *            the timestamp of the location as a long value
	 */
	public void setTimestamp(final long timestamp) {
		// The primitive is boxed first, so this follows the same DateUtil.toTimestamp path as the Long constructor.
		this.timestamp = DateUtil.toTimestamp(Long.valueOf(timestamp));
	}
	
	/**
	 * Set the time of the location as a date object.
	 * 
	 * @param timestamp
	 *            the timestamp of the location as a date object
	 */
	public void setTimestamp(final Date timestamp) {
		this.timestamp = DateUtil.toTimestamp(timestamp);
	}

	/**
	 * Get the planet which the user is using.
	 * 
	 * @return the planet id the user is using
	 */
	public String getPlanet() {
		return planet;
	}
	
	/**
	 * Set the planet which the device is tracking.
	 * 
	 * @param planet the id of the planet in which you are located
	 */
	public void setPlanet(final String planet) {
		this.planet = planet;
	}
	
	/**
	 * Get the properties of the given location.
	 * 
	 * @return the JsonNode object with the location's properties
	 */
	public JsonNode getProperties() {
		return properties;
	}

	/**
	 * Set the properties for the loaded geotrigger location.
	 * 
	 * @param properties the JsonNode properties of a location request
	 */
	@JsonProperty("properties")
	public void setProperties(final JsonNode properties) {
		this.properties = properties;
	}

	/**
	 * Set the properties for the loaded geotrigger location from a JSON string.
	 * 
	 * @param properties the JSON string properties
	 * @throws Exception if the JSON cannot be parsed from the string data
	 */
	public void setProperties(final String properties) throws Exception {
		// If parsing throws, the earlier properties are kept, because the assignment runs only
		// after both calls return.
		this.properties = JsonUtil.parseUnknownObject(JsonUtil.createParser(properties));
	}
}
