package com.esri.core.tasks.query.local;

import com.esri.core.internal.tasks.f.a.LocalQueryParams;
import com.esri.core.tasks.query.QueryParameters;

/**
 * Represents the input parameters for a LocalQueryTask.
 */
public class LocalQueryParameters extends QueryParameters {
	/**
	 * LocalQueryTask casts getParams() back to a, so it relies on this constructor.
	 */
	public LocalQueryParameters() {
		super(new LocalQueryParams());
	}
}
