/*
 * Submits an asynchronous job on a feature service and returns the job's status URL. The task
 * parameters are posted to the service URL plus "/" plus operation(), and the raw answer is read
 * as UTF-8 JSON. Only the top-level "statusUrl" field is kept. Subclasses change the job by
 * overriding operation(), as SyncJobTask does with synchronizeReplica.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.ByteArrayHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;

import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Submits an asynchronous createReplica job on a feature service; gives the job's status URL.
 */
public class GenerateJobTask extends AbstractServiceTask<String> {
	private static final long serialVersionUID = 1L;

	public GenerateJobTask(TaskParameters params, String serviceUrl, UserCredentials credentials,
			TaskListener<String> listener) {
		super(params, serviceUrl, credentials, listener);
	}

	/** The operation that the job runs. */
	String operation() {
		// This hook is package-private, so only classes in this package, such as SyncJobTask, can
		// change the operation name that goes into the request path.
		return "createReplica";
	}

	@Override
	public String execute() throws Exception {
		// the job's answer itself (not the result that the JSON handlers wait for)
		byte[] answer = ByteArrayHandler.request(getServiceURL() + "/" + operation(), actionInput.generateRequestParams(),
				getServiceCredentials());
		String text = new String(answer, StandardCharsets.UTF_8);
		JsonParser parser = JsonUtil.createParser(text);
		try {
			String statusUrl = null;
			// If the answer is not a JSON object, the loop never runs, statusUrl stays null, and
			// the exception below is thrown.
			if (parser.nextToken() == JsonToken.START_OBJECT)
				while (parser.nextToken() == JsonToken.FIELD_NAME) {
					String name = parser.getCurrentName();
					parser.nextToken();
					if ("statusUrl".equals(name))
						statusUrl = parser.getText();
					else
						parser.skipChildren();
				}
			// The message holds the whole answer text, so a service error object can be read from
			// the exception.
			if (statusUrl == null)
				throw new Exception(operation() + " gave no status URL: " + text);
			return statusUrl;
		} finally {
			// The parser is closed on both the return path and the exception path.
			parser.close();
		}
	}
}
