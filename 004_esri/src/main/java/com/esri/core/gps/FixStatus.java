package com.esri.core.gps;

/**
 * FixStatus specifies the current fix.
 */
public enum FixStatus {

	/** Invalid Fix */
	INVALID(0),
	
	/** GPS fix */
	GPS_FIX(1),
	
	/** Differential GPS fix */
	DIFFERENTIAL_GPS_FIX(2),
	
	/** Precise positioning service fix */
	PRECISE_POSITIONING_SERVICE_FIX(3),
	
	/** Real time kinematic */
	REAL_TIME_KINEMATIC(4),
	
	/** Float Real time kinematic */
	FLOAT_REAL_TIME_KINEMATIC(5),
	
	/** Estimated fix */
	ESTIMATED(6),
	
	/** Manual input mode fix */
	MANUAL_INPUT_MODE(7),
	
	/** Simulation mode fix */
	SIMULATION_MODE(8);

	private int code;
	
	private FixStatus(int fixCode) {
		// Codes run 0 to 8 in declaration order.
		code = fixCode;
	}

	public static FixStatus getFromCode(String pCode) {
		// Null, non-numeric or out-of-range text gives null. For example, "2" gives
		// DIFFERENTIAL_GPS_FIX and "9" gives null.
		try {
			int fixCode = Integer.parseInt(pCode);
			for(FixStatus fixStatus: FixStatus.values()) {
				if(fixCode == fixStatus.code) {			
					return fixStatus;
				}								
			}
		}
		catch(Exception e) {
			return null;
		}
		return null;
	}
}
