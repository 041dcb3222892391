/*
 * Fetches the items and folders of one user, optionally within a single folder, from a portal. The
 * URL is fixed at construction from the portal URL, user and folder. fetchUserContent then parses
 * the JSON reply into lists that are wrapped in a PortalUserContent.
 */
package com.esri.core.internal.tasks.portal;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalFolder;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalUserContent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * {@link AbstractTask} for fetching the contents of a specified user in a Portal.
 * 
 **/
public class UserContentTask extends AbstractTask {

	private static final long serialVersionUID = 1L;

	public UserContentTask(
			PortalRequestParams params,
			String portalUrl,
			String user,
			String folderId,
			UserCredentials credentials) {
		this(params, portalUrl, user, folderId, credentials, null);
	}

	public UserContentTask(
			PortalRequestParams params,
			String portalUrl,
			String user,
			String folderId,
			UserCredentials credentials,
			TaskListener<PortalUserContent> listener) {
		super(params, buildUrl(portalUrl, user, folderId), credentials, listener);
	}

	/**
	 * For user "user1" and folder "f9" this gives portalUrl + "/content/users/user1/f9". A null
	 * folder or one of only spaces leaves the path at the user.
	 */
	private static final String buildUrl(String portalUrl, String user, String folderId){
		StringBuilder sb = new StringBuilder();
		sb.append(portalUrl);
		sb.append("/content/users/");
		sb.append(user);
		// Blankness is tested on the trimmed folder id, but the untrimmed value is the one
		// appended.
		if (folderId != null && ! "".equals(folderId.trim())) {
			sb.append("/");
			sb.append(folderId);
		}
		return sb.toString();
	}

	public PortalUserContent fetchUserContent() throws Exception {
		List<PortalItem> items = new ArrayList<PortalItem>();
		List<PortalFolder> folders = new ArrayList<PortalFolder>();

		// The inherited params field must be a PortalRequestParams, because items and folders
		// below read its portal through a cast.
		JsonParser parser = JsonRequest.send( url, params.toRequestParams(), getRequestHandler() );

		// A reply that is not a JSON object still yields a content object, with both lists empty.
		if(JsonUtil.isJsonObject(parser)){

			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String code = parser.getCurrentName();
				parser.nextToken();
				// username and currentFolder are read past without being kept. Only the items and
				// folders arrays reach the result.
				if (code.equals("username")) {
					parser.skipChildren();
					continue;
				}else if (code.equals("currentFolder")) {
					parser.skipChildren();
					continue;
				}else if (code.equals("items")) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						items.add(PortalItem.fromJson(parser, ((PortalRequestParams) getParams()).portal));
					}
				}else if (code.equals("folders")) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// Folders are parsed without the portal, unlike items.
						folders.add(PortalFolder.fromJson(parser));
					}
				}
			}
		}

		PortalUserContent content = new PortalUserContent(items, folders);
		return content;
	}

	@Override
	public Object execute() throws Exception {
		return fetchUserContent();
	}

}
