package com.esri.core.tasks.query;

import com.esri.core.internal.tasks.ags.query.RelatedQueryTask;
import com.esri.core.internal.tasks.ags.query.QueryFeaturesTask;
import com.esri.core.internal.tasks.Task;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;

import java.util.Map;

/**
 * Query layer data. Query the features in a layer using one or more than one
 * parameters that limit the search. It executes a query request, defined by
 * {@link QueryParameters}, and returns results in a {@link FeatureResult}.
 * 
 * @see QueryParameters
 * @see RelatedQueryParameters
 */
public class QueryTask {
	/**
	 * Package-private. _credentials stays null when no credentials were given or null was passed.
	 */
	String _url;
	UserCredentials _credentials;

	/**
	 * Initialize a query task on an ArcGIS service layer.
	 * 
	 * @param url
	 *            The URL of the ArcGIS service layer which contains the feature
	 *            data.
	 */
	public QueryTask(String url) {
		_url = url;
	}

	/**
	 * Initialize a query task on a secured ArcGIS service layer. A copy of the
	 * provided credentials is used.
	 * 
	 * @param url
	 *            The URL of the ArcGIS service layer which contains the feature
	 *            data.
	 * @param credentials The user's credentials to use on the secured ArcGIS Server resource.
	 * @throws EsriSecurityException If the credentials cannot be copied.
	 */
	public QueryTask(String url, UserCredentials credentials) throws EsriSecurityException {
		_url = url;
		// The result of getCopy is kept, not the caller's object. An EsriSecurityException from
		// getCopy propagates out of this constructor.
		_credentials = (credentials == null ? null : credentials.getCopy());
	}

	/**
	 * Runs a query against a layer with parameters represented by a {@link QueryParameters}
	 * 
	 * @param query
	 *            An object of type {@link QueryParameters} which specifies the
	 *            query parameters to search for.
	 * @return A result representing all the features matching criteria in the
	 *         given query.
	 * @throws Exception
	 *             In case an error occurs while executing a query request or
	 *             resolving result to a set of features.
	 * @see QueryParameters
	 */
	public FeatureResult execute(QueryParameters query) throws Exception {
		// A new task is built per call and run on the caller's thread, which blocks until the
		// result is ready. A null query throws NullPointerException.
		return new QueryFeaturesTask(query.getParams(), _url, _credentials).execute();
	}
	
	/**
	 * Asynchronously execute a query task and notify the result via the provided callback.
	 * 
	 * @param query {@link QueryParameters} Specify how the data should be queried.
	 * @param callback {@link CallbackListener} Returns the requested feature result to the caller.
	 */
	public void executeAsync(QueryParameters query, CallbackListener<FeatureResult> callback) {
		// Returns before the query runs, so the result reaches the caller only through the
		// callback.
		QueryFeaturesTask task = new QueryFeaturesTask(query.getParams(), _url, _credentials, new CallbackTaskListener<>(callback, false));
		// The Future returned by submit is discarded, so the task cannot be cancelled from here.
		Task.executor.submit(task);
	}
	
	/**
	 * Runs a related query. This will fetch features for the related layers.
	 * 
	 * @param query
	 *            An object of {@link RelatedQueryParameters}.
	 * @return A Map of Long/FeatureResult pairs, keyed by object id.
	 * @throws Exception
	 *             In case an error occurs while querying.
	 * @see RelatedQueryParameters
	 */
	public Map<Long, FeatureResult> executeRelationshipQuery(RelatedQueryParameters query)
			throws Exception {
		// Uses the same URL and credentials as feature queries, but with the related-query
		// parameters.
		return new RelatedQueryTask(query.getParams(), _url, _credentials).execute();
	}
	
	/**
	 * Asynchronously execute a related query task. This will
	 * fetch features for the related layers.
	 * 
	 * @param query {@link RelatedQueryParameters} Specify how the data should be relationship queried.
	 * @param callback {@link CallbackListener} Returns the requested feature results to the caller.
	 */
	public void executeRelationshipQueryAsync(RelatedQueryParameters query,
			CallbackListener<Map<Long, FeatureResult>> callback) {
		// Like executeAsync: it returns at once, and results arrive only through the wrapped
		// callback.
		RelatedQueryTask task = new RelatedQueryTask(query.getParams(), _url, _credentials, new CallbackTaskListener<>(callback, false));
		Task.executor.submit(task);
	}
}
