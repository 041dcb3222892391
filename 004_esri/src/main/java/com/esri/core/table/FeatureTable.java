package com.esri.core.table;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.tasks.query.QueryParameters;

import java.util.List;

/**
 * A table of features: its schema, its rows by object id, and queries for the ids of matching rows.
 */
public abstract class FeatureTable {

	public abstract String getTableName();

	public abstract SpatialReference getSpatialReference();

	public abstract String getCopyright();

	public abstract List<Field> getFields();

	/**
	 * @throws TableException if the table holds no feature with that id
	 */
	public abstract Feature getFeature(long id) throws TableException;

	/**
	 * Runs the query in the background and hands the ids of the matching features to the callback.
	 */
	public abstract void queryIds(QueryParameters query, CallbackListener<long[]> callback);
}
