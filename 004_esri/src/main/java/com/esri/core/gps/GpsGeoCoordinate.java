package com.esri.core.gps;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;

/**
 * GpsGeoCoordinate derived class for GPS related information.
 */
public class GpsGeoCoordinate extends GeoCoordinate {

	/**
	 * Position change type to identify what has been updated since last cycle
	 * update like position, speed, altitude, satellites, quality, etc.
	 */
	private int positionChangeType;

	/**
	 * Fix Status like GPS fix, Differential GPS fix, Precise positioning
	 * service fix, real time kinematic, etc.
	 */
	private FixStatus fixStatus;

	/**
	 * Fix satellite count represents the count of the satellites used when
	 * computing the fix
	 */
	private int fixSatelliteCount;

	/**
	 * Satellite used for fix. It is represented as List of Integer values.
	 */
	private List<Integer> satellitesUsedInFix;

	/**
	 * Course relative to magnetic north
	 */
	private double courseMagnetic;

	/**
	 * The relationship between WGS84 ellipsoid and geoid's mean sea level.
	 */
	private double geoidHeight;

	/**
	 * The Dilution of precision
	 */
	private double positionDilutionOfPrecision;

	/**
	 * The Horizontal dilutionOf Precision
	 */
	private double horizontalDilutionOfPrecision;

	/**
	 * The Vertical Dilution of Precision
	 */
	private double verticalDilutionOfPrecision;

	/**
	 * Platform line separator, read once when the class loads.
	 */
	private static String lineSeparator = System.getProperty("line.separator");

	/**
	 * A semicolon separates list items where the default locale writes decimals with a comma.
	 * Otherwise "52,5,13,4" could not be split back into two values.
	 */
	private static final String listSeparator = new DecimalFormatSymbols()
			.getDecimalSeparator() == ',' ? ";" : ",";

	/*
	 * Override method for returning the values containing the GPS information
	 * as a String
	 */
	@Override
	public String toString() {
		StringBuilder gpsValues = new StringBuilder();

		// The bit flags are rendered as names. For example, 33 prints "POSITION,FIX_STATUS" in a
		// locale whose decimal separator is not a comma.
		gpsValues.append("Position change Types: ")
				.append(PositionChangeType.toString(this
						.getPositionChangeType())).append(lineSeparator);
		// NumberFormat.getInstance() follows the default locale and keeps at most three fraction
		// digits, so a latitude of 34.0567891 prints as 34.057.
		gpsValues
				.append("LatLong: ")
				.append(NumberFormat.getInstance().format(this.getLatitude()))
				.append(listSeparator)
				.append(NumberFormat.getInstance().format(this.getLongitude()))
				.append(lineSeparator);
		gpsValues
				.append("Altitude: ")
				.append(NumberFormat.getInstance().format(this.getAltitude()))
				.append(lineSeparator);
		gpsValues
				.append("Geoid Height: ")
				.append(NumberFormat.getInstance().format(this.getGeoidHeight()))
				.append(lineSeparator);
		gpsValues
				.append("Course: ")
				.append(NumberFormat.getInstance().format(this.getCourse()))
				.append(lineSeparator);
		gpsValues
				.append("Course Magnetic: ")
				.append(NumberFormat.getInstance().format(
						this.getCourseMagnetic())).append(lineSeparator);
		gpsValues
				.append("Speed: ")
				.append(NumberFormat.getInstance().format(this.getSpeed()))
				.append(lineSeparator);
		gpsValues
				.append("Position DOP: ")
				.append(NumberFormat.getInstance().format(
						this.getPositionDilutionOfPrecision()))
				.append(lineSeparator);
		gpsValues
				.append("Horizontal DOP: ")
				.append(NumberFormat.getInstance().format(
						this.getHorizontalDilutionOfPrecision()))
				.append(lineSeparator);
		gpsValues
				.append("Vertical DOP: ")
				.append(NumberFormat.getInstance().format(
						this.getVerticalDilutionOfPrecision()))
				.append(lineSeparator);

		// A blank line separates the measurements from the fix details.
		gpsValues.append(lineSeparator);
		// An unset fixStatus prints as "null".
		gpsValues.append("FixStatus: ").append(this.getFixStatus()).append(
				lineSeparator);
		gpsValues.append("FixSatelliteCount: ")
				.append(this.getFixSatelliteCount()).append(lineSeparator);
		// A null list leaves the line out, while an empty list prints the label alone. Every ID,
		// the last included, is followed by the separator, so [5, 12] prints "5,12,".
		if (this.getSatellitesUsedInFix() != null) {
			gpsValues.append("Satellites in Fix: ");
			for (Integer s : this.getSatellitesUsedInFix()) {
				gpsValues.append(s + listSeparator);
			}
			gpsValues.append(lineSeparator);
		}

		return gpsValues.toString();
	}

