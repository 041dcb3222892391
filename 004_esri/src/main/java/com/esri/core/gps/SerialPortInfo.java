package com.esri.core.gps;

/**
 * Information class for SerialPort.
 */
public class SerialPortInfo {

	/** Name of the port */
	private String portName;

	/** Baud Rate of the port */
	private BaudRate baudRate;

	/** Parity for the port */
	private Parity parity;

	/** Stop Bits for the port */
	private StopBits stopBits;

	/** Data bits value for the port */
	private int dataBits;

	/**
	 * Constructor
	 * 
	 * @param portName
	 *            Name of the port
	 * @param baudRate
	 *            Baud Rate of the port
	 * @param parity
	 *            Parity for the port
	 * @param stopBits
	 *            Stop Bits for the port
	 * @param dataBits
	 *            Data bits value for the port
	 */
	public SerialPortInfo(String portName, BaudRate baudRate, Parity parity,
			StopBits stopBits, int dataBits) {
		this.portName = portName;
		this.baudRate = baudRate;
		this.parity = parity;
		this.stopBits = stopBits;
		this.dataBits = dataBits;

		// Runs after every field is assigned. A bad value makes the constructor throw
		// GPSUncheckedException.
		validate(this);
	}

	/**
	 * Return the name of the port
	 * 
	 * @return string Name of the port
	 */
	public String getPortName() {
		return portName;
	}

	/**
	 * Return the baudRate of the port
	 * 
	 * @return BaudRate Baud Rate of the port
	 */
	public BaudRate getBaudRate() {
		return baudRate;
	}

	/**
	 * Return the parity of the port
	 * 
	 * @return Parity Parity for the Port
	 */
	public Parity getParity() {
		return parity;
	}

	/**
	 * Return the data bits for the port
	 * 
	 * @return int Data bits for the port
	 */
	public int getDataBits() {
		return dataBits;
	}

	/**
	 * Return the StopBits for the port
	 * 
	 * @return StopBits for the port
	 */
	public StopBits getStopBits() {
		return stopBits;
	}

	/**
	 * Set the port name for the port
	 * 
	 * @param portName
	 *            Set the port name
	 */
	public void setPortName(String portName) {
		this.portName = portName;
		// The field is assigned before validation, so after a rejection it still holds the
		// rejected name. The other setters follow the same order.
		validatePortName(portName);
	}

	/**
	 * Set the Baud Rate for the port
	 * 
	 * @param baudRate
	 *            Set the baudRate
	 */
	public void setBaudRate(BaudRate baudRate) {
		this.baudRate = baudRate;
		validateBaudRate(baudRate);
	}

	/**
	 * Set the Parity
	 * 
	 * @param parity
	 *            Set the Parity for the port
	 */
	public void setParity(Parity parity) {
		this.parity = parity;
		validateParity(parity);
	}

	/**
	 * Set the Stop Bits for the port
	 * 
	 * @param stopBits
	 *            Set the Stop Bits for the port
	 */
	public void setStopBits(StopBits stopBits) {
		this.stopBits = stopBits;
		validateStopBits(stopBits);
	}

	/**
	 * Set the data bits for the port
	 * 
	 * @param dataBits
	 *            Data bit value
	 */
	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
		validateDataBits(dataBits);
	}

	/**
	 * Return the String representation of the SerialPortInfo Object
	 */
	@Override
	public String toString() {
		return "SerialPortInfo [Port=" + portName + ", Baud Rate=" + baudRate
				+ ", Parity=" + parity + ", Stop Bits=" + stopBits
				+ ", Data Bits=" + dataBits + "]";
	}

	private static void validate(SerialPortInfo portInfo) {
		if (portInfo == null) {
			throw new GPSUncheckedException("Port info cannot be null.");
		}
		// Checks run in field order, and only the first failure is reported.
		validatePortName(portInfo.getPortName());
		validateBaudRate(portInfo.getBaudRate());
		validateParity(portInfo.getParity());
		validateStopBits(portInfo.getStopBits());
		validateDataBits(portInfo.getDataBits());
	}

	private static void validatePortName(String portName) {
		// Whitespace-only names are rejected. The trim is only for the check, and the stored name
		// is untouched.
		if (portName == null || portName.trim().isEmpty()) {
			throw new GPSUncheckedException("Port name cannot be empty.");
		}
		// Any name whose first character is a backslash is rejected.
		if (portName.startsWith("\\")) {
			throw new GPSUncheckedException("Port name cannot start with \\");
		}
	}

	private static void validateBaudRate(BaudRate baudRate) {
		if (baudRate == null) {
			throw new GPSUncheckedException("Baud rate cannot be null.");
		}
	}

	private static void validateParity(Parity parity) {
		if (parity == null) {
			throw new GPSUncheckedException("Parity cannot be null.");
		}
	}

	private static void validateStopBits(StopBits stopBits) {
		if (stopBits == null) {
			throw new GPSUncheckedException("Stop bits cannot be null.");
		}
	}

	private static void validateDataBits(int dataBits) {
		// The inclusive range is 5 to 8, so 8 passes and 9 throws.
		if (dataBits < 5 || dataBits > 8) {
			throw new GPSUncheckedException(
					"Data bits cannot be less than 5 or greather than 8.");
		}
	}
}
