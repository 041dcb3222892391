/*
 * Concrete async job task. Running it submits the job and then polls until the job finishes, but
 * only if the params' polling flag is set; Geoprocessor.submitJob clears the flag to get the job
 * back right after submission.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

class SubmitJobTask extends AsyncJobTask {
	private static final long serialVersionUID = 1L;

	public SubmitJobTask(GPTaskParams params, String url, UserCredentials usercreds, TaskListener listener) {
		super(params, url, usercreds, listener);
	}

	public SubmitJobTask(GPTaskParams params, String url, UserCredentials usercreds) {
		super(params, url, usercreds);
	}

	public GPJobResource submitRequest() throws Exception {
		return(submitAndPoll(((GPTaskParams)getParams()).isPolling()));
	}

	@Override
	public Object performTask() throws Exception {
		return submitRequest();
	}
}
