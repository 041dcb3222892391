package com.esri.core.gps;

import com.esri.core.internal.gps.GPSWatcher;
import com.esri.core.internal.gps.GpsDataParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to read and display data received from GPS. This class receives the
 * data from external GPS device and processes it
 */
public final class SerialPortGPSWatcher implements IGPSWatcher {

	/** Port information */
	private SerialPortInfo portInfo = null;
	/** Auto detection of Serial Port */
	private boolean autoDetect = false;
	/** Watcher to monitor the location data */
	private static GPSWatcher watcher = GPSWatcher.getInstance();
	
	/**
	 * Constructor to get GPS info from default serial port
	 */
	public SerialPortGPSWatcher() {
		// No port info plus autoDetect makes configure open the default port and fill portInfo
		// from its result.
		this.portInfo = null;
		this.autoDetect = true;
		this.configure();
	}
	
	/**
	 * Constructor to get GPS info from default serial port
	 */
	public SerialPortGPSWatcher(GPSEventListener gpsEventListener) {
		this.portInfo = null;
		this.autoDetect = true;
		// A failed listener registration is rethrown as GPSUncheckedException. configure may also
		// throw GPSUncheckedException.
		try {
			watcher.addListener(gpsEventListener);
		} catch (GPSException e) {
			throw new GPSUncheckedException(e.getLocalizedMessage());
		}
		this.configure();
	}

	/**
	 * Constructor to get GPS info from serial port
	 * 
	 * @param portInfo
	 *            Port information of the GPS device
	 */
	public SerialPortGPSWatcher(SerialPortInfo portInfo) {
		this.portInfo = portInfo;
		// Null port info falls back to auto-detection, the same as the no-argument constructor.
		this.autoDetect = (this.portInfo == null);
		this.configure();
	}

	/**
	 * Constructor to get GPS info from serial port
	 * 
	 * @param portInfo
	 *            Port information of the GPS device
	 */
	public SerialPortGPSWatcher(SerialPortInfo portInfo,
			GPSEventListener gpsEventListener) {
		this.portInfo = portInfo;
		this.autoDetect = (this.portInfo == null);
		try {
			watcher.addListener(gpsEventListener);
		} catch (GPSException e) {
			throw new GPSUncheckedException(e.getLocalizedMessage());
		}
		this.configure();
	}

	/**
	 * Static method to find the Serial Ports.
	 * 
	 * @return List<SerialPortInfo>
	 */
	public static List<SerialPortInfo> findGPSPorts() {
		List<SerialPortInfo> list = new ArrayList<SerialPortInfo>();
		try {
			// At most one port is returned. Any failure gives an empty list, never null.
			SerialPortInfo serialPort = GpsDataParser
					.parseSerialPortInfo(GPSWatcher.scanGpsPorts());
			if (serialPort != null) {
				list.add(serialPort);
			}
		} catch (Exception e) {
			return list;
		}
		return list;
	}

	/**
	 * Return the Serial Port Information
	 * 
	 * @return SerialPortInfo
	 */
	public SerialPortInfo getPortInfo() {
		return portInfo;
	}

	/**
	 * Return the String representation of the info
	 */
	@Override
	public String toString() {
		return "SerialPortGPSWatcher [Port Info=" + portInfo + "]";
	}

	/**
	 * Private method to open the default or the given serial port
	 */
	private void configure() {
		try {
			// In auto-detect mode, portInfo is replaced by whatever is parsed from
			// openDefaultComDriver's result.
			if (autoDetect)
				portInfo = GpsDataParser.parseSerialPortInfo(watcher
						.openDefaultComDriver());
			else
				watcher.openComDriver(portInfo.getPortName(), portInfo.getBaudRate()
						.getValue(), portInfo.getDataBits(), portInfo.getParity().getCode(),
						portInfo.getStopBits().getCode());

		} catch (Exception e) {
			// Any failure, checked or not, is rethrown unchecked with only its message, so the
			// constructors throw GPSUncheckedException.
			throw new GPSUncheckedException(e.getLocalizedMessage());
		}
	}

	@Override
	public void addListener(GPSEventListener gpsEventListener) throws GPSException {
		watcher.addListener(gpsEventListener);
		
	}

	@Override
	public GPSStatus getStatus() {
		return watcher.getStatus();
	}

	@Override
	public void start() throws GPSException {
		watcher.start();
		
	}

	@Override
	public void stop() throws GPSException {
		watcher.stop();
	}

	@Override
	public void setTimeout(int miliseconds) throws GPSException {
		watcher.setTimeout(miliseconds);
		
	}

	@Override
	public int getTimeout() {
		return watcher.getTimeout();
	}

	@Override
	public void dispose() {
		// This disposes the static watcher shared by every instance of this class.
		watcher.dispose();		
	}

}
