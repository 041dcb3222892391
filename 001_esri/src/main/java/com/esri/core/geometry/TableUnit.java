/*
 * Fills a unit's names and ID from the row of Unit's table for its well-known ID. It converts only
 * between units of the same type, going through the base unit.
 */
package com.esri.core.geometry;

/**
 * A linear or angular unit whose names and factor come from Unit's table.
 */
abstract class TableUnit extends Unit {
	private static final long serialVersionUID = 1L;

	TableUnit(int wkid) {
		mWKID = wkid;
		// row throws IllegalArgumentException for an unknown ID, so no unit is built for it.
		Object[] r = row(wkid);
		mID = wkid;
		mName = mDisplayName = (String) r[2];
		mPluralDisplayName = (String) r[3];
		mAbbreviation = (String) r[4];
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public String getPluralDisplayName() {
		return mPluralDisplayName;
	}

	@Override
	public String getAbbreviation() {
		return mAbbreviation;
	}

	@Override
	public int getID() {
		return mID;
	}

	@Override
	public double getConversionFactor(Unit dstUnit) {
		if (dstUnit.getUnitType() != getUnitType())
			throw new GeometryException("invalid call");
		// Both factors lead to the base unit, so foot to meter is 0.3048 / 1.0 = 0.3048.
		return getUnitToBaseFactor() / dstUnit.getUnitToBaseFactor();
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && ((TableUnit) other).mWKID == mWKID;
	}
}
