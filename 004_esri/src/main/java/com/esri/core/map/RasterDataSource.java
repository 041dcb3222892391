/*
 * Writes the data source as a flat JSON object of its type, workspace id and data source name,
 * which LayerDataSource embeds raw as its dataSource value.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * A raster of a registered workspace as a data source. Feature layers refuse it.
 */
public class RasterDataSource extends DataSource {
	private static final long serialVersionUID = 1L;

	private final String workspaceId;
	private final String dataSourceName;

	public RasterDataSource(String workspaceId, String dataSourceName) {
		// The type is fixed here, and toJson writes it through the enum constant's name, so the
		// JSON type reads "raster".
		setType(DataSourceType.raster);
		this.workspaceId = workspaceId;
		this.dataSourceName = dataSourceName;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator json = JsonHelper.createGenerator(writer);
		json.writeStartObject();
		json.writeStringField("type", getType().toString());
		json.writeStringField("workspaceId", workspaceId);
		json.writeStringField("dataSourceName", dataSourceName);
		json.writeEndObject();
		json.close();
		return writer.toString();
	}
}
