package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorSuggestionResult;

import java.util.List;

/**
 * SuggestTask class provides access to the Locator Service suggest operation,
 * which returns search-text suggestions for a partially typed address.
 */
public class SuggestTask extends AbstractServiceTask {

	/**
	 * Changing this value makes SuggestTask instances serialized with it fail to deserialize.
	 */
	private static final long serialVersionUID = -8460458048146548887L;

	/**
	 * Appended as-is, so a serviceURL ending in "/" yields "//suggest".
	 */
	private static final String suggestPath = "/suggest";

	/**
	 * Creates a new Suggest task with the credentials and service url
	 * specified.
	 * 
	 * @param actionInput
	 *            Suggest input for the task
	 * @param serviceURL
	 *            Service URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 */
	public SuggestTask(TaskParameters actionInput, String serviceURL, UserCredentials credentials) {
		this(actionInput, serviceURL, credentials, null);
	}

	/**
	 * Creates a new ServiceTask with the credentials, listener and service url
	 * specified. The listener will be notified when the task finishes or error
	 * happens.
	 * 
	 * @param actionInput
	 *            Suggest input for the action
	 * @param serviceURL
	 *            Service URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 * @param listener
	 *            TaskListener that will be notified for request
	 *            responses.
	 */
	public SuggestTask(TaskParameters actionInput, String serviceURL, UserCredentials credentials,
			TaskListener listener) {
		super(actionInput, serviceURL, credentials, listener);
	}

	/**
	 * Performs a synchronous suggestion search operation using text input in
	 * the Suggest input to return a list of suggestions as results.
	 * 
	 * @return A list of suggestion results
	 * @throws Exception
	 */
	public List<LocatorSuggestionResult> suggest() throws Exception {

		// Any TaskParameters is accepted; its generateRequestParams() output is sent unchanged and
		// rebuilt on each call.
		return LocatorSuggestionResult.fromJson(JsonRequestHandler.fetchJson(getServiceURL() + suggestPath,
				actionInput.generateRequestParams(), getServiceCredentials()));
	}

	/**
	 * Returns Object because of the raw supertype; the value is a List of LocatorSuggestionResult.
	 */
	@Override
	public Object execute() throws Exception {

		return suggest();
	}
}
