package com.esri.core.geometry;

import java.io.Serializable;

/**
 * Base of the units of measure (linear, angular and area), identified by their well-known ID.
 */
public abstract class Unit implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum UnitType {
		LINEAR, ANGULAR, AREA
	}

	/**
	 * Units by their REST names.
	 */
	public enum EsriUnit {
	}

	/** wkid, factor to the base unit (meter, radian, square meter), name, plural name, abbreviation */
	private static final Object[][] UNITS = {
			{ 9001, 1.0, "Meter", "Meters", "m" },
			{ 9002, 0.3048, "Foot", "Feet", "ft" },
			{ 9003, 1200.0 / 3937, "Foot_US", "Feet_US", "ft" },
			{ 9030, 1852.0, "Nautical_Mile", "Nautical_Miles", "nm" },
			{ 9035, 1609.347218694438, "Mile_US", "Miles_US", "mi" },
			{ 9036, 1000.0, "Kilometer", "Kilometers", "km" },
			{ 9093, 1609.344, "Statute_Mile", "Statute_Miles", "mi" },
			{ 9096, 0.9144, "Yard", "Yards", "yd" },
			{ 1033, 0.01, "Centimeter", "Centimeters", "cm" },
			{ 1025, 0.001, "Millimeter", "Millimeters", "mm" },
			{ 9101, 1.0, "Radian", "Radians", "rad" },
			{ 9102, Math.PI / 180, "Degree", "Degrees", "deg" },
			{ 9103, Math.PI / 10800, "Minute", "Minutes", "min" },
			{ 9104, Math.PI / 648000, "Second", "Seconds", "sec" },
			{ 9105, Math.PI / 200, "Grad", "Grads", "gr" },
			{ AreaUnit.Code.HECTARE, 1e4 }, { AreaUnit.Code.ACRE, 4046.8564224 },
			{ AreaUnit.Code.ACRE_US, 4046.872609874252 }, { AreaUnit.Code.SQUARE_METER, 1.0 },
			{ AreaUnit.Code.SQUARE_FOOT, 0.09290304 },
			{ AreaUnit.Code.SQUARE_FOOT_US, 0.09290341161327487 },
			{ AreaUnit.Code.SQUARE_NAUTICAL_MILE, 3429904.0 },
			{ AreaUnit.Code.SQUARE_MILE_US, 2589998.470319521 },
			{ AreaUnit.Code.SQUARE_KILOMETER, 1e6 },
			{ AreaUnit.Code.SQUARE_MILE_STATUTE, 2589988.110336 },
			{ AreaUnit.Code.SQUARE_YARD, 0.83612736 }, { AreaUnit.Code.SQUARE_DECIMETER, 0.01 },
			{ AreaUnit.Code.SQUARE_CENTIMETER, 1e-4 }, { AreaUnit.Code.SQUARE_MILLIMETER, 1e-6 },
			{ AreaUnit.Code.SQUARE_INCH, 0.00064516 } };

	protected int mWKID;
	protected int mID = -1;
	protected String mName;
	protected String mDisplayName;
	protected String mPluralDisplayName;
	protected String mAbbreviation;

	static Object[] row(int wkid) {
		for (Object[] r : UNITS)
			if ((Integer) r[0] == wkid)
				return r;
		throw new IllegalArgumentException("unknown unit: " + wkid);
	}

	/**
	 * Creates the unit of the given well-known ID (e.g. 9001 meter, 9102 degree, 109404 square
	 * meter).
	 */
	public static Unit create(int wkid) {
		row(wkid);
		if (wkid >= 109401 && wkid <= 109461)
			return new AreaUnit(wkid);
		if (wkid >= 9101 && wkid <= 9105)
			return new AngularUnit(wkid);
		return new LinearUnit(wkid);
	}

	/**
	 * Converts a value from one unit to another of the same type.
	 */
	public static double convertUnits(double value, Unit from, Unit to) {
		return value * from.getConversionFactor(to);
	}

	/**
	 * Returns the number of base units (meter, radian or square meter) in one of this unit.
	 */
	public double getUnitToBaseFactor() {
		return (Double) row(mWKID)[1];
	}

	public abstract String getName();

	public abstract String getDisplayName();

	public abstract String getPluralDisplayName();

	public abstract String getAbbreviation();

	public abstract int getID();

	/**
	 * Returns the factor that converts a value in this unit to the given unit of the same type.
	 */
	public abstract double getConversionFactor(Unit dstUnit);

	public abstract UnitType getUnitType();

	@Override
	public int hashCode() {
		return mWKID;
	}

	@Override
	public String toString() {
		return getName();
	}
}
