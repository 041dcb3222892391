/*
 * Submits an export-tile-cache job to the service and then follows it until the job stops.
 * runExportJob builds an ExportTileCacheSubmitTask from the stored parameters, URL and
 * credentials, and gets a job id from submitJob. It then tells statusListener about that id and
 * hands the id to a JobStatusPoller inside jobPoller, which polls from the NEW_JOB state. The
 * final job resource comes back wrapped in an ExportTileCacheStatus. startPolling sets callbacks
 * on the same jobPoller instance that runExportJob later polls with.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.tilecache.ExportTileCacheSubmitTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

class ExportTileCacheJob extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;

	private TaskListener<ExportTileCacheStatus> statusListener;

	/**
	 * One poller per job, shared by startPolling (callbacks) and runExportJob (the actual
	 * polling).
	 */
	PollingHelper<TileCacheJobResource, GPJobResource.JobStatus> jobPoller = new PollingHelper<TileCacheJobResource, GPJobResource.JobStatus>();
	
	/**
	 * Read only once in runExportJob, just before submitJob, so setting it after submission does
	 * not reach the submit task.
	 */
	private boolean cancelled;
	
	
	public ExportTileCacheJob(ExportTileCacheParameters params, String url, UserCredentials credential) {
		super(params, url, credential);
	}
	
	public ExportTileCacheJob(ExportTileCacheParameters params, String url,
			UserCredentials credential,
			TaskListener<ExportTileCacheStatus> statusListener, TaskListener<ExportTileCacheStatus> listener) {
		super(params, url, credential, listener);
		this.statusListener = statusListener;
	}

	public void startPolling(ExportTileCacheStatusCallback statusCallback, CallbackListener<?> callback) {
		jobPoller.setCallbacks(statusCallback, callback);
	}
	
	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	public ExportTileCacheStatus runExportJob() throws Exception {
		
		UserCredentials credential = getCredentials();
		ExportTileCacheSubmitTask exportJob = new ExportTileCacheSubmitTask((ExportTileCacheParameters) getActionInput(), getServiceURL(), credential, new TaskListener<String>() {
			
			@Override
			public void onError(Throwable error) {
				// A submit failure goes to this job's own listener, first as onError and then as
				// onCompletion with state -1 and a null result.
				TaskListener<ExportTileCacheStatus> listener1 = (TaskListener<ExportTileCacheStatus>) ExportTileCacheJob.this.getListener();
				if (listener1 != null) {
					listener1.onError(error);
					listener1.onCompletion((short)-1, null);
				}
			}
			
			@Override
			public void onCompletion(short state, String response) {
				// nothing to do here, the job id is returned by submitJob()
			}
		});
		// Only a true flag is forwarded; the submit task keeps its own default otherwise.
		if (cancelled) {
			exportJob.setCancelled(cancelled);
		}
		String jobID = exportJob.submitJob();
		
		// The job id is reported with state 1 before polling begins, so a caller can track or
		// cancel the job while it runs.
		if (statusListener != null) {
			statusListener.onCompletion((short) 1, new ExportTileCacheStatus(getServiceURL(), jobID));
		}
		
		// JobStatusPoller supplies the status request and the terminal-state test; the returned
		// resource is whatever the poller ends with.
		TileCacheJobResource jobResource = jobPoller.poll(5000L, getServiceURL(), credential, GPJobResource.JobStatus.NEW_JOB, new JobStatusPoller(jobID));
		return new ExportTileCacheStatus(jobResource, getServiceURL());
	}
	
	@Override
	public Object execute() throws Exception {
		return runExportJob();
	}
	
}
