/*
 * Base for geoprocessing job requests that send no query parameters and are always marked as POST
 * requests; subclasses override toRequestParams when they carry parameters.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskParams;

import java.util.Map;

/**
 * Geoprocessing Task Request Base.
 * 
 */

class GPRequestBase extends TaskParams {

	private static final long serialVersionUID = 1L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.esri.core.internal.tasks.TaskParams#toRequestParams()
	 */
	@Override
	public Map<String, String> toRequestParams() throws Exception {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.esri.core.internal.tasks.TaskParams#isPostRequest()
	 */
	@Override
	public boolean isPostRequest() {
		return true;
	}

	GPRequestBase() {
	}
}
