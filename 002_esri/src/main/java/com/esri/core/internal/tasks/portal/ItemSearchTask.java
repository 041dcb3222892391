/*
 * Runs an item search against a portal's search endpoint and turns the JSON reply into one page of
 * items. The constructors build the URL, and execute delegates to fetchItems, so a parse or
 * network failure surfaces through AbstractTask.call to the listener. The result set combines the
 * request's query params, the params for the following page, the reported total and the parsed
 * items.
 */
package com.esri.core.internal.tasks.portal;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * {@link AbstractTask} for performing item query request on a Portal.
 * 
 **/
public class ItemSearchTask extends AbstractTask {

	private static final long serialVersionUID = 1L;

	public ItemSearchTask(PortalRequestParams params, String portalUrl, UserCredentials credentials) {
		this(params, portalUrl, credentials, null);
	}

	public ItemSearchTask(PortalRequestParams params, String portalUrl, UserCredentials credentials, TaskListener<PortalQueryResultSet<PortalItem>> listener) {
		super(params, buildUrl(portalUrl), credentials, listener);
	}

	private static final String buildUrl(String portalUrl){
		return portalUrl + "/search";
	}

	public PortalQueryResultSet<PortalItem> fetchItems() throws Exception {
		PortalQueryResultSet<PortalItem> set = null;
		PortalRequestParams reqParams = (PortalRequestParams) getParams();

		// The field params, not the later local of the same name, supplies the request parameters,
		// and they are the same object as reqParams.
		JsonParser parser = JsonRequest.send( url, params.toRequestParams(), getRequestHandler());

		// A reply that is not a JSON object leaves set null, and that null is what the caller
		// receives.
		if(JsonUtil.isJsonObject(parser)){

			List<PortalItem> items = new ArrayList<PortalItem>();

			PortalQueryParams params = null;
			PortalQueryParams nextParams = null;

			int total = 0;
			int nextStart = 0;

			while ( parser.nextToken() != JsonToken.END_OBJECT ) {
				String code = parser.getCurrentName();
				parser.nextToken();
				if (code.equals("query")) {
					parser.skipChildren();	
					continue;
				}else if (code.equals("total")) {
					total = parser.getIntValue();
					continue;
				}else if (code.equals("start")) {
					parser.skipChildren();
					continue;
				}else if (code.equals("num")) {
					parser.skipChildren();
					continue;
				}else if (code.equals("nextStart")) {
					nextStart = parser.getIntValue();
					continue;
				}else if (code.equals("results")) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// Every element of the results array becomes a PortalItem tied to the
						// request's portal, which the PortalRequestParams constructor guarantees
						// is non-null.
						items.add(PortalItem.fromJson(parser, ((PortalRequestParams) getParams()).portal));
					}
				}
			}

			params = reqParams.getQueryParams();
			// If the reply lacks nextStart, withNextStart receives 0, and total likewise stays 0
			// without a total field.
			nextParams = params.withNextStart(nextStart);
			set = new PortalQueryResultSet<PortalItem>(params, nextParams, total, items);
		}

		return set;
	}


	@Override
	public Object execute() throws Exception {
		return fetchItems();
	}
}
