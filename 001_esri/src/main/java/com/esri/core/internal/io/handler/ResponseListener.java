package com.esri.core.internal.io.handler;

import org.apache.http.HttpResponse;

/**
 * Sees the response of a resource request before its content is read.
 */
public interface ResponseListener {

	/**
	 * @return true when the response carries no data for the caller (its content is not read)
	 */
	boolean onResponseInterception(HttpResponse response);
}
