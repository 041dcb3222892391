/*
 * Lists the items and folders of one portal user, optionally within one folder. buildContentUrl
 * fixes the request URL at construction. fetchUserContent requests it with the input's parameters
 * and credentials. It parses the items array into PortalItem objects tied to the input's portal
 * and the folders array into PortalFolder objects, then wraps both lists in a PortalUserContent.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalFolder;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalUserContent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalUserContentTask extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new PortalUserContentTask with the specified parameters.
	 * 
	 * @param input
	 * @param baseUrl
	 * @param userName
	 * @param folderId
	 * @param credentials
	 */
	public PortalUserContentTask(PortalTaskParameters input, String baseUrl, String userName,
			String folderId, UserCredentials credentials) {
		this(input, baseUrl, userName, folderId, credentials, null);
	}

	/**
	 * Creates a new PortalUserContentTask with the specified parameters and
	 * callback.
	 * 
	 * @param input
	 * @param baseUrl
	 * @param userName
	 * @param folderId
	 * @param credentials
	 * @param listener
	 */
	public PortalUserContentTask(PortalTaskParameters input, String baseUrl, String userName,
			String folderId, UserCredentials credentials, TaskListener<PortalUserContent> listener) {
		super(input, buildContentUrl(baseUrl, userName, folderId), credentials,
				listener);
	} 

	private final static String buildContentUrl(String baseUrl,
			String userName, String folderId) {
		StringBuilder pathBuilder = new StringBuilder().append(baseUrl)
		.append("/content/users/").append(userName);

		// The folder segment is added only when folderId has text after trimming. User u with
		// folder f gives baseUrl/content/users/u/f, while a null, empty or blank folderId gives
		// baseUrl/content/users/u. A non-blank id is appended untrimmed.
		if (folderId != null && !"".equals(folderId.trim())) {
			pathBuilder.append("/").append(folderId);
		}
		return pathBuilder.toString();
	}

	public PortalUserContent fetchUserContent() throws Exception {

		// Both lists start empty, so a response that is not an object, or that lacks items or
		// folders, still yields a PortalUserContent holding empty lists rather than nulls.
		List<PortalItem> items = new ArrayList<PortalItem>();
		List<PortalFolder> folders = new ArrayList<PortalFolder>();
		
		JsonParser jp = JsonRequestHandler.fetchJson(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());

		if (JsonHelper.beginObject(jp)) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String field = jp.getCurrentName();
				// Steps from the field name onto its value; the branches below all start from that
				// value token.
				jp.nextToken();
				// username and currentFolder are read past with skipChildren, which consumes a
				// nested object or array whole and leaves a scalar value where it is.
				if (field.equals("username")) {
					jp.skipChildren();
				} else if (field.equals("currentFolder")) {
					jp.skipChildren();
				} else if (field.equals("items")) {
					// Each element is handed to PortalItem.fromJson with the portal from the
					// PortalTaskParameters input; the loop ends at the array's END_ARRAY.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						items.add(PortalItem.fromJson(jp, ((PortalTaskParameters) getActionInput()).portal));
					}
				} else if (field.equals("folders")) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						folders.add(PortalFolder.fromJson(jp));
					}

				}
			}
		}

		return new PortalUserContent(items, folders);

	}

	@Override
	public Object execute() throws Exception {
		return fetchUserContent();
	}

}
