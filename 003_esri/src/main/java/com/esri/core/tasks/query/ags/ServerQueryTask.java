package com.esri.core.tasks.query.ags;

import com.esri.core.internal.tasks.ags.f.b;
import com.esri.core.internal.tasks.ags.f.c;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.QueryRelatedRecordsParameters;
import com.esri.core.tasks.query.QueryTask;

import java.util.Map;

public class ServerQueryTask extends QueryTask {

	String _url;
	UserCredentials _credentials;

	public ServerQueryTask(String url){
    _url = url;
	}

	/**
	 * The declared EsriSecurityException can only come from getCopy. Null credentials stay null,
	 * as with the one-argument constructor.
	 */
	public ServerQueryTask(String url, UserCredentials credentials) throws EsriSecurityException {
    _url = url;
    _credentials = credentials == null ? null : credentials.getCopy();
	}

	@Override
	public FeatureSet execute(QueryParameters query) throws Exception {
    c task = new c(query.getParams(),_url, _credentials);
		return task.a();
	}

	@Override
	public void executeAsync(QueryParameters query,
			CallbackListener<FeatureSet> callback) {
    // Returns at once. The result reaches callback through the task submitted to TaskExecutors.queryExecutor.
    c task = new c(query.getParams(),_url, _credentials, new CallbackTaskListener<>(callback, false));
		TaskExecutors.queryExecutor.submit(task);
	}
	@Override
	public Map<Integer, FeatureSet> executeRelationshipQuery(
			QueryRelatedRecordsParameters query) throws Exception {
    b task = new b(query.getParams(),_url, _credentials);
		return task.a();
	}

	@Override
	public void executeRelationshipQueryAsync(QueryRelatedRecordsParameters query,
			CallbackListener<Map<Integer, FeatureSet>> callback) {
    // query.getParams() passes the parameters object itself, so changing query before the task
    // runs can change what is sent.
    b task = new b(query.getParams(), _url,
				_credentials, new CallbackTaskListener<>(callback, false));
		TaskExecutors.queryExecutor.submit(task);
	}

}
