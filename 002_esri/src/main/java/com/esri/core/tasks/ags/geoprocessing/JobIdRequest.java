/*
 * Carries only a job ID for job-status requests; it sends no query parameters and reports itself
 * as a POST request, which JobStatusTask relies on to keep it as its params.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Map;

/**
 * Geoprocessing Task Request for JobId.
 */
class JobIdRequest extends GPRequestBase {

	private static final long serialVersionUID = 1L;
	private String jobId;

	public JobIdRequest(String jobId) {
		super();
		setJobId(jobId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see GPRequestBase#toRequestParams()
	 */
	@Override
	public Map<String, String> toRequestParams() throws Exception {
		return null;
	}

	@Override
	public boolean isPostRequest() {
		return true;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
}
