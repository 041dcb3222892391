package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.tasks.gdb.LayerSyncInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The sync state of each layer of a geodatabase, as a JSON array of {@link LayerSyncInfo}.
 */
public class LayerSyncInfos extends ArrayList<LayerSyncInfo> {
	private static final long serialVersionUID = 1L;

	/** Reads the array at the parser's current token; leaves the parser on its end. */
	public static LayerSyncInfos fromJson(JsonParser parser) throws Exception {
		LayerSyncInfos infos = new LayerSyncInfos();
		if (parser.getCurrentToken() == JsonToken.START_ARRAY)
			while (parser.nextToken() != JsonToken.END_ARRAY)
				infos.add(LayerSyncInfo.fromJson(parser));
		else
			parser.skipChildren();
		return infos;
	}

	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonUtil.createGenerator(writer);
		generator.writeStartArray();
		for (LayerSyncInfo info : this)
			info.toJson(generator);
		generator.writeEndArray();
		generator.close();
		return writer.toString();
	}
}
