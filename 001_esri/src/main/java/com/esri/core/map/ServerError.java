package com.esri.core.map;

import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonParser;

/**
 * An error that a service reported for a job or request, or that the client met while it asked.
 */
public class ServerError {

	private final Throwable throwable;

	public ServerError(String message) {
		this.throwable = new EsriServiceException(message);
	}

	public ServerError(Exception e) {
		this.throwable = e;
	}

	/**
	 * The error of the service's error JSON ({"code": .., "message": .., "details": [..]}), or null
	 * unless the parser is on its START_OBJECT.
	 */
	public static ServerError fromJson(JsonParser parser) {
		EsriServiceException e = EsriServiceException.fromJson(parser);
		return e == null ? null : new ServerError(e);
	}

	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public String toString() {
		return "ServerError [" + throwable + "]";
	}
}
