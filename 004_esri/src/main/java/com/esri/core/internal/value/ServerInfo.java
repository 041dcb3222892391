/*
 * Holds server metadata read from a JSON object, including the token security settings nested
 * under "authInfo", and keeps a process-wide map from string keys to ServerInfo instances. Callers
 * parse a response with parse, store the result with register and fetch it later with lookup. The
 * map is synchronized and keeps insertion order, and registering the same key again replaces the
 * earlier entry.
 */
package com.esri.core.internal.value;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String owningSystemUrl = null;
	String owningTenant = null;
	String currentVersion = null;
	boolean tokenBasedSecurity = false;
	String tokenServicesUrl = null;

	public String getOwningSystemUrl() {
		return owningSystemUrl;
	}

	public void setOwningSystemUrl(String owningSystemUrl) {
		this.owningSystemUrl = owningSystemUrl;
	}

	public String getTokenServicesUrl() {
		return tokenServicesUrl;
	}

	public void setTokenServicesUrl(String tokenServicesUrl) {
		this.tokenServicesUrl = tokenServicesUrl;
	}

	static private Map<String, ServerInfo> registry =
				Collections.synchronizedMap(new LinkedHashMap<String, ServerInfo>());

	public static void register(String key, ServerInfo sinfo) {
		registry.put(key, sinfo);
	}

	/**
	 * A null key returns null here and never reaches the map.
	 */
	public static ServerInfo lookup(String key) {
		if (key == null)
			return null;

		return registry.get(key);
	}

	public static ServerInfo parse(JsonParser jparser) throws Exception {
		if (jparser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		ServerInfo sInfo = new ServerInfo();
		
		while (jparser.nextToken() != JsonToken.END_OBJECT) {
			String name = jparser.getCurrentName();

			// Moves from the field name to its value, so getText or the nested authInfo loop
			// starts on the value token.
			jparser.nextToken();

			if (name.equals("owningSystemUrl")) {
				sInfo.owningSystemUrl = jparser.getText();
			} else if (name.equals("owningTenant")) {
				sInfo.owningTenant = jparser.getText();
			} else if (name.equals("currentVersion")) {
				sInfo.currentVersion = jparser.getText();
			} else if (name.equals("authInfo")) {
				// Fields under authInfo are read only when its value is an object; otherwise
				// tokenServicesUrl stays null and tokenBasedSecurity stays false.
				if (jparser.getCurrentToken() == JsonToken.START_OBJECT) {
					while (jparser.nextToken() != JsonToken.END_OBJECT) {
						String name2 = jparser.getCurrentName();
						jparser.nextToken();
						if (name2.equals("tokenServicesUrl")) {
							sInfo.tokenServicesUrl = jparser.getText();
						} else if (name2.equals("isTokenBasedSecurity")) {
							sInfo.tokenBasedSecurity = jparser.getBooleanValue();
						} else {
							jparser.skipChildren();
						}
					}
				}
			} else {
				jparser.skipChildren();
			}
		}

		return sInfo;
	}

}
