package com.esri.core.runtime;

/**
 * The licence level the runtime runs at.
 */
public enum LicenseLevel {
	/** Development and testing only: the level without a licence. */
	DEVELOPER
}
