package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

public class PortalItemDataTask extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new PortalItemDataTask with the specified parameters.
	 * 
	 * @param input
	 * @param baseUrl
	 * @param itemId
	 * @param credentials
	 */
	public PortalItemDataTask(PortalTaskParameters input, String baseUrl, String itemId,
			UserCredentials credentials) {
		this(input, baseUrl, itemId, credentials, null);
	}

	/**
	 * Creates a new PortalItemDataTask with the specified parameters and
	 * callback.
	 * 
	 * @param input
	 * @param baseUrl
	 * @param itemId
	 * @param credentials
	 * @param listener
	 */
	public PortalItemDataTask(PortalTaskParameters input, String baseUrl, String itemId,
			UserCredentials credentials, TaskListener<InputStream> listener) {
		// The endpoint is fixed at construction: baseUrl/content/items/<itemId>/data.
		super(input, buildDataUrl(baseUrl, itemId), credentials, listener);
	}

	private final static String buildDataUrl(String portalUrl, String itemId) {
		return portalUrl + "/content/items/" + itemId + "/data";
	};

	public InputStream fetchData() throws Exception {
		// The stream is returned open; nothing in this task closes it, so the receiver must.
		return ResourceFetcher.fetchStream(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());	
	}

	@Override
	public Object execute() throws Exception {
		return fetchData();
	}

}
