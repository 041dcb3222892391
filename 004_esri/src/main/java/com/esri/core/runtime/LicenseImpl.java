package com.esri.core.runtime;

import com.esri.core.portal.LicenseInfo;

import java.util.Date;

/**
 * Stand-in for the runtime's licence implementation, which is not part of this project: it
 * refuses every licence code, extension code, licence info and client id, so the level stays the
 * one that holds without a licence (DEVELOPER) and there is no expiry date.
 */
public class LicenseImpl {

	public LicenseLevel getLicenseLevel() {
		return LicenseLevel.DEVELOPER;
	}

	public LicenseResult setLicense(String licenseCode) {
		return LicenseResult.INVALID;
	}

	public LicenseResult setExtensionLicenses(String[] libraryCodes) {
		return LicenseResult.INVALID;
	}

	public LicenseResult setLicenseInfo(LicenseInfo licenseInfo) {
		return LicenseResult.INVALID;
	}

	public LicenseResult setClientId(String clientId) {
		return LicenseResult.INVALID;
	}

	public Date getExpiry() {
		return null;
	}

	public void reset() {
	}
}
