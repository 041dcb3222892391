package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.geodatabase.StatusTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatus.Status;

/**
 * Lets PollingHelper read a geodatabase job's status from its status URL.
 */
final class GeodatabaseStatusPollHelper implements PollingHelper.StatusCallback<GeodatabaseStatus, Status> {

	@Override
	public GeodatabaseStatus getStatusObject(String url, UserCredentials credentials) throws Exception {
		GeodatabaseStatus status = new StatusTask(url, credentials, null).execute();
		status.setUpdateUrl(url);
		return status;
	}

	@Override
	public Status getStatus(GeodatabaseStatus status) {
		return status.getStatus();
	}

	/** Completed, completed with errors, a failed import or an unknown (failed) status. */
	@Override
	public boolean isComplete(Status status) {
		return status == null || Status.COMPLETED.equals(status) || Status.COMPLETED_WITH_ERRORS.equals(status)
				|| Status.FAILED_IMPORT_CHANGES.equals(status);
	}

	@Override
	public GeodatabaseStatus determineFailedStatus(Exception e) {
		throw new RuntimeException("The geodatabase job status could not be read.", e);
	}
}
