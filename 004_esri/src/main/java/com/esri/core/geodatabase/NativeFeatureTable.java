package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.runtime.ArcGISRuntime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * A table whose rows the native engine holds, reached through a table handle. The engine describes
 * the table as a feature service layer's JSON (name, fields, object id and display fields, extent,
 * capabilities, description, copyrightText); rows go as feature JSON, queries as the query's JSON.
 */
abstract class NativeFeatureTable extends FeatureTable {

	static {
		ArcGISRuntime.initialize();
	}

	long handle;
	protected LayerServiceInfo info;

	/**
	 * Binds the table to an opened native table and reads its definition.
	 */
	protected void open(long tableHandle) throws TableException {
		if (tableHandle == 0L)
			throw new TableException("The table could not be opened.");
		try {
			info = LayerServiceInfo.fromJson(JsonUtil.createParser(nativeGetDefinition(tableHandle)));
		} catch (Exception e) {
			throw new TableException("The table has no valid definition: " + e);
		}
		handle = tableHandle;
	}

	@Override
	public String getTableName() {
		return info.getName();
	}

	@Override
	public SpatialReference getSpatialReference() {
		return info.getExtent() == null ? null : info.getExtent().getSpatialReference();
	}

	@Override
	public String getCopyright() {
		return info.getCopyrightText();
	}

	@Override
	public List<Field> getFields() {
		return Arrays.asList(info.getFields());
	}

	public String getObjectIdField() {
		return info.getObjectIdField();
	}

	/**
	 * The feature's object id attribute is set to the id as a Long.
	 */
	@Override
	public Feature getFeature(long id) throws TableException {
		String json = nativeGetFeature(handle, id);
		if (json == null)
			throw new TableException("Feature " + id + " not found in " + getTableName() + ".");
		try {
			JsonParser parser = JsonUtil.createParser(json);
			parser.nextToken();
			Graphic row = JsonUtil.graphicFromJson(parser);
			Map<String, Object> attributes = row.getAttributes() == null ? new HashMap<String, Object>() : row.getAttributes();
			attributes.put(getObjectIdField(), Long.valueOf(id));
			return new GeodatabaseFeature(attributes, row.getGeometry(), this);
		} catch (Exception e) {
			throw new TableException("Feature " + id + " could not be read: " + e);
		}
	}

	@Override
	public void queryIds(final QueryParameters query, final CallbackListener<long[]> callback) {
		TaskExecutors.queryExecutor.submit(new Runnable() {
			@Override
			public void run() {
				long[] ids;
				try {
					ids = nativeQueryIds(handle, query.toJSON());
				} catch (Exception e) {
					callback.onError(e);
					return;
				}
				callback.onCallback(ids);
			}
		});
	}

	native String nativeGetDefinition(long handle);

	native String nativeGetFeature(long handle, long id);

	native long[] nativeQueryIds(long handle, String queryJson);
}
