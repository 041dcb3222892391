/*
 * Sends the job built from the GenerateTileCacheParams to the export tiles service and then waits
 * on it until it settles. The job id from that step goes first to the optional accepted listener,
 * then into a TileCacheLayerStatusPollHelper. The resulting GPJobResource is wrapped in a
 * TileCacheStatus and returned.
 */
package com.esri.core.tasks.tilepackage;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.g.a;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

/**
 * A task to submit a tile export request to ArcGISTiledMapService export tiles
 * geoprocessing service and poll for its completion.
 * 
 */
public class RequestAndPollTileCacheTask extends AbstractServiceTask<TileCacheStatus> {
	private static final long serialVersionUID = 1L;
	PollingHelper<GPJobResource, GPJobResource.JobStatus> _pollingHelper = new PollingHelper<GPJobResource, GPJobResource.JobStatus>();

	/**
	 * Only the five-argument constructor sets this; when it is null, no early notice is sent and
	 * only the final result is reported.
	 */
	private TaskListener<TileCacheStatus> _requestAcceptedListener;

	public RequestAndPollTileCacheTask(GenerateTileCacheParams actionInput, String serviceURL,
			UserCredentials credentials) {
		super(actionInput, serviceURL, credentials);
	}

	public RequestAndPollTileCacheTask(GenerateTileCacheParams actionInput, String serviceURL,
			UserCredentials credentials, TaskListener<TileCacheStatus> requestAcceptedListener,
			TaskListener<TileCacheStatus> requestCompleteListener) {
		super(actionInput, serviceURL, credentials, requestCompleteListener);
		_requestAcceptedListener = requestAcceptedListener;
	}

	public void setStatusCallback(TileCacheStatusCallback callback) {
		this._pollingHelper.a(callback);
	}

	@Override
	public TileCacheStatus execute() throws Exception {

		UserCredentials creds = this.getCredentials();

		a submit = new a((GenerateTileCacheParams)this.getActionInput(), this.getServiceURL(),
				creds);
		String jobId = submit.a();

		// This status holds only the URL and job id, so its getStatus() reports SUBMITTED. The
		// nonzero status code matters: TileCacheTask's wrapper forwards only when the code is not
		// 0.
		if (_requestAcceptedListener != null)
			_requestAcceptedListener.onCompletion((short) 1, new TileCacheStatus(this.getServiceURL(), jobId));

		// The poll helper carries the job id, so each status request reads that job's resource
		// under the service URL.
		GPJobResource jobStatus = _pollingHelper.a(1000L, this.getServiceURL(), creds, GPJobResource.JobStatus.NEW_JOB,
				new TileCacheLayerStatusPollHelper(jobId));

		// The completion listener passed to the constructor is handled by AbstractServiceTask, not here.
		return new TileCacheStatus(jobStatus, this.getServiceURL());
	}

}
