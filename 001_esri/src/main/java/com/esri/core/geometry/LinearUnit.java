package com.esri.core.geometry;

/**
 * A unit of length; its base unit is the meter.
 */
public class LinearUnit extends TableUnit {
	private static final long serialVersionUID = 1L;

	public LinearUnit(int wkid) {
		super(wkid);
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.LINEAR;
	}

	public double convertToMeters(double value) {
		return value * getUnitToBaseFactor();
	}

	public double convertFromMeters(double meters) {
		return meters / getUnitToBaseFactor();
	}
}
