package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;

/**
 * One entry of a layer's "relationships".
 */
public class LayerRelationship implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Reads one relationship object; the parser is on its START_OBJECT and ends on its END_OBJECT. */
	public static LayerRelationship fromJson(JsonParser parser) throws Exception {
		parser.skipChildren();
		return new LayerRelationship();
	}
}
