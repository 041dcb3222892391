package com.esri.core.geometry;

/**
 * A unit of angle; its base unit is the radian.
 */
public class AngularUnit extends TableUnit {
	private static final long serialVersionUID = 1L;

	public AngularUnit(int wkid) {
		super(wkid);
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.ANGULAR;
	}
}
