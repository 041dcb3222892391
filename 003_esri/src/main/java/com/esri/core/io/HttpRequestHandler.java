package com.esri.core.io;

/**
 * Singleton holding the HttpRequestListener used for requests to the server.
 */
public class HttpRequestHandler
{
	/**
	 * Created on the first call to getInstance. The listener stays null until set and is shared by
	 * every caller.
	 */
	private static HttpRequestHandler instance;
	HttpRequestListener httpRequestListener;

	/**
	 * Gets the HTTP request handler instance.
	 * 
	 * @return A HttpRequestHandler object.
	 */
	public static HttpRequestHandler getInstance()
	{
		if (instance == null)
			instance = new HttpRequestHandler();
		return instance;
	}

	private HttpRequestHandler()
	{
	}

	/**
	 * Gets the listener.
	 * 
	 * @return the listener
	 */
	public HttpRequestListener getHttpRequestListener()
	{
		return httpRequestListener;
	}

	/**
	 * Sets the listener.
	 * 
	 * @param httpRequestListener
	 *            the listener
	 */
	public void setHttpRequestListener(HttpRequestListener httpRequestListener)
	{
		this.httpRequestListener = httpRequestListener;
	}

}
