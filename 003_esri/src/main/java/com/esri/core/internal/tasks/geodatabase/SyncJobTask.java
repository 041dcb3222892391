package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.io.UserCredentials;

/**
 * Submits an asynchronous synchronizeReplica job on a feature service; gives the job's status URL.
 */
public class SyncJobTask extends GenerateJobTask {
	private static final long serialVersionUID = 1L;

	public SyncJobTask(TaskParameters params, String serviceUrl, UserCredentials credentials,
			TaskListener<String> listener) {
		super(params, serviceUrl, credentials, listener);
	}

	@Override
	String operation() {
		return "synchronizeReplica";
	}
}
