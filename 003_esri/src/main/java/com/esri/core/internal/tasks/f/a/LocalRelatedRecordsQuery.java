package com.esri.core.internal.tasks.f.a;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.map.FeatureSet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Queries the records related to features of a local geodatabase layer: for each object id, the
 * rows of the related table that the relationship links to it.
 */
public class LocalRelatedRecordsQuery {
	private final LocalRelatedRecordsParams params;
	private final String path;
	private final int layerId;
	private final TaskListener<Map<Integer, FeatureSet>> listener;

	public LocalRelatedRecordsQuery(LocalRelatedRecordsParams params, String path, int layerId, TaskListener<Map<Integer, FeatureSet>> listener) {
		this.params = params;
		this.path = path;
		this.layerId = layerId;
		this.listener = listener;
	}

	/** The related records by object id; the listener, if any, hears the result or the error. */
	public Map<Integer, FeatureSet> execute() throws Exception {
		Map<Integer, FeatureSet> related = new LinkedHashMap<Integer, FeatureSet>();
		try {
			for (int id : params.getIntObjectIds()) {
				String json = LocalGDBUtil.nativeQueryRelated(path, layerId, params.getRelationshipId(), id, params.getDefinitionExpression(), params.isReturnGeometry());
				if (json == null)
					throw new Exception("Layer " + layerId + " of " + path + " has no relationship " + params.getRelationshipId() + ".");
				JsonParser parser = JsonUtil.createParser(json);
				related.put(Integer.valueOf(id), FeatureSet.fromJson(parser));
				parser.close();
			}
		} catch (Exception e) {
			if (listener != null)
				listener.onError(e);
			throw e;
		}
		if (listener != null)
			listener.onCompletion(TaskListener.ON_OK, related);
		return related;
	}
}
