package com.esri.core.gps;

/**
 * Class to represent GPS Status
 */
public enum GPSStatus {
	/** Invalid GPS State **/
	INVALID(-1000),

	/** GPS Critical Failure **/
	CRITICAL_FAILURE(-4),

	/** GPS Parse Failure **/
	PARSE_FAILURE(-3),

	/** GPS Not Connected **/
	NOT_CONNECTED(-2),

	/** GPS Timed Out **/
	TIMEOUT(-1),

	/** Running State **/
	RUNNING(0),

	/** Stopped State **/
	STOPPED(1);

	private int statusCode;

	/**
	 * Constructor for GPSStatus
	 * 
	 * @param statusCode Code for setting the Status
	 */
	private GPSStatus(int statusCode) {
		this.statusCode = statusCode;
	}
	
	/**
	 * Return GPS StatusCode of the enum
	 * 
	 * @return int
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Find GPSStatus from code
	 * 
	 * @param statusCode
	 * @return the matching GPSStatus, or INVALID if none matches
	 */
	public static GPSStatus getFromCode(int statusCode) {
		// Failure states have negative codes, RUNNING is 0 and STOPPED is 1. A code not listed,
		// such as 5, returns INVALID rather than null.
		for (GPSStatus status : values()) {
			if (status.statusCode == statusCode) {
				return status;
			}
		}
		return INVALID;
	}
}
