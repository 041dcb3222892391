package com.esri.core.geometry;

/**
 * A unit of angle; its base unit is the radian.
 */
public class AngularUnit extends Unit {
	private static final long serialVersionUID = 1L;

	public AngularUnit(int wkid) {
		mWKID = wkid;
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
		if (dstUnit.getUnitType() != UnitType.ANGULAR)
			throw new GeometryException("invalid call");
		return getUnitToBaseFactor() / dstUnit.getUnitToBaseFactor();
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.ANGULAR;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AngularUnit && ((AngularUnit) other).mWKID == mWKID;
	}
}
