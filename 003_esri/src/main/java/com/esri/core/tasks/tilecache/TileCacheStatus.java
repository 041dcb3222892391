package com.esri.core.tasks.tilecache;

import com.esri.core.annotations.Beta;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/***
 * Provides the status of the most recent Generate job.
 * 
 */
@Beta
public class TileCacheStatus {
	private static final String JOB_ID_FIELD = "jobID";
	private static final String SERVICE_URL_FIELD = "serviceUrl";
	/**
	 * A status carries either a plain job ID or a job resource; when a resource is present it
	 * supplies both the ID and the status.
	 */
	private String _serviceUrl;
	private String _jobId;

	private GPJobResource _jobResource;

	TileCacheStatus(String serviceUrl, String jobId) {
		System.out.println("WARNING: TileCacheStatus is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		_serviceUrl = serviceUrl;
		_jobId = jobId;
	}

	TileCacheStatus(GPJobResource jobResource, String serviceUrl) {
		System.out.println("WARNING: TileCacheStatus is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		_jobResource = jobResource;
		_serviceUrl = serviceUrl;
	}

	protected TileCacheStatus() {
		System.out.println("WARNING: TileCacheStatus is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
	}

	/**
	 * Retrieves the status of the job running this GenerateTileCache task.
	 * 
	 * @return The status of the job resource, or SUBMITTED if there is no job
	 *         resource.
	 */
	public GPJobResource.JobStatus getStatus() {
		GPJobResource.JobStatus ret = GPJobResource.JobStatus.SUBMITTED;
		if (_jobResource != null)
			ret = _jobResource.getJobStatus();
		return ret;
	}

	/**
	 * Retrieves the job ID for the most recent GenerateTileCache job. Returns
	 * null if no job has yet been submitted.
	 * 
	 * @return Job ID.
	 */
	public String getJobID() {
		String ret = _jobId;
		// The resource's ID takes precedence over _jobId whenever a resource is set.
		if (_jobResource != null)
			ret = _jobResource.getJobID();
		return ret;
	}

	/**
	 * Retrieves the URL of this task.
	 * 
	 * @return The URL of the GenerateTileCache task.
	 */
	public String getUrl() {
		return _serviceUrl;
	}
	
	/**
	 * 
	 * @return GPJobResource for the most recent GenerateTileCache job.
	 */
	public GPJobResource getJobResource() {
		return _jobResource;
	}

	/**
	 * Restores only the URL and job ID. No job resource is rebuilt, so getStatus on the result
	 * always reports SUBMITTED.
	 */
	public static TileCacheStatus fromJson(JsonParser jsonParser)
			throws Exception {
		if (!JsonUtil.isObjectStart(jsonParser))
			return null;

		TileCacheStatus jobResource = new TileCacheStatus();
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();

			// Move to the value before reading it; unknown fields are skipped together with all
			// their children.
			jsonParser.nextToken();
			if (fieldName.equals(SERVICE_URL_FIELD)) {
				jobResource._serviceUrl = jsonParser.getText();
			} else if (fieldName.equals(JOB_ID_FIELD)) {
				jobResource._jobId = jsonParser.getText();
			} else {
				jsonParser.skipChildren();
			}
		}

		return jobResource;
	}

	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGenerator = JsonUtil.createGenerator(writer);
		jsonGenerator.writeStartObject();

		jsonGenerator.writeStringField(SERVICE_URL_FIELD, _serviceUrl);
		// Writes getJobID() rather than _jobId so that an ID known only through the job resource
		// still reaches the JSON, where fromJson reads it back as a plain job ID.
		jsonGenerator.writeStringField(JOB_ID_FIELD, getJobID());
		jsonGenerator.writeEndObject();

		jsonGenerator.close();

		return writer.toString();
	}
}
