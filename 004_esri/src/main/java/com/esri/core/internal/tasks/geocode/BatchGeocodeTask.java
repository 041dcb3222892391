package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.BatchGeocodeResult;

/**
 * Raw supertype, so execute() returns Object and listeners are untyped; the actual result is a
 * BatchGeocodeResult.
 */
public class BatchGeocodeTask extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new geocoding task with the credentials and service url specified
	 * 
	 * @param actionInput
	 *            BatchGeocode input for the action
	 * @param serviceURL
	 *            Service URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 */
	public BatchGeocodeTask(TaskParameters actionInput, String serviceURL, UserCredentials credentials) {
		// A null listener is replaced by the default one in AbstractTask.
		this(actionInput, serviceURL, credentials, null);
	}

	/**
	 * Creates a new geocoding task with the credentials and service url specified.
	 * The listener will be notified when the task finishes or error happens.
	 * 
	 * @param actionInput
	 *            BatchGeocode input for the action
	 * @param serviceURL
	 *            Service URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 * @param listener
	 *            TaskListener that will be notified for request responses.
	 */
	public BatchGeocodeTask(TaskParameters actionInput, String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(actionInput, serviceURL, credentials, listener);
	}

	/**
	 * Performs a synchronous batch geocoding operation
	 * 
	 * @return The batch geocoding result.
	 * @throws Exception
	 */
	public BatchGeocodeResult geocode() throws Exception {

		// Requests serviceURL + "/geocodeAddresses". actionInput must be set, and its parameters
		// are regenerated on every call.
		return BatchGeocodeResult.fromJson(JsonRequestHandler.fetchJson(getServiceURL()
				+ "/geocodeAddresses", actionInput.generateRequestParams(), getServiceCredentials()));

	}

	@Override
	public Object execute() throws Exception {

		return geocode();
	}

}
