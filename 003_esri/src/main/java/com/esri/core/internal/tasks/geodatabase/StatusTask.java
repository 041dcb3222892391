package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatus;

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
		// the request handler asks for JSON (f=json) itself
		JsonParser parser = JsonRequestHandler.fetchJson(getServiceURL(), null, getServiceCredentials());
		try {
			return GeodatabaseStatus.fromJson(parser);
		} finally {
			parser.close();
		}
	}
}
