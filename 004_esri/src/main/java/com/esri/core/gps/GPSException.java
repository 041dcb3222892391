package com.esri.core.gps;

/**
 * GPSException on checked occurrences of errors
 */
public class GPSException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param exceptionMsg
	 *            Message related to Exception
	 */
	public GPSException(String exceptionMsg) {
		// Checked counterpart of GPSUncheckedException. It carries only a message.
		super(exceptionMsg);
	}
}
