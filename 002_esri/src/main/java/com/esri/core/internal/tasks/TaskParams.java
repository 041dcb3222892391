package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

/** TaskParams is the base class that serves as a superclass to all task parameters.

**/

public abstract class TaskParams implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Named request parameters; building them may throw.
	 */
	public abstract Map<String, String> toRequestParams() throws Exception;

	public abstract boolean isPostRequest();

}
