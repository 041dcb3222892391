package com.esri.core.internal.tasks;

import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

/**
 * Abstract task responsible for executing and listening to callbacks
 * when performing tasks on a service.
 */
public abstract class AbstractServiceTask<V> extends AbstractTask<V> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only stored and returned by this class; nothing here reads it.
	 */
	ResponseListener responseListener;
	
	protected UserCredentials credentials;
	
	/**
	 * Final, so subclasses must build the full endpoint before calling super; setActionInput or
	 * setCredentials later never change it.
	 */
	protected final String serviceURL;

	/**
	 * Creates a new task with the credentials and service url specified
	 * 
	 * @param actionInput
	 *            Task input for the action
	 * @param serviceURL
	 *            Service URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 */
	protected AbstractServiceTask(final TaskParameters actionInput, final String serviceURL,
			final UserCredentials credentials) {
		// Passes a null listener, which AbstractTask replaces with its default listener that
		// prints errors.
		this(actionInput, serviceURL, credentials, null);
	}

	/**
	 * Creates a new ServiceTask with the credentials, listener and service url
	 * specified. The listener will be notified when the task finishes or error
	 * happens.
	 * 
	 * @param actionInput
	 *            Task input for the action
	 * @param serviceURL
	 *            Service URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 * @param listener
	 *            TaskListener that will be notified for request responses.
	 */
	protected AbstractServiceTask(final TaskParameters actionInput, final String serviceURL,
			final UserCredentials credentials, final TaskListener<V> listener) {
		super(actionInput, listener);
		this.credentials = credentials;
		this.serviceURL = serviceURL;
	}

	/**
	 * Response handler for invoking the web service
	 */
	public ResponseListener getResponseListener() {
		return responseListener;
	}

	/**
	 * Set the web service response handler
	 */
	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	/**
	 * Get the task service URL
	 * 
	 * @return ServiceURL
	 */
	public String getServiceURL() {
		return serviceURL;
	}

	/**
	 * Gets the credential information associated with the service
	 * 
	 * @return the credentials
	 */
	public UserCredentials getCredentials() {
		return credentials;
	}

	/**
	 * Assigns a credential to the service
	 * 
	 * @param credentials
	 *            the credentials to set
	 */
	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Uses the URL and credentials held at call time, so credentials set after construction apply
	 * to later requests.
	 */
	protected CredentialCache getServiceCredentials() throws EsriSecurityException {
		return CredentialCache.forService(serviceURL, credentials);
	}

}
