/*
 * Fetches layer information for a KML file by sending the parameters' request map to the KML
 * utility service and parsing the JSON reply into a KMLLayerInfo. The constructor rejects
 * parameters without a file URL. Execute then builds the request, hands the parser and listener to
 * KMLLayerInfo.fromJson, and closes the parser afterwards.
 */
package com.esri.core.internal.action.kml;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;

import org.codehaus.jackson.JsonParser;

public class KMLFetchLayerInfo extends AbstractServiceTask<KMLLayerInfo> {
	/**
	 * Every instance posts to this shared service address; the system property "esri.kml.url"
	 * replaces it.
	 */
	static String defaultUrl = System.getProperty("esri.kml.url", "http://utility.arcgis.com/sharing/kml");
	private static final long serialVersionUID = 1L;

	private CallbackListener<Object> listener;

	/**
	 * Action to get a KMLLayerInfo via the KML utility service.
	 */
	public KMLFetchLayerInfo(KMLFetchLayerInfoParameters parameters, CallbackListener<Object> listener) {
		super(parameters, defaultUrl, null);
		this.listener = listener;
		// A null or empty KML URL fails validate(), so construction throws before any request can
		// go out without its url field.
		if (!parameters.validate()) {
			throw new EsriServiceException("KML file's URL is missing");
		}
	}


	@Override
	public KMLLayerInfo execute() throws Exception {
		JsonParser jsonParser = JsonRequestHandler.getJsonParser(this.serviceURL, this.actionInput.generateRequestParams(), null);
		try {
			return KMLLayerInfo.fromJson(jsonParser,this.listener);
		} finally {
			// The parser is closed whether parsing returns normally or throws.
			if (!jsonParser.isClosed())
				jsonParser.close();
		}
	}
}
