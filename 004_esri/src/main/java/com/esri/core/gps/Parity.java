package com.esri.core.gps;

/**
 * Parity class helps to set the error checking value
 */
public enum Parity {
	/** No parity bit. */
	NONE(0),

	/**
	 * Odd means the number of 1s in the data must add up to an odd number,
	 * including the parity bit.
	 */
	ODD(1),

	/**
	 * Even means the number of 1s in the data must add up to an even number,
	 * including the parity bit.
	 */
	EVEN(2),

	/**
	 * Mark keeps parity bit always 1 during data transmissions
	 */
	MARK(3),

	/**
	 * Space keeps parity bit always 0 during data transmissions
	 */
	SPACE(4);

	private int code;

	private Parity(int serialCode) {
		code = serialCode;
	}

	/**
	 * Returns the code of the enum
	 * 
	 * @return int Parity code
	 */
	protected int getCode() {
		// Protected, so only this package and subclasses read the code. SerialPortGPSWatcher
		// passes it to openComDriver. Codes 0 to 4 follow declaration order.
		return code;
	}

	/**
	 * Finds the enum specific to value
	 * 
	 * @param serialCode
	 * @return Parity, or null if none matches
	 */
	public static Parity getFromCode(String serialCode) {
		try {
			// Null, non-numeric or unmatched text gives null. For example, "2" gives EVEN and "5"
			// gives null.
			int code = Integer.parseInt(serialCode);
			for (Parity item : Parity.values()) {
				if (code == item.getCode())
					return item;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
