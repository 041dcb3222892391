package com.esri.core.gps;

/**
 * BaudRate class helps to set the bits per second for transmitting data
 */
public enum BaudRate {

	/**
	 * BaudRate of 1200 bits per second
	 */
	BAUD_1200(1200), 

	/**
	 * BaudRate of 2400 bits per second
	 */
	BAUD_2400(2400), 

	/**
	 * BaudRate of 4800 bits per second
	 */
	BAUD_4800(4800), 

	/**
	 * BaudRate of 9600 bits per second
	 */
	BAUD_9600(9600), 

	/**
	 * BaudRate of 14400 bits per second
	 */
	BAUD_14400(14400), 

	/**
	 * BaudRate of 19200 bits per second
	 */
	BAUD_19200(19200), 

	/**
	 * BaudRate of 38400 bits per second
	 */
	BAUD_38400(38400), 

	/**
	 * BaudRate of 56000 bits per second
	 */
	BAUD_56000(56000), 

	/**
	 * BaudRate of 57600 bits per second
	 */
	BAUD_57600(57600), 

	/**
	 * BaudRate of 115200 bits per second
	 */
	BAUD_115200(115200);

	/**
	 * Actual value of the enum
	 */
	private int value;

	/**
	 * Constructor for BaudRate enum
	 * 
	 * @param value
	 */
	private BaudRate(int value) {
		this.value = value;
	}

	/**
	 * Returns the value of the enum
	 * 
	 * @return int BaudRate value
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Finds the enum specific to value
	 * 
	 * @param serialCode
	 * @return BaudRate, or null if none matches
	 */
	public static BaudRate getFromCode(String serialCode) {
		try {
			// Any parse failure, including null or non-numeric text, is swallowed and gives null,
			// the same as a number with no match.
			int code = Integer.parseInt(serialCode);
			for (BaudRate item : BaudRate.values()) {
				// Matches on the numeric rate itself, so "9600" gives BAUD_9600 and "9601" gives
				// null.
				if (code == item.value)
					return item;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
