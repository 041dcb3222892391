/*
 * Builds the fixed two-entry request map for a WMS GetCapabilities call. It has no settings, sends
 * no VERSION, and validate always returns true.
 */
package com.esri.core.internal.tasks.ogc.wms;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a WMS GetCapabilities request.
 */
public class WmsCapabilitiesParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("SERVICE", "WMS");
		params.put("REQUEST", "GetCapabilities");
		return params;
	}

	@Override
	public boolean validate() {
		return true;
	}
}
