package com.esri.core.internal.value;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One item of a KML document as the KML service lists it: its type ("esriKMLFolder" or the
 * geometry type of a placemark) and its id.
 */
public class KMLFeatureInfo {
	String type;
	int id = -1;

	public String getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns null unless the parser is on the item's START_OBJECT.
	 */
	public static KMLFeatureInfo fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		KMLFeatureInfo info = new KMLFeatureInfo();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("type".equals(name))
				info.type = jp.getText();
			else if ("id".equals(name))
				info.id = jp.getIntValue();
			else
				jp.skipChildren();
		}
		return info;
	}
}
