package com.esri.core.gps;

/**
 * Satellite class provides the information about the satellite
 */
public final class Satellite {

	/** ID of the Satellite */
	private int id;
	
	/** Elevation of the satellite */
	private int elevation;
	
	/** Azimuth of the satellite */
	private int azimuth;
	
	/** Signal strength of the satellite */
	private int signalStrength;
	
	/** 
	 * Satellite system of the Satellite
	 * @see SatelliteSystem
	 * */
	private SatelliteSystem satelliteSystem;
	
	/**
	 * Leaves the ints at 0 and satelliteSystem null until the setters are called.
	 */
	public Satellite() {
		
	}
	
	/**
	 * Constructor
	 * 
	 * @param id
	 *            ID of the Satellite
	 * @param elevation
	 *            Elevation of the satellite
	 * @param azimuth
	 *            Azimuth of the satellite
	 * @param signalStrength
	 *            Signal strength of the satellite
	 * @param satelliteSystem
	 *            Satellite system of the satellite
	 */
	public Satellite(int id, int elevation, int azimuth,
			int signalStrength, SatelliteSystem satelliteSystem) {
		// Values are stored without range checks, so any int is accepted for elevation, azimuth or
		// signal strength.
		this.id = id;
		this.elevation = elevation;
		this.azimuth = azimuth;
		this.signalStrength = signalStrength;
		this.satelliteSystem = satelliteSystem;
	}

	public int getId() {
		return id;
	}

	public int getElevation() {
		return elevation;
	}

	public int getAzimuth() {
		return azimuth;
	}

	public int getSignalStrength() {
		return signalStrength;
	}

	/**
	 * @see SatelliteSystem
	 */
	public SatelliteSystem getSatelliteSystem() {
		// Null for an instance built with the no-argument constructor and never set.
		return satelliteSystem;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	public void setAzimuth(int azimuth) {
		this.azimuth = azimuth;
	}

	public void setSignalStrength(int signalStrength) {
		this.signalStrength = signalStrength;
	}

	/**
	 * @see SatelliteSystem
	 */
	public void setSatelliteSystem(SatelliteSystem satelliteSystem) {
		this.satelliteSystem = satelliteSystem;
	}

}
