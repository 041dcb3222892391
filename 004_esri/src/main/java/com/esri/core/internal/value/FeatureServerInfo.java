package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtil;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * What a feature service says of syncing and editing: whether it is sync enabled and allows
 * geometry updates.
 */
public class FeatureServerInfo {
	private boolean syncEnabled;
	private boolean allowGeometryUpdates;

	public boolean canSync() {
		return syncEnabled;
	}

	public boolean allowGeometryUpdates() {
		return allowGeometryUpdates;
	}

	/** Reads the service's JSON object at the parser. */
	public static FeatureServerInfo fromJson(JsonParser parser) throws Exception {
		FeatureServerInfo info = new FeatureServerInfo();
		if (!JsonUtil.isObjectStart(parser))
			throw new Exception("The service info is not a JSON object.");
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("syncEnabled".equals(name))
				info.syncEnabled = parser.getBooleanValue();
			else if ("allowGeometryUpdates".equals(name))
				info.allowGeometryUpdates = parser.getBooleanValue();
			else
				parser.skipChildren();
		}
		return info;
	}
}
