/*
 * Fetches a JSON value from a service URL and parses it into a ServiceValue. The task has no
 * TaskParams, so getParams returns null.
 */
package com.esri.core.internal.tasks.portal;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.internal.value.ServiceValue;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

public class ValueTask extends AbstractTask {

	private static final long serialVersionUID = 1L;
	
	public ValueTask(String url, UserCredentials credentials) {
		super(null, url, credentials);	
	}
	
	public ServiceValue fetchValue() throws Exception{
		// Passing null sends the request with no parameters, using only the URL and the handler
		// built from the credentials.
		JsonParser parser = JsonRequest.send( url, null, getRequestHandler() );
		ServiceValue value = ServiceValue.fromJson(parser);
		return value;
	}

	@Override
	public Object execute() throws Exception {
		return fetchValue();
	}

}
