/*
 * Stores either a bare job id after submission or a fetched job resource. When a job resource is
 * present, the getters use it in place of the stored id.
 */
package com.esri.core.tasks.tilepackage;

import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

/**
 * Represents response for a tile cache generation request.
 * 
 */
public class TileCacheStatus {

	private String _serviceUrl;
	private String _jobId;
	private GPJobResource _jobResource;

	TileCacheStatus(String serviceUrl, String jobId) {
		this._serviceUrl = serviceUrl;
		this._jobId = jobId;
	}

	TileCacheStatus(GPJobResource jobResource, String serviceUrl) {
		this._jobResource = jobResource;
		this._serviceUrl = serviceUrl;
	}

	/**
	 * Returns status of the generate tiles job
	 */
	public GPJobResource.JobStatus getStatus() {
		// With no job resource yet, the job counts as SUBMITTED.
		GPJobResource.JobStatus status = GPJobResource.JobStatus.SUBMITTED;
		if (this._jobResource != null)
			status = this._jobResource.getJobStatus();
		return status;
	}

	public String getJobID() {
		String id = this._jobId;
		if (this._jobResource != null)
			id = this._jobResource.getJobID();
		return id;
	}

	public String getUrl() {
		return this._serviceUrl;
	}

	public GPJobResource getJobResource() {
		return _jobResource;
	}
}
