/*
 * Tags satellite systems with integer codes; getFromCode turns a decimal string into its matching
 * constant, or null.
 */
package com.esri.core.gps;

public enum SatelliteSystem {
	GPS(0),
	SBAS(1),
	GLONASS(2);
	
	private int code;

	private SatelliteSystem(int code) {
		this.code = code;
	}	
	public static SatelliteSystem getFromCode(String pCode) {
		try {
			// Text that is null or not a number throws here and returns null; "2" gives GLONASS,
			// "3" reaches the final null.
			int fixCode = Integer.parseInt(pCode);
			for(SatelliteSystem fixStatus: SatelliteSystem.values()) {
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