	/**
	 * @return the positionChangeType
	 */
	public int getPositionChangeType() {
		return positionChangeType;
	}

	/**
	 * @param positionChangeType
	 *            the positionChangeType to set
	 */
	public void setPositionChangeType(int positionChangeType) {
		// Holds PositionChangeType codes combined as bits. For example, 5 means POSITION and
		// COURSE_OR_SPEED.
		this.positionChangeType = positionChangeType;
	}

	/**
	 * @return the fixStatus
	 */
	public FixStatus getFixStatus() {
		return fixStatus;
	}

	/**
	 * @param fixStatus
	 *            the fixStatus to set
	 */
	public void setFixStatus(FixStatus fixStatus) {
		this.fixStatus = fixStatus;
	}

	/**
	 * @return the fixSatelliteCount
	 */
	public int getFixSatelliteCount() {
		return fixSatelliteCount;
	}

	/**
	 * @param fixSatelliteCount
	 *            the fixSatelliteCount to set
	 */
	public void setFixSatelliteCount(int fixSatelliteCount) {
		// Nothing keeps this count equal to the size of satellitesUsedInFix.
		this.fixSatelliteCount = fixSatelliteCount;
	}

	/**
	 * @return the satellitesUsedInFix
	 */
	public List<Integer> getSatellitesUsedInFix() {
		return satellitesUsedInFix;
	}

	/**
	 * @param satellitesUsedInFix
	 *            the satellitesUsedInFix to set
	 */
	public void setSatellitesUsedInFix(List<Integer> satellitesUsedInFix) {
		// The caller's list reference is stored, so later changes to that list show up here.
		this.satellitesUsedInFix = satellitesUsedInFix;
	}

	/**
	 * @return the courseMagnetic
	 */
	public double getCourseMagnetic() {
		return courseMagnetic;
	}

	/**
	 * @param courseMagnetic
	 *            the courseMagnetic to set
	 */
	public void setCourseMagnetic(double courseMagnetic) {
		this.courseMagnetic = courseMagnetic;
	}

	/**
	 * @return the geoidHeight
	 */
	public double getGeoidHeight() {
		return geoidHeight;
	}

	/**
	 * @param geoidHeight
	 *            the geoidHeight to set
	 */
	public void setGeoidHeight(double geoidHeight) {
		this.geoidHeight = geoidHeight;
	}

	/**
	 * @return the positionDilutionOfPrecision
	 */
	public double getPositionDilutionOfPrecision() {
		return positionDilutionOfPrecision;
	}

	/**
	 * @param positionDilutionOfPrecision
	 *            the positionDilutionOfPrecision to set
	 */
	public void setPositionDilutionOfPrecision(
			double positionDilutionOfPrecision) {
		this.positionDilutionOfPrecision = positionDilutionOfPrecision;
	}

	/**
	 * @return the horizontalDilutionOfPrecision
	 */
	public double getHorizontalDilutionOfPrecision() {
		return horizontalDilutionOfPrecision;
	}

	/**
	 * @param horizontalDilutionOfPrecision
	 *            the horizontalDilutionOfPrecision to set
	 */
	public void setHorizontalDilutionOfPrecision(
			double horizontalDilutionOfPrecision) {
		this.horizontalDilutionOfPrecision = horizontalDilutionOfPrecision;
	}

	/**
	 * @return the verticalDilutionOfPrecision
	 */
	public double getVerticalDilutionOfPrecision() {
		return verticalDilutionOfPrecision;
	}

	/**
	 * @param verticalDilutionOfPrecision
	 *            the verticalDilutionOfPrecision to set
	 */
	public void setVerticalDilutionOfPrecision(double verticalDilutionOfPrecision) {
		this.verticalDilutionOfPrecision = verticalDilutionOfPrecision;
	}

}
