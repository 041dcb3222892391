package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPMapImage;

import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches an image of a geoprocessing job's result (…/jobs/jobId/results/param): the result,
 * asked for as an image with the export parameters, answers a map image whose href is then
 * fetched.
 */
public class GPResultExportMapTask extends ExportMapTask {

	private static final long serialVersionUID = 1L;

	public GPResultExportMapTask(ExportMapParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public byte[] execute() throws Exception {
		Map<String, String> params = actionInput.generateRequestParams();
		params.put("returnType", "image");
		params.put("f", "json");
		JsonParser parser = JsonRequestHandler.fetchJson(getServiceURL(), params, getServiceCredentials());
		GPMapImage image = new GPMapImage();
		try {
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("value".equals(name)) {
					image.fromJson(parser);
				} else {
					parser.skipChildren();
				}
			}
		} finally {
			parser.close();
		}
		return ResourceFetcher.fetchBytes(image.getHref(), null, getServiceCredentials());
	}
}
