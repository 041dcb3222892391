package com.esri.core.map;

import java.io.Serializable;

/**
 * A data source of a dynamic layer (a table, a raster or a join), written as its "dataSource" JSON.
 */
public abstract class DataSource implements Serializable {
	private static final long serialVersionUID = 1L;

	private DataSourceType type;

	public DataSourceType getType() {
		return type;
	}

	public void setType(DataSourceType type) {
		this.type = type;
	}

	public abstract String toJson() throws Exception;
}
