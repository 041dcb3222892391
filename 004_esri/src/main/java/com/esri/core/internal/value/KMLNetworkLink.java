package com.esri.core.internal.value;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A network link of a KML document as the KML service lists it: a KML file elsewhere that the
 * document loads, with its id, name, URL and visibility.
 */
public class KMLNetworkLink {
	int id = -1;
	String name;
	String url;
	boolean visibility = true;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public boolean isVisible() {
		return visibility;
	}

	/**
	 * Returns null unless the parser is on the link's START_OBJECT.
	 */
	public static KMLNetworkLink fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		KMLNetworkLink link = new KMLNetworkLink();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("id".equals(name))
				link.id = jp.getIntValue();
			else if ("name".equals(name))
				link.name = jp.getText();
			else if ("url".equals(name) || "href".equals(name))
				link.url = jp.getText();
			else if ("visibility".equals(name))
				link.visibility = jp.getBooleanValue();
			else
				jp.skipChildren();
		}
		return link;
	}
}
