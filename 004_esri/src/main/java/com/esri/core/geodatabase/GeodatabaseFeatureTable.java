package com.esri.core.geodatabase;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.table.TableException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A table (layer) of a geodatabase, identified by its feature service layer id.
 */
public class GeodatabaseFeatureTable extends NativeFeatureTable {
	Geodatabase geodatabase;
	private final int layerId;

	/**
	 * @throws TableException if the geodatabase has no such table
	 */
	public GeodatabaseFeatureTable(Geodatabase geodatabase, int layerId) throws TableException {
		this(layerId);
		this.geodatabase = geodatabase;
		open(nativeOpenTable(geodatabase.getHandle(), layerId));
	}

	/**
	 * For a table whose geodatabase is opened later.
	 */
	protected GeodatabaseFeatureTable(int layerId) {
		this.layerId = layerId;
	}

	public Geodatabase getGeodatabase() {
		return geodatabase;
	}

	public int getFeatureServiceLayerId() {
		return layerId;
	}

	public String getDisplayField() {
		return info.getDisplayField();
	}

	public String getDescription() {
		return info.getDescription();
	}

	/**
	 * @return whether the table's capabilities include editing
	 */
	public boolean isEditable() {
		return info.getCapabilities() != null && info.getCapabilities().toLowerCase().contains("editing");
	}

	/**
	 * Replaces the attributes and geometry of the feature with the given id.
	 */
	public void updateFeature(long id, Feature feature) throws TableException {
		String json;
		try {
			json = JsonUtil.graphicToJson(feature, getSpatialReference(), true);
		} catch (Exception e) {
			throw new TableException("Feature " + id + " could not be written: " + e);
		}
		if (!nativeUpdateFeature(handle, id, json))
			throw new TableException("Feature " + id + " could not be updated.");
	}

	/**
	 * Hands the infos of the feature's attachments to the callback, in the background.
	 */
	public void queryAttachmentInfos(final long id, final CallbackListener<List<AttachmentInfo>> callback) {
		TaskExecutors.taskExecutor.submit(new Runnable() {
			@Override
			public void run() {
				List<AttachmentInfo> infos = new ArrayList<AttachmentInfo>();
				try {
					String json = nativeQueryAttachmentInfos(handle, id);
					JsonParser parser = JsonUtil.createParser(json == null ? "[]" : json);
					if (parser.nextToken() == JsonToken.START_ARRAY)
						while (parser.nextToken() == JsonToken.START_OBJECT)
							infos.add(AttachmentInfo.fromJson(parser));
				} catch (Exception e) {
					callback.onError(e);
					return;
				}
				callback.onCallback(infos);
			}
		});
	}

	native long nativeOpenTable(long geodatabaseHandle, int layerId);

	native boolean nativeUpdateFeature(long handle, long id, String featureJson);

	native String nativeQueryAttachmentInfos(long handle, long id);
}
