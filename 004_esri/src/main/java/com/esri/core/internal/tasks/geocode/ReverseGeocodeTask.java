package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;

/**
 * This class performs a reverse geocoding operation using the ArcGIS Server Locator service
 */
public class ReverseGeocodeTask extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new reverse geocoding task with the credentials and service url specified
	 * 
	 * @param actionInput
	 *            ReverseGeocode input for the action
	 * @param serviceURL
	 *            Service URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 */
	public ReverseGeocodeTask(ReverseGeocodeParameters actionInput, String serviceURL, UserCredentials credentials) {
		// A null listener is replaced by the default one in AbstractTask.
		this(actionInput, serviceURL, credentials, null);
	}

	/**
	 * Creates a new reverse geocoding task with the credentials and service url specified.
	 * The listener will be notified when the task finishes or error happens.
	 * 
	 * @param actionInput
	 *            ReverseGeocode input for the action
	 * @param serviceURL
	 *            Service URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 * @param listener
	 *            TaskListener that will be notified for request responses.
	 */
	public ReverseGeocodeTask(ReverseGeocodeParameters actionInput, String serviceURL,
			UserCredentials credentials, TaskListener<LocatorReverseGeocodeResult> listener) {
		// Constructors accept only ReverseGeocodeParameters, but setActionInput can later replace
		// them with any TaskParameters.
		super(actionInput, serviceURL, credentials, listener);
	}

	/**
	 * Performs a synchronous reverse geocoding operation
	 * 
	 * @return A candidate of reverse geocoding.
	 * @throws Exception
	 */
	public LocatorReverseGeocodeResult reverseGeocode() throws Exception {

		// Requests serviceURL + "/reverseGeocode" with parameters regenerated from the current
		// actionInput on each call.
		return LocatorReverseGeocodeResult.fromJson(JsonRequestHandler.fetchJson(getServiceURL() + "/reverseGeocode",
				actionInput.generateRequestParams(), getServiceCredentials()));
	}

	/**
	 * Returns Object because of the raw supertype; the value is a LocatorReverseGeocodeResult.
	 */
	@Override
	public Object execute() throws Exception {

		return reverseGeocode();
	}

}
