package com.esri.core.internal.catalog;

/**
 * A failure to read a service catalog.
 */
public class CatalogException extends Exception {

	private static final long serialVersionUID = 1L;
}
