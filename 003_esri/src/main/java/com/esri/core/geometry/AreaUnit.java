package com.esri.core.geometry;

/**
 * AreaUnit defines an interface to area units. 
 * 
 */
public class AreaUnit extends Unit {
	private static final long serialVersionUID = 1L;

	/**
	 * Area unit codes run from 109401 to 109461. They are passed as they are to the native lookups
	 * and are not checked against this list.
	 */
	public static interface Code {
		int HECTARE = 109401;
		int ACRE = 109402;
		int ACRE_US = 109403;
		int SQUARE_METER = 109404;
		int SQUARE_FOOT = 109405;
		int SQUARE_FOOT_US = 109406;
		int SQUARE_FOOT_CLARKE = 109407;
		int SQUARE_FATHOM = 109408;
		int SQUARE_NAUTICAL_MILE = 109409;
		int SQUARE_METER_GERMAN = 109410;
		int SQUARE_CHAIN_US = 109411;
		int SQUARE_LINK_US = 109412;
		int SQUARE_MILE_US = 109413;
		int SQUARE_KILOMETER = 109414;
		int SQUARE_YARD_CLARKE = 109415;
		int SQUARE_CHAIN_CLARKE = 109416;
		int SQUARE_LINK_CLARKE = 109417;
		int SQUARE_YARD_SEARS = 109418;
		int SQUARE_FOOT_SEARS = 109419;
		int SQUARE_CHAIN_SEARS = 109420;
		int SQUARE_LINK_SEARS = 109421;
		int SQUARE_YARD_BENOIT_A = 109422;
		int SQUARE_FOOT_BENOIT_A = 109423;
		int SQUARE_CHAIN_BENOIT_A = 109424;
		int SQUARE_LINK_BENOIT_A = 109425;
		int SQUARE_YARD_BENOIT_B = 109426;
		int SQUARE_FOOT_BENOIT_B = 109427;
		int SQUARE_CHAIN_BENOIT_B = 109428;
		int SQUARE_LINK_BENOIT_B = 109429;
		int SQUARE_FOOT_1865 = 109430;
		int SQUARE_FOOT_INDIAN = 109431;
		int SQUARE_FOOT_INDIAN_1937 = 109432;
		int SQUARE_FOOT_INDIAN_1962 = 109433;
		int SQUARE_FOOT_INDIAN_1975 = 109434;
		int SQUARE_YARD_INDIAN = 109435;
		int SQUARE_YARD_INDIAN_1937 = 109436;
		int SQUARE_YARD_INDIAN_1962 = 109437;
		int SQUARE_YARD_INDIAN_1975 = 109438;
		int SQUARE_MILE_STATUTE = 109439;
		int SQUARE_FOOT_GOLD_COAST = 109440;
		int SQUARE_FOOT_BRITISH_1936 = 109441;
		int SQUARE_YARD = 109442;
		int SQUARE_YARD_US = 109443;
		int SQUARE_CHAIN = 109444;
		int SQUARE_LINK = 109445;
		int SQUARE_YARD_SEARS_1922_TRUNC = 109446;// square yard from Sears's 1922
												// (truncated value)
		int SQUARE_FOOT_SEARS_1922_TRUNC = 109447; // square foot
		int SQUARE_CHAIN_SEARS_1922_TRUNC = 109448; // square chain
		int SQUARE_LINK_SEARS_1922_TRUNC = 109449; // square link
		int SQUARE_DECIMETER = 109450; // square decimeter
		int SQUARE_CENTIMETER = 109451; // square centimeter
		int SQUARE_MILLIMETER = 109452; // square millimeter
		int SQUARE_INCH = 109453; // square inch
		int SQUARE_INCH_US = 109454; // US square inch
		int SQUARE_ROD = 109455; // square rod
		int SQUARE_ROD_US = 109456; // US square rod
		int SQUARE_NAUTICAL_MILE_US = 109457; // US square nautical mile
		int SQUARE_NAUTICAL_MILE_UK = 109458;// Admiralty square nautical mile
		int SQUARE_SMOOT = 109459;// Smoots squared
		int SQUARE_KM50 = 109460;
		int SQUARE_KM150 = 109461;
	}

