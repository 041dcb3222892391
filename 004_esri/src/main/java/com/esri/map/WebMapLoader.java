/*
 * Runs a service task and wraps its result with the credentials used, or its failure, in a
 * LoadResult; call only delegates to loadResult so it can run on an executor. On failure the
 * listener picks the outcome: skip the layer, retry with new credentials, or cancel. Interruption,
 * interrupted IO or a missing listener yields null.
 */
package com.esri.map;

import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMapLayer;

import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

class WebMapLoader <V> implements Callable {

	final AbstractServiceTask<V> task;
	final OnWebMapLoadListener loadListener;
	final com.esri.core.portal.WebMap webMap;
	final WebMapLayer webMapLayer;

	
	public  WebMapLoader(AbstractServiceTask<V> task,
			com.esri.core.portal.WebMap webMap, 
			WebMapLayer webMapLayer,
			OnWebMapLoadListener loadListener) {
		super();
		this.task = task;
		this.loadListener = loadListener;
		this.webMap = webMap;
		this.webMapLayer = webMapLayer;
	}

	/**
	 * Handle errors retrieved while loading content from its source
	 * @param error
	 */
	LoadResult<V> handleLoadError(Exception error) {
		// A null action, or one without an action kind, falls through to the error-only result.
		MapLoadAction action = loadListener.onWebMapLoadError(webMap, webMapLayer,
				null, error, task.getCredentials());
		if (action != null && action.getAction() != null) {
			switch (action.getAction()) {
			case CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER:
				// Skip the non-compliant layer and continue creating the others
				return new LoadResult<V>(error);
			case CONTINUE_OPEN_WITH_THE_PARAMETER:
				// Continue by providing user credentials to the task
				task.setCredentials((UserCredentials) action.getParameter());	
				// The retry goes back through loadResult, so a further failure asks the listener
				// again with the new credentials.
				return loadResult();
			case CANCEL_OPEN:
			default:
				System.out.println("WebMap Action: CANCEL_OPEN");
				break;
			}
		}
		
		// Cancel and unknown actions also end here, returning the same error-only result as a
		// skip.
		return new LoadResult<V>(error);
	}
	
	/**
	 * Execute the task and wrap its result with the credentials used
	 */
	public LoadResult<V> loadResult() {
		try {
			return new LoadResult<V>(task.execute(), task.getCredentials());
		} catch (ExecutionException ex) {
			if (!Thread.currentThread().isInterrupted() && loadListener != null) {
				Throwable cause = ex.getCause();
				// The cause is unwrapped so the listener sees the task's own exception; a cause
				// that is not an Exception is passed on still wrapped.
				return handleLoadError(cause instanceof Exception ? (Exception) cause : ex);
			}
			return null;
		} catch (InterruptedException ex) {
			return null;
		} catch (InterruptedIOException ex) {
			return null;
		} catch (Exception e) {
			if (!Thread.currentThread().isInterrupted()) {
				if(loadListener != null){
					return handleLoadError(e);
				}
			}
			return null;
		}
	}
	
	@Override
	public Object call() throws Exception {
		return loadResult();
	}

	/**
	 * Wrapper for the returned object 
	 **/
	static class LoadResult<V> {
		V value;
		UserCredentials credentials;
		Exception exception;
		LoadResult(V value, UserCredentials credentials) {
			this.value = value;
			this.credentials = credentials;
		}
		public LoadResult(Exception error) {
			this.exception = error;
		}
		public Exception getException() {
			return exception;
		}
	}
}
