package com.esri.core.gps;

/**
 * Interface to declare methods for GPS Watcher
 */
public interface IGPSWatcher {

	/**
	 * Add gpsEventListener
	 *
	 * @param gpsEventListener
	 *            Interface used to receive updates on GPS location data.
	 */
	public void addListener(GPSEventListener gpsEventListener)
			throws GPSException;

	/**
	 * Return GPS Status
	 *
	 * @return GPSStatus
	 */
	public GPSStatus getStatus();

	/**
	 * Start the GPS
	 */
	public void start() throws GPSException;

	/**
	 * Stop the GPS
	 */
	public void stop() throws GPSException;

	/**
	 * Set the GPS timeout
	 *
	 * @param miliseconds
	 *            TimeOut in Miliseconds
	 */
	public void setTimeout(int miliseconds) throws GPSException;

	/**
	 * Get the GPS timeout
	 *
	 * @return int Timeout
	 */
	public int getTimeout();

	/**
	 * Free up resources
	 */
	public void dispose();
}