	/**
	 * Constructs a new AreaUnit corresponding to the specified unit code.
	 */
	public AreaUnit(int WKID) {
		// The code is not validated here. Names, ID and conversion factor are looked up only when
		// first requested.
		mWKID = WKID;
	}

	/**
	 * Gets the predefined unit name.
	 */
	@Override
	public String getName() {
		// Null means not yet fetched. If the native lookup returns null, it is repeated on every
		// call.
		if (mName == null)
			mName = nativeGetName(mWKID);

		return mName;
	}

	/**
	 * Gets a predefined display name for this predefined unit.
	 */
	@Override
	public String getDisplayName() {
		if (mDisplayName == null)
			mDisplayName = nativeGetDisplayName(mWKID);

		return mDisplayName;
	}

	/**
	 * Gets a predefined plural display name for this predefined unit.
	 */
	@Override
	public String getPluralDisplayName() {
		if (mPluralDisplayName == null)
			mPluralDisplayName = nativeGetPluralDisplayName(mWKID);

		return mPluralDisplayName;
	}

	/**
	 * Gets the predefined abbreviation of the unit.
	 */
	@Override
	public String getAbbreviation() {
		if (mAbbreviation == null)
			mAbbreviation = nativeGetAbbreviation(mWKID);

		return mAbbreviation;
	}

	/**
	 * Gets the unit identifier (factory code) associated with this predefined unit.
	 */
	@Override
	public int getID() {
		// -1 marks the ID as not yet fetched. A native result of -1 is looked up again on every
		// call.
		if (mID == -1)
			mID = nativeGetID(mWKID);

		return mID;
	}

	/**
	 * Returns the factor that converts a value in this unit to a value in the
	 * given area unit. Throws a GeometryException if dstUnit is not an area unit.
	 */
	@Override
	public double getConversionFactor(Unit dstUnit) {
		// Mixing area with linear or angular units would give a meaningless ratio, so it is
		// rejected.
		if (dstUnit.getUnitType() != UnitType.AREA)
			throw new GeometryException("invalid call");

		// Both factors are square meters per unit, so their ratio gives destination units per this
		// unit. If this factor is 4 and dstUnit's is 2, one of this unit is 2 of dstUnit. A null
		// dstUnit throws NullPointerException on the type check.
		return getUnitToBaseFactor() / dstUnit.getUnitToBaseFactor();
	}

	/**
	 * Returns whether two AreaUnit objects are equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;

		// Also returns false for null.
		if (!(other instanceof AreaUnit))
			return false;

		AreaUnit unit = (AreaUnit) other;
		// Equality is decided by the native comparison of unit codes, not by cached names.
		return nativeEquals(mWKID, unit.mWKID);
	}

	/**
	 * Retrieves unit type.
	 */
	@Override
	public UnitType getUnitType() {
		return UnitType.AREA;
	}

	/**
	 * Converts a value in square meters to a value in this unit - the inverse of
	 * convertToSquareMeters. 
	 * 
	 * @param squareMeters
	 *            value in square meters.
	 * @return converted value.
	 */
	public double convertFromSquareMeters(double squareMeters) {
		// This is the inverse of convertToSquareMeters. With a factor of 4, 8 square meters
		// becomes 2 units.
		return squareMeters / getUnitToBaseFactor();
	}

	/**
	 * Converts a value in this units to a value in square meters - 
	 * the inverse of convertFromSquareMeters. 
	 * 
	 * @param thisUnitValue
	 *            a value in this unit.
	 * @return converted value in square meters.
	 */
	public double convertToSquareMeters(double thisUnitValue) {
		return thisUnitValue * getUnitToBaseFactor();
	}

	static native String nativeGetName(int wkid);

	static native String nativeGetDisplayName(int wkid);

	static native String nativeGetPluralDisplayName(int wkid);

	static native String nativeGetAbbreviation(int wkid);

	static native int nativeGetID(int wkid);

	static native boolean nativeEquals(int wkid, int otherWkid);
}
