package com.esri.core.tasks.query.local;

import com.esri.core.internal.tasks.f.a.LocalRelatedRecordsParams;
import com.esri.core.tasks.query.QueryRelatedRecordsParameters;

/**
 * Represents the input parameters for a related records query of a LocalQueryTask.
 */
public class LocalQueryRelatedRecordsParameters extends QueryRelatedRecordsParameters {
	/**
	 * LocalQueryTask casts getParams() back to b, so it relies on this constructor.
	 */
	public LocalQueryRelatedRecordsParameters() {
		_params = new LocalRelatedRecordsParams();
	}
}
