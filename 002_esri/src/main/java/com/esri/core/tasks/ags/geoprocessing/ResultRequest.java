/*
 * Describes which job result to fetch and builds its query. The job resource and parameter name
 * give the URL path, and toRequestParams adds returnType and outSR.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.HashMap;
import java.util.Map;

/**
 * Geoprocessing Task Request for Results.
 */
class ResultRequest extends GPRequestBase {

	private static final long serialVersionUID = 1L;
	private boolean returnImage;
	private int outSR;
	private int[] ids;
	private GPJobResource jobResource;
	private String parameterName;

	public ResultRequest(GPJobResource resource, String parameterName,
			boolean returnImage) {
		super();
		setJobResource(resource);
		setParameterName(parameterName);
		setReturnImage(returnImage);
	}

	/**
	 * Takes a job and an ID array instead of a parameter name, so parameterName stays null and
	 * returnImage stays false.
	 */
	public ResultRequest(GPJobResource resource, int[] ints) {
		super();
		setJobResource(resource);
		setIds(ints);
	}

	public int[] getIds() {
		return ids;
	}

	public void setIds(int[] ids) {
		this.ids = ids;
	}

	@Override
	public Map<String, String> toRequestParams() throws Exception {
		// For a data result with outSR 0, the map is {returnType=data, outSR=0}; an image request
		// leaves out returnType.
		Map<String, String> params = new HashMap<String, String>();
		if (!returnImage) {
			params.put("returnType", "data");
		}
		params.put("outSR", String.valueOf(outSR));
		return params;
	}

	@Override
	public boolean isPostRequest() {
		return true;
	}

	public GPJobResource getJobResource() {
		return jobResource;
	}

	public void setJobResource(GPJobResource jobInfo) {
		this.jobResource = jobInfo;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public boolean isReturnImage() {
		return returnImage;
	}

	public void setReturnImage(boolean returnImage) {
		this.returnImage = returnImage;
	}
}
