package com.esri.core.geometry;

import java.io.Serializable;

/**
 * Base of the geometry types. A geometry is empty until it is given coordinates.
 */
public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of geometry.
	 */
	public enum Type {
		UNKNOWN, POINT, LINE, ENVELOPE, MULTIPOINT, POLYLINE, POLYGON, MULTIPATCH;

		/** The type's code, as Geometry.isArea takes it. */
		public int value() {
			return ordinal();
		}
	}

	/**
	 * Tells whether the type of the given code has an area (polygon or envelope).
	 */
	public static boolean isArea(int typeValue) {
		return typeValue == Type.POLYGON.value() || typeValue == Type.ENVELOPE.value();
	}

	public abstract Type getType();

	public abstract boolean isEmpty();

	/**
	 * Sets the envelope to the bounding box of this geometry (empty for an empty geometry).
	 */
	public abstract void queryEnvelope(Envelope env);

	/**
	 * Applies the transformation to each coordinate of the geometry.
	 */
	public abstract void applyTransformation(Transformation2D transform);

	/**
	 * Returns a deep copy of the geometry.
	 */
	public abstract Geometry copy();
}
