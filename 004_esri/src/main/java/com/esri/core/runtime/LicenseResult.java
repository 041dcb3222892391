package com.esri.core.runtime;

/**
 * The outcome of setting a licence.
 */
public enum LicenseResult {
	VALID, INVALID
}
