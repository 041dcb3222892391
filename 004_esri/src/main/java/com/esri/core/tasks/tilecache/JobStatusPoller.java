/*
 * Supplies the status-polling callback for a tile cache job. It fetches the job resource as JSON
 * from serviceUrl + "/jobs/" + jobId and reads its JobStatus. Cancelled, deleted, failed,
 * succeeded and timed-out count as complete. An exception during polling becomes a
 * TileCacheJobResource that holds that exception.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource.JobStatus;

import org.codehaus.jackson.JsonParser;

/*package*/ final class JobStatusPoller implements PollingHelper.StatusCallback<TileCacheJobResource, JobStatus> {

	private String jobId;
	
	public JobStatusPoller(String jobId) {
		this.jobId = jobId;
	}
	
	@Override
	public TileCacheJobResource getStatusObject(String serviceUrl, UserCredentials credentials) throws Exception {
		return requestJobResource(serviceUrl, jobId, credentials);
	}

	@Override
	public JobStatus getStatus(TileCacheJobResource jobResource) {
		return jobResource.getJobStatus();
	}

	@Override
	public boolean isComplete(JobStatus status) {
		// Any other status, including null, returns false, because each check calls equals on a
		// constant.
		return (JobStatus.CANCELLED.equals(status)
				|| JobStatus.DELETED.equals(status)
				|| JobStatus.FAILED.equals(status)
				|| JobStatus.SUCCEEDED.equals(status)
				|| JobStatus.TIMED_OUT.equals(status));
	}

	private TileCacheJobResource requestJobResource(String serviceUrl, String jobId, final UserCredentials credentials) throws Exception {
		// Example: serviceUrl ".../Export" with id "j1" requests ".../Export/jobs/j1"; credentials
		// are looked up by the service URL, not the job URL.
		String jobUrl = serviceUrl + "/jobs/" + jobId;
		JsonParser parser = JsonRequestHandler.requestJson(jobUrl, null, CredentialCache.getCredentials(serviceUrl, credentials));
		try {
			return TileCacheJobResource.fromJson(parser, serviceUrl, credentials);
		} finally {
			// Closes the parser even when fromJson throws.
			parser.close();
		}
	}

	@Override
	public TileCacheJobResource determineFailedStatus(Exception ex) {
		return new TileCacheJobResource(ex);
	}

}
