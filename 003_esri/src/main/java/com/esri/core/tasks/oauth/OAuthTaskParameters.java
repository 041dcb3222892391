package com.esri.core.tasks.oauth;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the client id and secret shared by every grant type. Subclasses add grant_type and their
 * own fields.
 */
public abstract class OAuthTaskParameters extends TaskParameters {
	private static final long serialVersionUID = 1L;

	// set in sub-classes
	protected String _appSecret;
	protected String _appId;

	/**
	 * Generate the request parameters for a REST call.
	 * 
	 * @return {@link Map} object containing the request parameters for the REST.
	 */
	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// A new map is built on each call, so subclasses can add keys freely.
		Map<String, String> map = new HashMap<String, String>();
		map.put("client_id", _appId);
		// The secret is left out when null or empty, as for device registration.
		if (!stringNullOrEmpty(_appSecret)) {
			map.put("client_secret", _appSecret);
		}
		return map;
	}

	/**
	 * Validate the state of this object.
	 * 
	 * @return Whether an application id is provided.
	 */
	@Override
	public boolean validate() {
		// Only the app id is checked here. Subclasses AND their own rules with this result.
		return !stringNullOrEmpty(_appId);
	}

	protected boolean stringNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/**
	 * Returns the provided application's secret.
	 * 
	 * @return The application's secret.
	 */
	public String getAppSecret() {
		return _appSecret;
	}

	/**
	 * Returns the provided application's id.
	 * 
	 * @return the application's id.
	 */
	public String getAppId() {
		return _appId;
	}
}
