package com.esri.core.internal.tasks;

import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Abstract Base class for Tasks implementation.
 *  
 */
public abstract class Task<V> implements Callable<V> ,Serializable {

	private static final long serialVersionUID = 1L;

	/** The pool that tasks are submitted to. */
	public static final java.util.concurrent.ExecutorService executor = TaskExecutors.executor;

	TaskListener<V> listener;
	protected final String serviceURL;
	protected UserCredentials credentials;
	/**
	 * Starts as ON_OK and call() only changes it when execute() throws, so a run that returns
	 * normally reports ON_OK.
	 */
	short state = TaskListener.ON_OK; 
	
	protected TaskParameters actionInput;
	
	/**
	 * @param actionInput
	 * @param serviceURL
	 * @param credentials
	 */
	protected Task(TaskParameters actionInput, String serviceURL,
			UserCredentials credentials) {
		// Passing a null listener makes the other constructor install the default listener.
		this(actionInput, serviceURL, credentials, null);
	}

	/**
	 * If no listener is given, a default one printing errors is used.
	 * 
	 * @param actionInput
	 * @param serviceURL
	 * @param credentials
	 * @param listener
	 */
	protected Task(TaskParameters actionInput, String serviceURL,
			UserCredentials credentials, TaskListener<V> listener) {
		this.credentials = credentials;
		this.serviceURL = serviceURL;
		// The default listener ignores completion and only prints errors to standard error.
		this.listener = listener == null ? new TaskListener<V>() {

			@Override
			public void onCompletion(short state, V value) {
			}

			@Override
			public void onError(Throwable throwable) {
			    throwable.printStackTrace();
			}} : listener;

		this.actionInput = actionInput;
	}

	public TaskListener<V> getListener() {
		return listener;
	}

	public void setListener(TaskListener<V> listener) {
		this.listener = listener;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public UserCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	protected ServiceCredentials getServiceCredentials() throws EsriSecurityException  {
		return ServiceCredentials.getInstance(this.serviceURL, this.credentials);
	}
	
	public TaskParameters getActionInput() {
		return actionInput;
	}

	public void setActionInput(TaskParameters actionInput) {
		this.actionInput = actionInput;
	}
	
	/**
	 * A task must implemented execute() method, which
	 * should have the actual logic for the task to perform.
	 * Exceptions thrown here are handled by the call() method
	 * and reported to the listener.
	 * @return the result value
	 * @throws Exception if unable to compute the result
	 */
	public abstract V execute() throws Exception;
	
	/**
	 * the final implementation of Callable interface. All exceptions thrown by
	 * execute() are handled here. The listener in this Task will be notified
	 * with proper event.
	 * 
	 */
	@Override
	public final V call() {
		V result = null;
		try
		{
			// The catch blocks are ordered from most to least specific, so cancellation exceptions
			// never reach the Throwable branch.
			result = execute();
		}
		catch (ExecutionException e) 
		{
			// the inner task failed, so report its cause as an error
			state = TaskListener.ON_ERROR;
			listener.onError(e.getCause() != null ? e.getCause() : e);
		}
		catch (InterruptedException e) 
		{
			// it's ok if we are cancelled. 
			state = TaskListener.ON_CANCEL;
		}
		catch (InterruptedIOException ieio)
		{
			//for those IO 's which are interuptable
			// it's ok if we are cancelled. 
			state = TaskListener.ON_CANCEL;
		}
		catch (Throwable e)
		{
			// If any other failure happens after an interrupt, it is reported as a cancellation,
			// and onError is not called.
			if (Thread.currentThread().isInterrupted())
			{
				//don't report the error
				state = TaskListener.ON_CANCEL;
			}
			else
			{
				state = TaskListener.ON_ERROR;
				listener.onError(e);
			}
		}
		//notify
		finally
		{
			// This runs in finally, so onCompletion fires once per call even if onError throws;
			// the result is null after any exception.
			listener.onCompletion(state, result);
		}
		return result;
	}
}
