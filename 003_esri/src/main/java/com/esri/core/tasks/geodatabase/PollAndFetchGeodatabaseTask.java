/*
 * Waits for a geodatabase job to finish and wraps its result as a downloadable ServerFile. call()
 * hands the job's status URL, taken from the start status, to PollingHelper together with
 * GeodatabaseStatusPollHelper, which reads each status and judges completion. A callback set
 * before call() hears each status.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ServerFile;

import java.util.concurrent.Callable;

/**
 * Polls a generate job until it is complete and gives the file of its result.
 */
class PollAndFetchGeodatabaseTask implements Callable<ServerFile> {
	private final GeodatabaseStatus start;
	private final UserCredentials credentials;
	private GeodatabaseStatusCallback statusCallback;

	PollAndFetchGeodatabaseTask(GeodatabaseStatus start, UserCredentials credentials) {
		this.start = start;
		this.credentials = credentials;
	}

	void setStatusCallback(GeodatabaseStatusCallback statusCallback) {
		this.statusCallback = statusCallback;
	}

	@Override
	public ServerFile call() throws Exception {
		PollingHelper<GeodatabaseStatus, GeodatabaseStatus.Status> helper = new PollingHelper<GeodatabaseStatus, GeodatabaseStatus.Status>();
		helper.addStatusCallback(statusCallback);
		GeodatabaseStatus status = helper.poll(1000L, start.getUpdateUrl(), credentials, GeodatabaseStatus.Status.PENDING,
				new GeodatabaseStatusPollHelper());
		// isComplete also accepts failure states such as FAILED_IMPORT_CHANGES, so a finished poll
		// need not have a result. In that case this throws, naming the status, or "cancelled" for
		// null.
		if (status == null || status.getResultUrl() == null)
			throw new RuntimeException("The geodatabase job ended without a result: "
					+ (status == null ? "cancelled" : status.getStatus()));
		ServerFile file = new ServerFile(status.getResultUrl());
		file.setCredentials(credentials);
		return file;
	}
}
