package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

/**
 * This class provides a common interface for all operation input from which a 
 * request can be created.
 */
public abstract class TaskParameters implements Serializable {
	
	/**
	 * Tasks are Serializable and hold their parameters, so every subclass field must be
	 * serializable or transient for a task to serialize.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns a request map based on the implementation of this abstract
	 * class.
	 * 
	 * @return Returns the request map based on passed in parameters.
	 */
	public abstract Map<String, String> generateRequestParams() throws Exception; 

	/**
	 * Validates the input passed into the Task
	 * 
	 * @return Returns true if the input is valid; false otherwise.
	 */
	public abstract boolean validate(); 

}
