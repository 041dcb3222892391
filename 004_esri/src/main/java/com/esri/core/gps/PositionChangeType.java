package com.esri.core.gps;

import java.text.DecimalFormatSymbols;

/**
 * PositionChangeType represents the change in position of the GeoPosition
 * received from GPS device
 */
public enum PositionChangeType {
	/** No Change */
	NO_CHANGE(0),
	
	/** Position change */
	POSITION(1),
	
	/** Altitude change */
	ALTITUDE(2),
	
	/** Course and speed change */
	COURSE_OR_SPEED(4),
	
	/** Change in Satellites used for fix */
	SATELLITES(8),
	
	/** Change in quality */
	QUALITY(16),
	
	/** Fix Status change */
	FIX_STATUS(32);
	
	private int code;
	/**
	 * 63 is the sum of all flag codes, 1+2+4+8+16+32, so higher bits are dropped and 65 is read as
	 * 1. A new flag needs this mask raised.
	 */
	private static int mask = 63;
	/**
	 * Separator between values in the string representation: a semicolon
	 * where the decimal separator is a comma, otherwise a comma.
	 */
	private static final String separator = new DecimalFormatSymbols()
			.getDecimalSeparator() == ',' ? ";" : ",";

	private PositionChangeType(int pCode) {
		code = pCode;
	}

	public int getCode() {
		return code;
	}
	
	/**
	 * Return the boolean array that represents the change in position type
	 * 
	 * @param positionChangeTypeCode
	 * Whole value of the position change type
	 */
	public static boolean[] getPositionChangeTypesFromCode(int positionChangeTypeCode) {
		PositionChangeType[] values  = PositionChangeType.values();
		// Indexed by ordinal. Index 0, NO_CHANGE, is true only when no masked bit is set.
		boolean[] encoding = new boolean[values.length];
		try {			
			int posChangeCode = positionChangeTypeCode & mask;
			encoding[0] = posChangeCode == NO_CHANGE.getCode();
			for (PositionChangeType item: values) {
				int ordinal = item.ordinal();
				if(ordinal == 0)
					continue;
				else {
					// Each code is a single power of two, so each index tests one bit. For
					// example, 6 sets ALTITUDE and COURSE_OR_SPEED.
					encoding[ordinal] = (posChangeCode & item.getCode()) == item.getCode();
				}
			}
		} catch (Exception e) {
			return null;
		}
		return encoding;
	}
	
	/**
	 * Return the String representation of the position changed
	 * 
	 * @param positionChangeTypeCode Whole value of the position change type
	 * @return String Representation of position change
	 */
	public static String toString(int positionChangeTypeCode) {
		boolean[] changedValues = getPositionChangeTypesFromCode(positionChangeTypeCode);
		// 7 is the number of constants. Adding one means updating this check as well as the mask.
		if(changedValues.length != 7)
			return null;
		StringBuilder builder = new StringBuilder();
		if(changedValues[0])
			builder.append("NO_CHANGE");
		else {
			if(changedValues[POSITION.ordinal()]) 
				builder.append(POSITION.name()).append(separator);
			if (changedValues[ALTITUDE.ordinal()])
				builder.append(ALTITUDE.name()).append(separator);
			if (changedValues[COURSE_OR_SPEED.ordinal()])
				builder.append(COURSE_OR_SPEED.name()).append(separator);
			if (changedValues[SATELLITES.ordinal()])
				builder.append(SATELLITES.name()).append(separator);
			if (changedValues[QUALITY.ordinal()])
				builder.append(QUALITY.name()).append(separator);
			// FIX_STATUS is appended without a separator. Every earlier name is followed by one.
			if (changedValues[FIX_STATUS.ordinal()])
				builder.append(FIX_STATUS.name());
			else
				builder.setLength(builder.length() - separator.length());
		}
		return builder.toString();
	}
	public static boolean hasPositionChanged(int pPositionChangeTypeCode) {
		// Only bit 1 counts, so 3 gives true and 64 gives false.
		int posChangeCode = pPositionChangeTypeCode & mask;
		return (posChangeCode & POSITION.getCode()) == POSITION.getCode();
	}
}
