/*
 * Supplies the job-specific steps for polling an export tiles job: fetching the job resource as
 * JSON, reading its status, and deciding whether that status is final. RequestAndPollTileCacheTask
 * and PollAndFetchTileCacheTask each build one from a job id and hand it to a PollingHelper.
 */
package com.esri.core.tasks.tilepackage;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

public final class TileCacheLayerStatusPollHelper implements
		PollingHelper.StatusCallback<GPJobResource, GPJobResource.JobStatus> {
	private String _jobId;

	public TileCacheLayerStatusPollHelper(String jobId) {
		this._jobId = jobId;
	}

	@Override
	public boolean isComplete(GPJobResource.JobStatus taskStatus) {
		// Cancelled, deleted, failed, succeeded and timed out are final; any other status,
		// including null, counts as still running.
		return GPJobResource.JobStatus.CANCELLED.equals(taskStatus) || GPJobResource.JobStatus.DELETED.equals(taskStatus)
				|| GPJobResource.JobStatus.FAILED.equals(taskStatus) || GPJobResource.JobStatus.SUCCEEDED.equals(taskStatus)
				|| GPJobResource.JobStatus.TIMED_OUT.equals(taskStatus);
	}

	@Override
	public GPJobResource getStatusObject(String serviceURL, UserCredentials credentials)
			throws Exception {
		return checkJobStatus(serviceURL, this._jobId, credentials);
	}

	@Override
	public GPJobResource.JobStatus getStatus(GPJobResource statusObject) {
		return statusObject.getJobStatus();
	}

	private GPJobResource checkJobStatus(String serviceURL, String jobID, UserCredentials credentials)
			throws Exception {
		// For serviceURL "S" and job "j1" this builds "S/exportTiles/jobs/j1".
		String action = serviceURL + "/exportTiles" + "/jobs/" + jobID;

		ServiceCredentials authHandler = ServiceCredentials.getInstance(serviceURL, credentials);
		// Each call opens a new parser, and the finally block closes it even when
		// GPJobResource.fromJson throws.
		JsonParser jsp = JsonHandler.request(action, (Map) null, authHandler);

		try {
			GPJobResource jobStatus = GPJobResource.fromJson(jsp);
			return jobStatus;
		} finally {
			jsp.close();
		}
	}
}
