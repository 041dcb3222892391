package com.esri.core.tasks.oauth;

import java.util.Map;

/**
 * Can be used to refresh a token.
 */
public class RefreshTokenTaskParameters extends OAuthTaskParameters {
	private static final long serialVersionUID = 1L;

	private String _refreshToken;

	/**
	 * Creates an instance of request parameters for refreshing a token.
	 * 
	 * @param appSecret
	 *            The application's secret -- see: {@link #getAppSecret}.
	 * @param appId
	 *            The application's id -- see: {@link #getAppId}.
	 * @param refreshToken
	 *            The refresh token associated with an app requesting a new token
	 */
	public RefreshTokenTaskParameters(String appSecret, String appId, String refreshToken) {
		_appSecret = appSecret;
		_appId = appId;
		_refreshToken = refreshToken;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// client_id, and client_secret when non-empty, come from the base map.
		Map<String, String> map = super.generateRequestParams();
		map.put("grant_type", "refresh_token");
		map.put("refresh_token", _refreshToken);
		return map;
	}

	@Override
	public boolean validate() {
		// The app id and the refresh token are required. The secret is optional and is sent only
		// when non-empty.
		return super.validate() && !stringNullOrEmpty(_refreshToken);
	}
}
