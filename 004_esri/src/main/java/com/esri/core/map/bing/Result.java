package com.esri.core.map.bing;

import org.codehaus.jackson.JsonParser;

/**
 * A resource of a Bing Maps REST response, read from the parser positioned on its object start.
 */
public interface Result {

	void fromJson(JsonParser parser, int index) throws Exception;
}
