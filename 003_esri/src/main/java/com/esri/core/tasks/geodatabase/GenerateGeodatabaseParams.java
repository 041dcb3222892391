/*
 * Builds the form parameters for a request that generates a SQLite geodatabase from a feature
 * service, in one of two modes. The layer constructors record layer ids, optional per-layer
 * queries, an extent with its input spatial reference, an attachments flag and a sync model. The
 * SyncGeodatabaseInfo constructor instead wraps that object's JSON as replica options for
 * registering existing data. generateRequestParams picks its fields by mode and then adds the same
 * transport, async, format and client-time entries in both modes. setFeatureCacheName, called
 * before it, adds a replica name.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.tasks.gdb.LayerQueries;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GenerateGeodatabaseParams extends TaskParameters {
	private static final long serialVersionUID = 1L;

	private int[] _layerIds;
	private LayerQueries _queries;
	private Geometry _replicaExtent;
	private SpatialReference _inSpatialRef;
	private boolean _returnAttachments;
	private SyncModel _syncModel;
	private String _replicaName;
	private String _replicaOptions;
	private boolean _isForRegisterGeodatabase;
	
	public GenerateGeodatabaseParams(int[] layerIds, LayerQueries queries, Geometry featureCacheExtent,
			SpatialReference inSpatialRef, boolean returnAttachments,
			SyncModel syncModel){
		this._layerIds = layerIds;
		this._queries = queries;
		this._replicaExtent = featureCacheExtent;
		this._inSpatialRef = inSpatialRef;
		this._returnAttachments = returnAttachments;
		this._syncModel = syncModel;
	}
	
	/**
	 * Register mode leaves layers, extent and sync model unset, and the flag makes
	 * generateRequestParams take the branch that only sends replicaOptions.
	 */
	public GenerateGeodatabaseParams(SyncGeodatabaseInfo syncInfo) throws IOException{
		// The result has the shape {"registerExistingData":<syncInfo JSON>}, sent as a single
		// string parameter.
		this._replicaOptions = "{\"registerExistingData\":" + syncInfo.toJson(true) + "}";
		this._isForRegisterGeodatabase = true;
	}
	
	public GenerateGeodatabaseParams(int[] layerIds, Geometry featureCacheExtent,
			SpatialReference inSpatialRef, boolean returnAttachments,
			SyncModel syncModel) {
		// Passes no layer queries, so generateRequestParams leaves out layerQueries.
		this(layerIds, null, featureCacheExtent, inSpatialRef,
				returnAttachments, syncModel);
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("f", "json");
		
		// An empty name is treated like null, and no replicaName entry is sent.
		if(this._replicaName != null && this._replicaName.length() > 0)
			paramMap.put("replicaName", this._replicaName);
		
		if(!this._isForRegisterGeodatabase){
			paramMap.put("layers", JsonUtil.arrayToJson(this._layerIds));
			if(this._queries!= null && this._queries.size() > 0)
				paramMap.put("layerQueries", this._queries.toJson());
			// In layer mode _replicaExtent and later _syncModel are dereferenced without null
			// checks, so the layer constructors must be given both.
			String geometryJson = GeometryEngine.geometryToJson(null, this._replicaExtent);
			paramMap.put("geometry", geometryJson);
			paramMap.put("geometryType", JsonUtil.toGeometryType(this._replicaExtent.getType()));

			if (_inSpatialRef != null)
				paramMap.put("inSR", new Integer(_inSpatialRef.getID()).toString());
			paramMap.put("returnAttachments", this._returnAttachments ? "true" : "false");
			paramMap.put("syncModel", this._syncModel.getValue());
		}else{
			paramMap.put("replicaOptions", this._replicaOptions);
		}
		paramMap.put("transportType", "esriTransportTypeUrl");
		paramMap.put("async", "true");
		paramMap.put("dataFormat", "sqlite");
		// clientTime holds epoch milliseconds taken at build time, so each call produces a new
		// value.
		paramMap.put("clientTime", new Long(System.currentTimeMillis()).toString());
		return paramMap;
	}

	@Override
	public boolean validate() {
		return true;
	}

	public void setFeatureCacheName(String cacheName){
		this._replicaName = cacheName;
	}
}
