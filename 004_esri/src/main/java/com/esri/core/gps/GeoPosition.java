package com.esri.core.gps;

import java.text.DateFormat;
import java.util.Date;

/**
 * Represents the location and time of a position sent from a Location Provider.
 */
public class GeoPosition {

	/**
	 * GpsGeoCoordinate object that represents a position or location.
	 */
	private GpsGeoCoordinate location;

	/**
	 * Date object that represents time or timestamp of the position.
	 */
	private Date time;

	private static String lineSeparator = System.getProperty("line.separator");
	/**
	 * timeFormat is static, so setTimeFormat changes the toString output of every GeoPosition at
	 * once.
	 */
	private static DateFormat timeFormat = DateFormat.getInstance();

	public GeoPosition(GpsGeoCoordinate location, Date time) {
		this.location = location;
		this.time = time;
	}

	public static DateFormat getTimeFormat() {
		return timeFormat;
	}
	
	public static void setTimeFormat(DateFormat format) {
		timeFormat = format;
	}

	public GpsGeoCoordinate getLocation() {
		return location;
	}

	public void setLocation(GpsGeoCoordinate location) {
		this.location = location;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Date getTime() {
		return time;
	}

	@Override
	public String toString() {
		StringBuilder positionValues = new StringBuilder();

		// A null location or time is left out. With both null the result is an empty string.
		if (location != null)
			positionValues.append(location.toString()).append(lineSeparator);
		if (time != null)
			positionValues.append("Time: " + timeFormat.format(time));
		return positionValues.toString();
	}
}
