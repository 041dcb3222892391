package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.AttachmentParameters;
import com.esri.core.internal.tasks.ags.FeatureEditParameters;
import com.esri.core.internal.tasks.ags.QueryAttachmentInfosTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.Graphic;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.QueryTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * A layer of a feature service, cached in a native geodatabase: features are fetched from the
 * service into the cache, edits go to the cache and are sent to the service by applyEdits.
 */
public class GeodatabaseFeatureServiceTable extends GeodatabaseFeatureTable {

	public enum Status {
		UNINITIALIZED, INITIALIZED, ERROR
	}

	/**
	 * ON_INTERACTION_CACHE: a feature layer fetches the features of the extent it shows;
	 * MANUAL_CACHE: only the application fetches.
	 */
	public enum FeatureRequestMode {
		ON_INTERACTION_CACHE, MANUAL_CACHE
	}

	private final String serviceUrl;
	private Status status = Status.UNINITIALIZED;
	private final Map<Long, Feature> pendingUpdates = new ConcurrentHashMap<Long, Feature>();

	/**
	 * @param serviceUrl the feature service's URL (…/FeatureServer)
	 * @param layerId the id of the layer in the service
	 */
	public GeodatabaseFeatureServiceTable(String serviceUrl, int layerId) {
		super(layerId);
		this.serviceUrl = serviceUrl;
	}

	/**
	 * Reads the layer's definition from the service and creates the cache with that schema.
	 */
	public void initialize() throws TableException {
		try {
			String definition = JsonUtil.parseUnknownObject(JsonRequestHandler.fetchJson(getLayerUrl(), null, null)).toString();
			geodatabase = new Geodatabase(nativeCreateCache(definition));
			open(nativeOpenTable(geodatabase.getHandle(), getFeatureServiceLayerId()));
			status = Status.INITIALIZED;
		} catch (Exception e) {
			status = Status.ERROR;
			throw e instanceof TableException ? (TableException) e : new TableException("Could not initialize from " + getLayerUrl() + ": " + e);
		}
	}

	public Status getStatus() {
		return status;
	}

	public FeatureRequestMode getFeatureRequestMode() {
		return FeatureRequestMode.ON_INTERACTION_CACHE;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	private String getLayerUrl() {
		return serviceUrl + "/" + getFeatureServiceLayerId();
	}

	/**
	 * Queries the service for the features in the extent, generalized to the resolution, and adds
	 * those the cache doesn't hold yet.
	 *
	 * @param existingIds the ids the cache holds
	 * @param extent xmin, ymin, xmax, ymax in the table's spatial reference
	 * @param resolution map units per pixel
	 */
	public Future<Void> fetchFeatures(final long[] existingIds, final double[] extent, final double resolution) {
		return TaskExecutors.queryExecutor.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				QueryParameters query = new QueryParameters();
				query.setGeometry(new Envelope(extent[0], extent[1], extent[2], extent[3]));
				query.setInSpatialReference(getSpatialReference());
				query.setOutSpatialReference(getSpatialReference());
				query.setOutFields(new String[] { "*" });
				query.setReturnGeometry(true);
				query.setMaxAllowableOffset(resolution);
				Set<Long> known = new HashSet<Long>();
				for (long id : existingIds == null ? new long[0] : existingIds)
					known.add(id);
				StringBuilder rows = new StringBuilder("[");
				for (Object row : new QueryTask(getLayerUrl()).execute(query)) {
					Object id = ((Feature) row).getAttributeValue(getObjectIdField());
					if (id instanceof Number && !known.contains(((Number) id).longValue()))
						rows.append(rows.length() > 1 ? "," : "").append(JsonUtil.graphicToJson((Feature) row, getSpatialReference(), true));
				}
				if (!nativeAddFeatures(handle, rows.append(']').toString()))
					throw new TableException("Could not add the features fetched from " + getLayerUrl());
				return null;
			}
		});
	}

	/**
	 * Updates the cache and keeps the edit until applyEdits has sent it.
	 */
	@Override
	public void updateFeature(long id, Feature feature) throws TableException {
		super.updateFeature(id, feature);
		pendingUpdates.put(id, feature);
	}

	/**
	 * Sends the pending edits to the service; the callback gets the edits it refused, which stay
	 * pending.
	 */
	public void applyEdits(final CallbackListener<List<GeodatabaseEditError>> callback) {
		final Map<Long, Feature> edits = new ConcurrentHashMap<Long, Feature>(pendingUpdates);
		TaskExecutors.taskExecutor.submit(new Runnable() {
			@Override
			public void run() {
				FeatureEditParameters params = new FeatureEditParameters();
				params.updates = withObjectIds(edits);
				params.encodeGeometry = info.isAllowGeometryUpdates();
				params.setSpatialReference(getSpatialReference());
				List<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();
				try {
					for (FeatureEditResult result : new ApplyEditsTask(params, getLayerUrl(), null, null).execute()[2]) {
						if (result.isSuccess())
							pendingUpdates.remove((long) result.getObjectId(), edits.get((long) result.getObjectId()));
						else
							errors.add(new GeodatabaseEditError());
					}
				} catch (Exception e) {
					callback.onError(e);
					return;
				}
				callback.onCallback(errors);
			}
		});
	}

	private Feature[] withObjectIds(Map<Long, Feature> edits) {
		List<Feature> features = new ArrayList<Feature>();
		for (Map.Entry<Long, Feature> edit : edits.entrySet()) {
			Map<String, Object> attributes = new HashMap<String, Object>(edit.getValue().getAttributes());
			attributes.put(getObjectIdField(), edit.getKey());
			features.add(new Graphic(edit.getValue().getGeometry(), edit.getValue().getSymbol(), attributes));
		}
		return features.toArray(new Feature[0]);
	}

	/**
	 * The service holds the attachments.
	 */
	@Override
	public void queryAttachmentInfos(long id, final CallbackListener<List<AttachmentInfo>> callback) {
		AttachmentParameters params = new AttachmentParameters();
		params.setObjectId(id);
		TaskExecutors.taskExecutor.submit(new QueryAttachmentInfosTask(params, getLayerUrl(), null, new TaskListener<AttachmentInfo[]>() {
			@Override
			public void onCompletion(short state, AttachmentInfo[] infos) {
				if (state == TaskListener.ON_OK)
					callback.onCallback(Arrays.asList(infos));
			}

			@Override
			public void onError(Throwable e) {
				callback.onError(e);
			}
		}));
	}

	native long nativeCreateCache(String layerDefinition);

	native boolean nativeAddFeatures(long handle, String featuresJson);
}
