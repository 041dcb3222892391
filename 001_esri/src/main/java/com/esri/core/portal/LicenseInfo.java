package com.esri.core.portal;

/**
 * A licence handed to the runtime in place of a licence code.
 */
public class LicenseInfo {
}
