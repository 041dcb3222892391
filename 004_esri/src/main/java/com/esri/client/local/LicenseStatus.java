package com.esri.client.local;

/**
 * Whether a licence has been set, and whether it was accepted.
 */
public enum LicenseStatus {
	NOT_VALIDATED, VALID, INVALID
}
