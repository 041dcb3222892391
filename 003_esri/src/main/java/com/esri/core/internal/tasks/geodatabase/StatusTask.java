package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatus;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Reads the status of a geodatabase job from its status URL.
 */
public class StatusTask extends AbstractServiceTask<GeodatabaseStatus> {
	private static final long serialVersionUID = 1L;

	public StatusTask(String statusUrl, UserCredentials credentials, TaskListener<GeodatabaseStatus> listener) {
		super(null, statusUrl, credentials, listener);
	}

	@Override
	public GeodatabaseStatus execute() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		JsonParser parser = JsonRequestHandler.fetchJson(getServiceURL(), params, getServiceCredentials());
		try {
			return GeodatabaseStatus.fromJson(parser);
		} finally {
			parser.close();
		}
	}
}
