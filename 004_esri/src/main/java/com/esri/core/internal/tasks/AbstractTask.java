package com.esri.core.internal.tasks;

import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Abstract class that can be used when creating an action that will be executed
 * on a different thread.
 */
public abstract class AbstractTask<V> implements Serializable, Callable<V> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The constructor never leaves this null, but setListener stores whatever it is given, and
	 * call() uses it on every path.
	 */
	TaskListener<V> listener;
	
	// 1 until the task is canceled (0) or fails (-1)
	short state = 1;	
	
	protected TaskParameters actionInput;

	/**
	 * Creates a new task with the input specified
	 * 
	 * @param actionInput
	 *            Input used when executing the task
	 * @param listener
	 *            TaskListener listener to listen to events raised by the Task.
	 */
	protected AbstractTask(final TaskParameters actionInput, TaskListener<V> listener) {        
		// A null listener becomes one that ignores completion and prints errors, so call() can
		// notify without null checks.
		if (listener == null) {
			listener = new TaskListener<V>() {
				@Override
				public void onCompletion(short taskState, V object) {
				}

				@Override
				public void onError(Throwable e) {
					e.printStackTrace();
				}
			};
		}
		this.listener = listener;
		this.actionInput = actionInput;
	}	

	/**
	 * Get the TaskListener associated with this AbstractTask.
	 *
	 * @return the TaskListener.
	 */
	public TaskListener<V> getListener() {
		return listener;
	}

	/**
	 * Assign a listener to this AbstractTask to react to different states of
	 * the task.
	 *
	 * @param listener
	 *            the TaskListener to be associated with this AbstractTask
	 */
	public void setListener(TaskListener<V> listener) {
		this.listener = listener;
	}

	/**
	 * Retrieves the task input
	 *
	 * @return input for the task
	 */
	public TaskParameters getActionInput() {
		return actionInput;
	}

	/**
	 * Updates the task input for a task
	 *
	 * @param taskInput
	 *            Task Input containing web service parameter
	 */
	public void setActionInput(TaskParameters taskInput) {
		this.actionInput = taskInput;
	}

	/**
	 * Performs the task using the task parameters and returns its result
	 */
	abstract public V execute() throws Exception;

	/**
	 * Performs the task and returns its result
	 */
	@Override
	public final V call() {     
		// Stays null when execute() throws, so listeners then receive null together with state 0
		// or -1.
		V result = null;
		try {
			result = this.execute();

		} catch (ExecutionException e) {
			state = 0;
		} catch (InterruptedException e) {
			state = 0;
		} catch (InterruptedIOException e) {
			// http request was interrupted.
			state = 0;
		}catch (Throwable e) {  			
			// Interruption can surface as other exception types; an interrupted thread counts as
			// cancellation and onError is skipped.
			if(Thread.currentThread().isInterrupted()){
				state = 0;
			}else{
				state = -1;
				listener.onError(e);	
			}		  
		} finally {			
			// Runs on every path, after onError on failure, so each call ends with one completion
			// carrying the final state.
			listener.onCompletion(state, result);
		}

		return result;
	}
}
