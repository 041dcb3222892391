package com.esri.core.tasks.query.local;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.f.a.LocalQueryFeaturesTask;
import com.esri.core.internal.tasks.f.a.LocalQueryParams;
import com.esri.core.internal.tasks.f.a.LocalRelatedRecordsParams;
import com.esri.core.internal.tasks.f.a.LocalRelatedRecordsQuery;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.QueryRelatedRecordsParameters;

import java.util.Map;

/**
 * Performs query operations on a layer of a local geodatabase.
 * <ul>
 * <li>{@link #execute} runs the query on the calling thread.
 * <li>{@link #executeAsync} runs the query on a worker thread.
 * <li>{@link #executeInBatch} runs the query and returns a {@link FeatureSetIterator}.
 * </ul>
 */
public class LocalQueryTask {

	private String path;
	private int layerID;

	public LocalQueryTask(String filePath, int layerID) {
		this.path = filePath;
		this.layerID = layerID;
	}

	/**
	 * Runs the query on the calling thread.
	 * 
	 * @param queryParams
	 *            The query parameters, a {@link LocalQueryParameters}.
	 * @return The query result.
	 * @throws Exception
	 *             If the query fails.
	 */
	public FeatureSet execute(QueryParameters queryParams) throws Exception {
		// Throws ClassCastException unless the caller passes a LocalQueryParameters.
		LocalQueryParameters params = (LocalQueryParameters) queryParams;
		// A null last argument means no callback is attached. The result comes back from
		// queryFeatures() on this thread.
		LocalQueryFeaturesTask queryTask = new LocalQueryFeaturesTask(
				(LocalQueryParams) params.getParams(), path, layerID, null);
		return queryTask.queryFeatures();
	}

	public void executeAsync(QueryParameters queryParams, CallbackListener<FeatureSet> callback) {
		LocalQueryParameters params = (LocalQueryParameters) queryParams;
		// Same construction as execute, but the callback is wrapped and passed in.
		LocalQueryFeaturesTask queryTask = new LocalQueryFeaturesTask(
				(LocalQueryParams) params.getParams(), path, layerID, new CallbackTaskListener<>(callback, false));
		// Returns without waiting. This method itself reports nothing to the caller.
		TaskExecutors.queryExecutor.submit(queryTask);
	}

	public Map<Integer, FeatureSet> executeRelationshipQuery(QueryRelatedRecordsParameters queryParams)
			throws Exception {
		// Requires a LocalQueryRelatedRecordsParameters, otherwise ClassCastException.
		LocalQueryRelatedRecordsParameters params = (LocalQueryRelatedRecordsParameters) queryParams;

		LocalRelatedRecordsQuery queryTask = new LocalRelatedRecordsQuery(
				(LocalRelatedRecordsParams) params.getParams(), path, layerID, null);
		return queryTask.execute();
	}

	public void executeRelationshipQueryAsync(QueryRelatedRecordsParameters query,
			CallbackListener<Map<Integer, FeatureSet>> callback) {
		// Always throws. Only the synchronous related-records query works here.
		throw new UnsupportedOperationException("Not supported yet");
	}

	/**
	 * Runs a local synchronous query and returns a FeatureSetIterator object, from which you can fetch
	 * features in batches.
	 * 
	 * @param queryParams
	 *            The query parameters
	 * @throws Exception
	 *             If the query fails.
	 */
	public FeatureSetIterator executeInBatch(QueryParameters queryParams) throws Exception {
		LocalQueryParameters params = (LocalQueryParameters) queryParams;

		// Differs from execute only in calling queryIterator() instead of queryFeatures(), which
		// yields the iterator.
		LocalQueryFeaturesTask queryTask = new LocalQueryFeaturesTask((LocalQueryParams) params.getParams(), path, layerID, null);
		return queryTask.queryIterator();

	}

}
