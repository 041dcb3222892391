package com.esri.core.internal.tasks;

/**
 * The listener interface for completion of the a task.
 * Task listeners must implements this interface. This
 * interface also serves as a marked interface for Task
 * Listener types.
 * 
 */
public interface TaskListener<V> {
	
	/**
	 * On task successful completion
	 */
	public final static short ON_OK = 1;
	
	/**
	 * On task cancellation
	 */
	public final static short ON_CANCEL = 0;
	
	
	/**
	 * On task failure
	 */
	public final static short ON_ERROR = -1;
	
	/**
	 * Called when the task ends, whether it succeeded, was cancelled or failed
	 * @param state state
	 * @param value result value, may be null
	 */
	public void onCompletion(short state, V value);
	/**
	 * on exception is thrown after task begin running
	 * Note that exceptions cause by task cancellation is not 
	 * delivered to the listener.
	 * @param throwable exception
	 */
	public void onError(Throwable throwable);
}
