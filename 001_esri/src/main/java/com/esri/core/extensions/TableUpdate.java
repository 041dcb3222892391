/*
 * Specializes AbstractUpdate for table rows held as attribute maps. Rows are read with
 * TableData.parseRow and written back in the same feature shape.
 */
package com.esri.core.extensions;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

import java.io.IOException;
import java.util.Map;

public class TableUpdate extends AbstractUpdate<Map<String, Object>> {

	@SuppressWarnings("unused")
	private TableUpdate() {

	}

	public TableUpdate(int id) {
		super(id);
	}

	@Override
	protected AbstractUpdate<Map<String, Object>> createNew() {
		return new TableUpdate();
	}

	@Override
	protected Map<String, Object> readObject(JsonParser parser) throws Exception {
		return TableData.parseRow(parser);
	}

	/**
	 * Writes {"attributes":{...}}, the shape parseRow reads back. JsonUtil serializes the map and
	 * the text is inserted raw.
	 */
	@Override
	protected void writeObject(JsonGenerator generator, Map<String, Object> map) throws IOException {
		generator.writeStartObject();
		generator.writeFieldName("attributes");
		generator.writeRawValue(JsonUtil.writeHashMap(map));
		generator.writeEndObject();
	}

}
