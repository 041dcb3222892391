/*
 * Holds the KML file URL, optional folder names and an output spatial reference, and turns them
 * into the form fields of the KML service request. Validate checks only the URL.
 * GenerateRequestParams leaves out any field whose value is absent.
 */
package com.esri.core.internal.action.kml;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.io.JsonStringEncoder;

import java.util.HashMap;
import java.util.Map;

public class KMLFetchLayerInfoParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;
	private String url = null;
	private String[] folders = null;

	private SpatialReference outSpatialReference;

	public KMLFetchLayerInfoParameters(String url, String[] folders, SpatialReference outSpatialReference) {
		this.url = url;
		this.folders = folders;
		this.outSpatialReference = outSpatialReference;

	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new HashMap<String, String>();

		// An empty URL is treated like a missing one and sends no url field.
		if (this.url != null && this.url.length() > 0)
			params.put("url", this.url);

		// The folder names are joined by JsonUtil with "," as separator; a null or empty array
		// sends no folder field.
		if (this.folders != null && this.folders.length > 0)
			params.put("folder", JsonUtil.arrayToJsonString(this.folders, ","));

		if (this.outSpatialReference != null) {
			int wkid = this.outSpatialReference.getID();

			// A well-known ID of zero or more wins, so 4326 is sent as {"wkid":4326}. A negative
			// ID falls back to the WKT text, and with no text no outSR is sent at all.
			if (wkid > -1) {
				params.put("outSR", "{\"wkid\":" + wkid + "}");
			} else {
				String wkt = this.outSpatialReference.getText();
				if (wkt != null) {
					// The WKT is escaped with Jackson's JSON string encoder so that quotes or
					// backslashes inside it keep the embedded JSON valid.
					params.put("outSR", "{\"wkt\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(wkt)) + "\"}");
				}
			}
		}

		return params;
	}


	@Override
	public boolean validate() {
		return ((this.url != null) && this.url.length() > 0);
	}
}
