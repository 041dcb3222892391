/*
 * Fetches a feature service's root JSON with the task's credentials and builds a FeatureServerInfo
 * from the parser.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.value.FeatureServerInfo;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

/**
 * Reads a feature service's info.
 */
public class ServerInfoTask extends AbstractServiceTask<FeatureServerInfo> {
	private static final long serialVersionUID = 1L;

	public ServerInfoTask(String url, UserCredentials credentials, TaskListener<FeatureServerInfo> listener) {
		// No parameters object is given, so the request carries no values of its own.
		super(null, url, credentials, listener);
	}

	@Override
	public FeatureServerInfo execute() throws Exception {
		// the request handler asks for JSON (f=json) itself
		JsonParser parser = JsonRequestHandler.fetchJson(getServiceURL(), null, getServiceCredentials());
		try {
			return FeatureServerInfo.fromJson(parser);
		} finally {
			// The parser is closed after fromJson returns or throws, so its stream is released
			// either way.
			parser.close();
		}
	}
}
