/*
 * Sends a group query to a portal and parses the JSON reply into one page of groups. The
 * constructors append the groups path to the portal URL before passing it to the base task.
 * AbstractTask.call runs execute, which calls fetchGroups, and reports any exception thrown there
 * to the listener with status -1. The groups, total and nextStart read from the reply are joined
 * with the request's query params into the result set.
 */
package com.esri.core.internal.tasks.portal;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalGroup;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * {@link AbstractTask} for performing query request for groups on a Portal.
 * 
 **/
public class GroupSearchTask extends AbstractTask {

	private static final long serialVersionUID = 1L;

	public GroupSearchTask(PortalRequestParams params, String portalUrl, UserCredentials credentials) {
		this(params, portalUrl, credentials, null);
	}

	public GroupSearchTask(PortalRequestParams params, String portalUrl, UserCredentials credentials, TaskListener<PortalQueryResultSet<PortalGroup>> listener) {
		super(params, buildUrl(portalUrl), credentials, listener);
	}

	private static final String buildUrl(String portalUrl){
		return portalUrl + "/community/groups";
	}

	public PortalQueryResultSet<PortalGroup> fetchGroups() throws Exception {
		PortalQueryResultSet<PortalGroup> set = null;
		PortalRequestParams reqParams = (PortalRequestParams) getParams();

		// Here params still means the inherited TaskParams field, because the local
		// PortalQueryParams of the same name is declared only inside the if block below.
		JsonParser parser = JsonRequest.send( url, params.toRequestParams(), getRequestHandler() );

		// If the reply is not a JSON object, no set is built and the method returns null.
		if(JsonUtil.isJsonObject(parser)){
			List<PortalGroup> groups = new ArrayList<PortalGroup>();

			PortalQueryParams params = null;
			PortalQueryParams nextParams = null;

			int total = 0;
			int nextStart = 0;

			// Each pass reads one top-level field name and then steps onto its value. skipChildren
			// passes over an object or array value and leaves a scalar as it is.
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
						groups.add(PortalGroup.fromJson(parser, ((PortalRequestParams) getParams()).portal));
					}
				}
			}

			params = reqParams.getQueryParams();
			// nextParams comes from withNextStart applied to the reply's nextStart, which stays 0
			// if the reply has no such field.
			nextParams = params.withNextStart(nextStart);
			set = new PortalQueryResultSet<PortalGroup>(params, nextParams, total, groups);
		}
		return set;
	}

	@Override
	public Object execute() throws Exception {
		return fetchGroups();
	}
}
