package com.esri.core.map;

import com.esri.core.internal.util.JsonHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * A dynamic layer source that reads a data source (a table, a raster or a join) directly.
 */
public class LayerDataSource extends LayerSource {
	private static final long serialVersionUID = 1L;

	private DataSource dataSource;

	public LayerDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator json = JsonHelper.createGenerator(writer);
		json.writeStartObject();
		json.writeStringField("type", "dataLayer");
		json.writeFieldName("dataSource");
		json.writeRawValue(dataSource.toJson());
		json.writeEndObject();
		json.close();
		return writer.toString();
	}
}
