/*
 * Holds the fields of a token response, either passed in directly or read from one JSON object by
 * a parser. The parsing constructor walks the object's fields once: it hands a nested "device"
 * object to parseDevice, copies the known scalar fields and skips everything else. There are no
 * setters, so the getters return whatever the constructor stored.
 */
package com.esri.core.tasks.oauth;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Token {

	private String _accessToken;
	private String _tokenType;
    private int _expiresIn;
	private String _refreshToken;
	private String _deviceId;
	/**
	 * Delegates to the five-argument constructor with a null device id.
	 */
	public Token(String access_token, String token_type, String refresh_token,
        int expires_in) {
        this(access_token, token_type, refresh_token, null, expires_in);
	}

    public Token(String access_token, String token_type, String refresh_token,
        String deviceId, int expires_in) {
		this._accessToken = access_token;
		this._tokenType = token_type;
		this._refreshToken = refresh_token;
		this._deviceId = deviceId;
        this._expiresIn = expires_in;
	}

	/**
	 * Never throws. Parse errors are printed, and the token keeps whatever fields were read before
	 * the failure. If JsonUtil.isObjectStart(parser) is false, the strings stay null and the expiry stays 0.
	 */
	public Token(JsonParser parser) {
        try {
            if (!JsonUtil.isObjectStart(parser))
                return;

            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getCurrentName();

                // The parser is not moved past the "device" name here; parseDevice reads on until
                // an END_OBJECT, which ends the nested object so the outer loop resumes at the
                // next field.
                if ("device".equals(name)) {
                    // private parseDevice updates _deviceId;
                    parseDevice(parser);
                } else {
                    // Moves from the field name to its value, so the getters below read the value
                    // rather than the name.
                    parser.nextToken();

                    // The value of "deviceToken" is consumed and dropped.
                    if ("deviceToken".equals(name)) {
                        // nothing to do
                    } else if ("access_token".equals(name)) {
                        _accessToken = parser.getText();
                    } else if ("token_type".equals(name)) {
                        _tokenType = parser.getText();
                    } else if ("expires_in".equals(name)) {
                        // getIntValue reads the value as an int, so a larger number does not fit
                        // in this field.
                        _expiresIn = parser.getIntValue();
                    } else if ("refresh_token".equals(name)) {
                        _refreshToken = parser.getText();
                    } else {
                        // Skips a nested object or array whole, so its END_OBJECT cannot end the
                        // outer loop early.
                        parser.skipChildren();
                    }
                }
            }
        }
        catch (JsonParseException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

	private void parseDevice(JsonParser parser) throws IOException {
        // The "deviceId" assignment runs while the current name is "deviceId", on the name token
        // and then on its value token, so the value is read last.
        while (parser.nextToken() != JsonToken.END_OBJECT)
        {
            String name = parser.getCurrentName();

            if ("deviceId".equals(name))
                _deviceId = parser.getText();
        }
    }
	
	public String getAccessToken() {
		return _accessToken;
	}

    public String getDeviceId() {
        return _deviceId;
    }

    public String getTokenType() {
		return _tokenType;
	}

    public int getExpiresIn() {
		return _expiresIn;
	}

	public String getRefreshToken() {
		return _refreshToken;
	}

}
