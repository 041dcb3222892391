package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.oauth.Token;

/**
 * The credentials of a device registered through the OAuth device grant: the app's client id (and
 * secret, when it has one), the device id, and the device's access and refresh tokens, which the
 * token service URL (the sharing URL that {@code oauth2/token} hangs under) renews.
 */
public class DeviceCredentials extends UserCredentials {
	private static final long serialVersionUID = 1L;

	private final String clientSecret;
	private final String clientId;
	private String deviceId;
	private String accessToken;
	private String refreshToken;
	private long expiresIn;

	public DeviceCredentials(String tokenServiceUrl, String clientSecret, String clientId, Token token) {
		setTokenServiceUrl(tokenServiceUrl);
		this.clientSecret = clientSecret;
		this.clientId = clientId;
		setToken(token);
	}

	/**
	 * Takes a token of the device; a renewed one, which names no device and no refresh token,
	 * keeps the ones held.
	 */
	public void setToken(Token token) {
		accessToken = token.getAccessToken();
		expiresIn = token.getExpiresIn();
		if (token.getDeviceId() != null) {
			deviceId = token.getDeviceId();
		}
		if (token.getRefreshToken() != null) {
			refreshToken = token.getRefreshToken();
		}
	}

	/** Whether the client id, device id, access token and refresh token are all there. */
	public boolean isComplete() {
		return !StringUtil.isNullOrEmpty(clientId) && !StringUtil.isNullOrEmpty(deviceId)
				&& !StringUtil.isNullOrEmpty(accessToken) && !StringUtil.isNullOrEmpty(refreshToken);
	}

	/** The device's access token. */
	@Override
	public String getToken() {
		return accessToken;
	}

	/** The access token's lifetime in seconds, as the token service gave it. */
	@Override
	public long getTokenExpiry() {
		return expiresIn;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
