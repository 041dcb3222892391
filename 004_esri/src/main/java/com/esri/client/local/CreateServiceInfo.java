package com.esri.client.local;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form of a create-service request to the local server: name=value pairs, and flags that
 * are set without a value.
 */
class CreateServiceInfo {

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	void setParam(String name, String value) {
		params.put(name, value);
	}

	String getParamsString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(param.getKey());
			if (param.getValue() != null)
				sb.append('=').append(param.getValue());
		}
		return sb.toString();
	}
}
