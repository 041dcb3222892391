/*
 * Plugs geodatabase status polling into PollingHelper's callback: each poll gets a status object
 * for the status URL, pulls out its Status, and asks isComplete whether polling can stop.
 */
package com.esri.core.tasks.gdb;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.gdb.GeodatabaseStatusRequest;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.gdb.GeodatabaseStatusInfo.Status;

final class GeodatabaseStatusPollHelper implements PollingHelper.StatusCallback<GeodatabaseStatusInfo, Status> {

	@Override
	public GeodatabaseStatusInfo getStatusObject(String statusURL, UserCredentials credentials) throws Exception {
		GeodatabaseStatusInfo status = null;

		if (statusURL != null) {
			GeodatabaseStatusRequest sp = new GeodatabaseStatusRequest(statusURL, credentials);
			status = sp.execute();
		} else {
			// A null URL gives a status that the constructor marks FAILED with an error, so
			// isComplete ends polling at once.
			status = new GeodatabaseStatusInfo(statusURL);
		}
		return status;
	}

	@Override
	public Status getStatus(GeodatabaseStatusInfo operationStatus) {
		Status status = operationStatus.getStatus();
		return status;
	}

	@Override
	public boolean isComplete(Status discreteStatus) {
		// Only these four statuses end polling; any other status, including null from an unknown
		// status string, keeps it going.
		return Status.COMPLETED.equals(discreteStatus) || Status.COMPLETED_WITH_ERRORS.equals(discreteStatus)
				|| Status.FAILED_IMPORT_CHANGES.equals(discreteStatus) || Status.FAILED.equals(discreteStatus);
	}

}
