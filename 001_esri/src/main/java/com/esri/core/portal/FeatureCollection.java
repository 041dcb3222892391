package com.esri.core.portal;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of a feature collection, held in a web map layer or in a feature collection item.
 */
public class FeatureCollection {

	List<WebMapSubLayer> _layers = new ArrayList<WebMapSubLayer>();

	public List<WebMapSubLayer> getLayers() {
		return _layers;
	}

	/**
	 * Reads a feature collection object ({"layers":[...]}) on which the parser stands, through the
	 * same parsing as a web map layer's "featureCollection".
	 */
	public static FeatureCollection fromJson(JsonParser parser) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode collection = mapper.readTree(parser);
		JsonParser layerParser = mapper.getJsonFactory().createJsonParser(
				"{\"featureCollection\":" + collection + "}");
		layerParser.nextToken();
		return WebMapLayer.fromJson(layerParser).getFeatureCollection();
	}
}
