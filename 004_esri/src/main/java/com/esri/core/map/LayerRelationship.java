package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One entry of a layer's "relationships": the relationship id and name and the related layer or
 * table.
 */
public class LayerRelationship implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Reads one relationship object; the parser is on its START_OBJECT and ends on its END_OBJECT. */
	public static LayerRelationship fromJson(JsonParser parser) throws Exception {
		LayerRelationship relationship = new LayerRelationship();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			parser.nextToken();
			if ("id".equals(key))
				relationship.id = parser.getIntValue();
			else if ("name".equals(key))
				relationship.name = parser.getText();
			else
				parser.skipChildren();
		}
		return relationship;
	}
}
