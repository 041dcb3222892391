package com.esri.core.geometry;

/**
 * Thrown when a geometry operation fails or is given input that it cannot handle.
 */
public class GeometryException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GeometryException(String message) {
		super(message);
	}
}
