/*
 * Fetches the comments of one portal item as a list. The constructor fixes the request URL to the
 * item's comments path. fetchComments sends the action input's request parameters with the service
 * credentials, walks the returned JSON object and builds one PortalItemComment for each element of
 * its comments array. execute, which the task's call runs, returns that list.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItemComment;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalItemCommentsTask extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new PortalItemCommentsTask with the specified parameters.
	 * 
	 * @param input
	 * @param baseUrl
	 * @param itemId
	 * @param credentials
	 */
	public PortalItemCommentsTask(PortalTaskParameters input, String baseUrl, String itemId, UserCredentials credentials) {
		this(input, baseUrl, itemId, credentials, null);
	}

	/**
	 * Creates a new PortalItemCommentsTask with the specified parameters and callback.
	 * 
	 * @param portal
	 * @param baseUrl
	 * @param itemId
	 * @param credentials
	 * @param listener
	 */
	public PortalItemCommentsTask(PortalTaskParameters portal, String baseUrl, String itemId, UserCredentials credentials,
			TaskListener<List<PortalItemComment>> listener) {
		// The URL is plain concatenation with nothing encoded or checked, so an itemId of 42 gives
		// baseUrl + /content/items/42/comments.
		super(portal, baseUrl + "/content/items/" + itemId + "/comments", credentials, listener);
	}

	public List<PortalItemComment> fetchComments() throws Exception {
		JsonParser jsonParser = JsonRequestHandler.fetchJson(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());

		// Stays null when JsonHelper.beginObject reports no object, so callers then get null
		// rather than an empty list; an object without a comments field yields an empty list.
		List<PortalItemComment> comments = null;

		if (JsonHelper.beginObject(jsonParser)) {
			comments = new ArrayList<PortalItemComment>();
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String field = jsonParser.getCurrentName();
				// Moves from the field name to its value, so skipChildren or the array loop starts
				// on that value.
				jsonParser.nextToken();
				if (field.equals("comments")) {
					// Each nextToken lands on the next comment element, which is handed to
					// PortalItemComment.fromJson; the loop ends at the array's END_ARRAY.
					while(jsonParser.nextToken() != JsonToken.END_ARRAY) {
						comments.add(PortalItemComment.fromJson(jsonParser));
					}
				} else
					// skip other fields
					jsonParser.skipChildren();
			}
		}

		return comments;

	}

	@Override
	public Object execute() throws Exception {
		return fetchComments();
	}

}
