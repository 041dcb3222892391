package com.esri.core.gps;

/**
 * A location on the earth: latitude and longitude in degrees, altitude, course in degrees from
 * north and speed. Unset values are NaN.
 */
public class GeoCoordinate {

	private double latitude = Double.NaN;
	private double longitude = Double.NaN;
	private double altitude = Double.NaN;
	private double course = Double.NaN;
	private double speed = Double.NaN;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getCourse() {
		return course;
	}

	public void setCourse(double course) {
		this.course = course;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}
}
