package com.esri.core.gps;

/**
 * StopBits class to identify the amount stop bits for start and stop in
 * asynchronous communications between GPS and PC
 */
public enum StopBits {
	/** One stop bit at the end of every byte. */
	ONE(0),

	/**
	 * One point five stop bits at the end of every byte.
	 */
	ONE_POINT_FIVE(1),

	/**
	 * Two stop bits at the end of every byte.
	 */
	TWO(2);

	private int code;

	private StopBits(int serialCode) {
		code = serialCode;
	}

	/**
	 * Return code of the StopBits in integer
	 * 
	 * @return int Stop bit code
	 */
	protected int getCode() {
		// The code is not the stop-bit count: ONE is 0, ONE_POINT_FIVE is 1 and TWO is 2.
		return code;
	}

	/**
	 * Finds the enum specific to value
	 * 
	 * @param serialCode
	 * @return StopBits, or null if none matches
	 */
	public static StopBits getFromCode(String serialCode) {
		try {
			// Null, non-numeric or unmatched text gives null. "1" gives ONE_POINT_FIVE, not ONE.
			int code = Integer.parseInt(serialCode);
			for (StopBits item : StopBits.values()) {
				if (code == item.code)
					return item;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
