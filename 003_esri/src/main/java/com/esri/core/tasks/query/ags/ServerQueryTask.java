/*
 * Runs either a feature query or a related-records query against the service at the stored URL,
 * synchronously or through the shared query executor. Each call builds a fresh internal task from
 * the parameters' internal params, the URL and the credentials, so one instance can serve many
 * queries.
 */
package com.esri.core.tasks.query.ags;

import com.esri.core.internal.tasks.ags.query.QueryRelatedRecordsTask;
import com.esri.core.internal.tasks.ags.query.QueryTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.QueryRelatedRecordsParameters;

import java.util.Map;

public class ServerQueryTask {

	String _url;
	UserCredentials _credentials;

	/**
	 * Credentials stay null with this constructor.
	 */
	public ServerQueryTask(String url){
    _url = url;
	}

	public ServerQueryTask(String url, UserCredentials credentials) throws EsriSecurityException {
    _url = url;
    // Null credentials stay null; otherwise the object returned by getCopy is stored rather than
    // the caller's instance.
    _credentials = credentials == null ? null : credentials.getCopy();
	}

	public FeatureSet execute(QueryParameters query) throws Exception {
    QueryTask task = new QueryTask(query.getParams(),_url, _credentials);
		return task.execute();
	}

	public void executeAsync(QueryParameters query,
			CallbackListener<FeatureSet> callback) {
    // Returns at once. The result reaches callback through the task submitted to TaskExecutors.queryExecutor.
    QueryTask task = new QueryTask(query.getParams(),_url, _credentials, new CallbackTaskListener<>(callback, false));
		TaskExecutors.queryExecutor.submit(task);
	}
	/**
	 * Blocks until the related-records task finishes and returns its map of integer keys to
	 * feature sets.
	 */
	public Map<Integer, FeatureSet> executeRelationshipQuery(
			QueryRelatedRecordsParameters query) throws Exception {
    QueryRelatedRecordsTask task = new QueryRelatedRecordsTask(query.getParams(),_url, _credentials);
		return task.execute();
	}

	public void executeRelationshipQueryAsync(QueryRelatedRecordsParameters query,
			CallbackListener<Map<Integer, FeatureSet>> callback) {
    // Returns at once, like executeAsync; the map reaches callback through the executor.
    QueryRelatedRecordsTask task = new QueryRelatedRecordsTask(query.getParams(), _url,
				_credentials, new CallbackTaskListener<>(callback, false));
		TaskExecutors.queryExecutor.submit(task);
	}

}
