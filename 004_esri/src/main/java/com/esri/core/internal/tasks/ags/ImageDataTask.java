package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;

public class ImageDataTask extends AbstractServiceTask<byte[]> {

	private static final long serialVersionUID = 1L;

	public ImageDataTask(String serviceURL, UserCredentials credentials) {
		this(serviceURL, credentials, null);
	}

    /**
	 * Creates a new Task with the credentials and service url specified
	 * 
	 * @param serviceURL
	 *            Service URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 * @param listener
	 *            TaskListener that will be notified for request responses.
	 */
	public ImageDataTask(String serviceURL, UserCredentials credentials, TaskListener<byte[]> listener) {
		// Null parameters: this task sends no request parameters.
		super(null, serviceURL, credentials, listener);
	}

	public byte[] fetchImageBytes() throws Exception {
	
		// Passes null rather than actionInput, so setActionInput has no effect on the request.
		return ResourceFetcher.fetchBytes(serviceURL, null, getServiceCredentials());
	}

	@Override
	public byte[] execute() throws Exception {
		return fetchImageBytes();
	}

}
