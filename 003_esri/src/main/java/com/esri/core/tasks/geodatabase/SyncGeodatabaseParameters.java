/*
 * Turns a SyncGeodatabaseInfo into the form fields of an asynchronous synchronizeReplica request,
 * with a JSON response and URL transport. The getters read through to the sync info, so it must
 * not be null. The upload id is optional and is set after construction.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a synchronizeReplica request: the geodatabase's sync info and, once the
 * client delta is uploaded, its upload id.
 */
public class SyncGeodatabaseParameters extends TaskParameters {
	private static final long serialVersionUID = 1L;

	private final SyncGeodatabaseInfo syncInfo;
	private String uploadId;

	public SyncGeodatabaseParameters(SyncGeodatabaseInfo syncInfo) {
		this.syncInfo = syncInfo;
	}

	public SyncGeodatabaseInfo getSyncInfo() {
		return syncInfo;
	}

	public SyncModel getSyncModel() {
		return syncInfo.getSyncModel();
	}

	public SyncDirection getSyncDirection() {
		return syncInfo.getSyncDirection();
	}

	public String getReplicaId() {
		return syncInfo.getReplicaId();
	}

	/**
	 * Set once the client's edits are uploaded; it is then sent as editsUploadID, and while it is
	 * null that field is left out.
	 */
	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		params.put("replicaID", getReplicaId());
		// The generation is always sent, as decimal text; syncLayers and syncDirection are sent
		// only when the info has them.
		params.put("replicaServerGen", String.valueOf(syncInfo.getReplicaServerGen()));
		if (syncInfo.getSyncLayers() != null)
			params.put("syncLayers", syncInfo.getSyncLayers().toJson());
		if (getSyncDirection() != null)
			params.put("syncDirection", getSyncDirection().getValue());
		if (uploadId != null)
			params.put("editsUploadID", uploadId);
		params.put("transportType", "esriTransportTypeUrl");
		params.put("async", "true");
		return params;
	}

	@Override
	public boolean validate() {
		return getReplicaId() != null;
	}
}
