/*
 * Fetches a feature service's server information in the background and keeps it for the capability
 * queries. getInfo submits a ServerInfoTask to the shared executor, and its listener stores the
 * result and then hands this object to the callback. Until that happens, isInitialised and both
 * capability getters return false.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskExecutor;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.ServerInfoTask;
import com.esri.core.internal.value.FeatureServerInfo;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

/*
 * Holds the feature service information needed by this package,
 * fetched asynchronously from the service.
 */
public class GeodatabaseServiceInfo  {
	private String _serviceUrl;
	private UserCredentials _credentials;
	protected FeatureServerInfo _featureServerInfo;
	
	GeodatabaseServiceInfo(String serviceUrl, UserCredentials credentials){
		_serviceUrl = serviceUrl;
		_credentials = credentials;
	}

		
	public boolean isInitialised() {
		return _featureServerInfo != null;
	}
		
		/**
		 * A false result can mean either that the service cannot sync or that the info has not
		 * been fetched, so callers use isInitialised to tell the two apart.
		 */
		public boolean isCanSync() {
			boolean result = false;
			if (_featureServerInfo != null)
				result = this._featureServerInfo.canSync();
			return result;
		}
		
		public boolean allowGeometryUpdates() {
			boolean result = false;
			if (_featureServerInfo != null)
				result = this._featureServerInfo.allowGeometryUpdates();
			return result;
		}
		
	public String toJson() {
		return null;
	}
	
	void getInfo(final CallbackListener<GeodatabaseServiceInfo> callback){
		ServerInfoTask task = new ServerInfoTask(_serviceUrl,_credentials,new TaskListener<FeatureServerInfo>() {
			// Once onError has run, a later onCompletion is ignored, so no success callback
			// follows an error.
			private boolean _errored = false;
			@Override
			public void onError(Throwable e) {
				_errored = true;
				if(callback!= null)
					callback.onError(e);
				
			}
			
			@Override
			public void onCompletion(short id, FeatureServerInfo value) {
				if(!_errored){
					// The field is set before the callback runs, so the callback already sees
					// isInitialised return true.
					_featureServerInfo = value;
					if(callback!= null)
						callback.onCallback(GeodatabaseServiceInfo.this);
				}
			}
		});
		TaskExecutor.executor.submit(task);
	}
}
