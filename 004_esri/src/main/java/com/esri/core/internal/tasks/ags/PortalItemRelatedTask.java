/*
 * Fetches the items related to one portal item. The constructor builds the relatedItems URL from
 * the base URL and item id. fetchRelatedItems requests it with the input's parameters and
 * credentials, then turns each element of the relatedItems array into a PortalItem tied to the
 * portal that the PortalTaskParameters input carries.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalItemRelatedTask extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new PortalItemRelatedTask with the specified parameters.
	 * 
	 * @param portal
	 * @param baseUrl
	 * @param itemId
	 * @param credentials
	 */
	public PortalItemRelatedTask(PortalTaskParameters portal, String baseUrl, String itemId,
			UserCredentials credentials) {
		this(portal, baseUrl, itemId, credentials, null);
	}

	/**
	 * Creates a new PortalItemRelatedTask with the specified parameters and
	 * callback.
	 * 
	 * @param portal
	 * @param baseUrl
	 * @param itemId
	 * @param credentials
	 * @param listener
	 */
	public PortalItemRelatedTask(PortalTaskParameters portal, String baseUrl, String itemId,
			UserCredentials credentials, TaskListener<List<PortalItem>> listener) {
		super(portal, baseUrl + "/content/items/" + itemId + "/relatedItems", credentials, listener);
	}

	public List<PortalItem> fetchRelatedItems() throws Exception {
		// Created up front, so the result is an empty list, not null, when the response is not an
		// object or has no relatedItems.
		List<PortalItem> items = new ArrayList<PortalItem>();

		// The cast needs the action input to still be a PortalTaskParameters; if setActionInput
		// has replaced it with another type, this throws ClassCastException.
		Portal portal = ((PortalTaskParameters) getActionInput()).portal;
		
		JsonParser jsonParser = JsonRequestHandler.fetchJson(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());

		if (JsonHelper.beginObject(jsonParser)) {		
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String field = jsonParser.getCurrentName();
				jsonParser.nextToken();
				// Field names are matched case-sensitively. total is a count that the result does
				// not keep.
				if (field.equals("total")) {
					// skip the total count
					jsonParser.skipChildren();
				} else if (field.equals("relatedItems")) {
					// The value has already been advanced to the array start, so each nextToken
					// here lands on one item until the array closes.
					while(jsonParser.nextToken() != JsonToken.END_ARRAY) {
						items.add(PortalItem.fromJson(jsonParser, portal));
					}
				}
			}
		}

		return items;
	}

	@Override
	public Object execute() throws Exception {
		return fetchRelatedItems();
	}

}
