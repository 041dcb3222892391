/*
 * Sends the GetMap query built by its parameters to the service URL with the service credentials,
 * and hands back the response body as raw image bytes, with no decoding here.
 */
package com.esri.core.internal.tasks.ogc.wms;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Fetches one map image from a WMS service (GetMap).
 */
public class WmsMapTask extends AbstractServiceTask<byte[]> {

	private static final long serialVersionUID = 1L;

	public WmsMapTask(WmsMapParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public byte[] execute() throws Exception {
		return ResourceFetcher.fetchBytes(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());
	}
}
