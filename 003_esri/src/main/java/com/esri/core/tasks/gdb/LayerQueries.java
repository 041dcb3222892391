/*
 * Writes the queries as one JSON object keyed by layer id and reads such an object back. toJson
 * lets each LayerQuery write its own key and body, and fromJson rebuilds one LayerQuery per key.
 */
package com.esri.core.tasks.gdb;

import com.esri.core.annotations.Beta;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A collection of {@link LayerQuery}; used to specify a query for each layer or
 * table in a geodatabase operation.
 */
@Beta
public class LayerQueries extends ArrayList<LayerQuery> {
	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @throws IOException
	 * 
	 * @exclude
	 */
	public String toJson() throws IOException {
		StringWriter w = new StringWriter();
		JsonGenerator g = JsonUtil.createGenerator(w);
		g.writeStartObject();
		for (LayerQuery q : this) {
			// Each query writes its layer id as the key, so two queries for the same layer produce
			// duplicate keys.
			q.toJson(g);
		}
		g.writeEndObject();
		g.close();
		return w.toString();
	}

	public static LayerQueries fromJson(JsonParser jsonParser) throws Exception {

		System.out
				.println("WARNING: LayerQueries is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");

		if (!JsonUtil.isObjectStart(jsonParser))
			return null;

		LayerQueries layerQueries = new LayerQueries();
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jsonParser.getCurrentName();
			jsonParser.nextToken();
			// Each key must be an integer string, or Integer.valueOf throws NumberFormatException;
			// a null from LayerQuery.fromJson is still added to the list.
			LayerQuery q = LayerQuery.fromJson(Integer.valueOf(fieldname).intValue(), jsonParser);
			layerQueries.add(q);

		}
		return layerQueries;
	}

}
