package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

/**
 * Base class for task input parameters.
 *  
 */
public abstract class TaskParameters implements Serializable {
	
	/**
	 * Task is Serializable and holds these parameters, so subclasses must stay serializable along
	 * with it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Validate the correctness of the attributes defined for the
	 * given task input
	 * @return true iff sufficient settings are made, otherwise return false
	 */
	public abstract boolean validate();

	/**
	 * After the {@link #validate()} call, the underlying implementation
	 * should generate request parameters. Some implementation may compose
	 * the HTTP POST /GET request parameters, others may use the raw inputs
	 * and return null.
	 * @return request parameters as key-value pairs
	 */
	public abstract Map<String, String> generateRequestParams() throws Exception;
}
