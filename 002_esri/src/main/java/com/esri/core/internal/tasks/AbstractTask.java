package com.esri.core.internal.tasks;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/** A Task is a unit of work to be executed asynchronously. Each task
 * defines its own operation and rules (ie parameters and callbacks) for
 * how to handle the results.
 *	
 * AbstractTask is the base class that serves as a superclass to all tasks.
**/

public abstract class AbstractTask<V> implements Serializable, Callable<V> {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	protected final String url;
	protected TaskParams params;
	protected UserCredentials credentials;
	TaskListener<V> listener;
	ResponseListener responseListener;
	
	/**
	 * Reported to onCompletion: it stays 1 when execute returns, becomes 0 on interruption or
	 * cancellation, and -1 on any other failure.
	 */
	short status = 1;

	/**
	 * Constructs a new Task.
	 * @param params the task parameters.
	 * @param url the service URL.
	 * @param credentials the service credentials.
	 */
	protected AbstractTask(TaskParams params, String url, UserCredentials credentials) {
		this(params, url, credentials, null);
	}

	/**
	 * Constructs a new Task.
	 * @param params the task parameters.
	 * @param url the service URL.
	 * @param credentials the security credentials.
	 * @param listener the task listener.
	 */
	@SuppressWarnings("unchecked")
	protected AbstractTask(TaskParams params, String url, UserCredentials credentials, TaskListener<V> listener) 
	{
		this.credentials = credentials;		
		this.url = url;
		//If no listener is defined, create one that just prints the stack trace to stderr
		this.listener = (listener == null) ? new TaskListener<V>() {
			@Override
			public void onCompletion(short status, V results) {}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
			}
		} : listener;
		this.params = params;
	}

	public TaskListener<V> getListener() {
		return listener;
	}

	public void setListener(TaskListener<V> listener) {
		this.listener = listener;
	}


	public ResponseListener getResponseListener() {
		return responseListener;
	}

	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	public String getUrl() {
		return url;
	}

	public UserCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}



	protected RequestHandler getRequestHandler() throws EsriSecurityException {
		return RequestHandler.create(url, credentials);
	}

	public TaskParams getParams() {
		return params;
	}

	public void setParams(TaskParams params) {
		this.params = params;
	}

	public abstract V execute() throws Exception;

	/**
	 * Exceptions never escape: the result is null on any failure. Interruption-type failures set
	 * status 0 and skip onError; any other throwable sets -1 and is passed to onError.
	 */
	@Override
	public final V call() {
		V result = null;
		try {
			result = execute();
			return result;
		}  catch (ExecutionException e) {
			status = 0;  
			return null;
		} catch (InterruptedException e) {
			status = 0;  
			return null;
		} catch (InterruptedIOException e) {
			status = 0;  
			return null;
		} catch (Throwable e) {
			// A throwable raised while the thread is interrupted counts as cancellation, not as an
			// error.
			if (Thread.currentThread().isInterrupted()) {
				status = 0;  
				return null;
			}
			status = -1;
			listener.onError(e);
			return null;
		} finally {
			// Runs on every path, including after onError, so the listener receives exactly one
			// completion with the final status. The result is null unless execute returned
			// normally.
			listener.onCompletion(status, result);
		}
	}
}
