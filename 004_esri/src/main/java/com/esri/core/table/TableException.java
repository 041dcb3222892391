package com.esri.core.table;

/**
 * Thrown when a feature table cannot read or write a feature.
 */
public class TableException extends Exception {
	private static final long serialVersionUID = 1L;

	public TableException(String message) {
		super(message);
	}
}
