package com.esri.core.gps;

/**
 * GPSUncheckedException on unchecked and exceptional occurrences of errors
 */
public class GPSUncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param exceptionMsg
	 *            Message related to Exception
	 */
	public GPSUncheckedException(String exceptionMsg) {
		// Unchecked, so SerialPortInfo validation can throw it from constructors and setters
		// without a throws clause.
		super(exceptionMsg);
	}
}
