/*
 * Chooses between REST and KVP requests from the parameters. validate demands a layer or a
 * template. A filled-in template is then fetched with no query parameters, and otherwise the
 * GetTile query goes to the service URL.
 */
package com.esri.core.internal.tasks.ogc.wmts;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Fetches one WMTS tile: from the filled-in URL template (REST), else by GetTile on the service URL
 * (KVP).
 */
public class WMTSTileTask extends AbstractServiceTask<byte[]> {

	private static final long serialVersionUID = 1L;

	public WMTSTileTask(WMTSTileParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public byte[] execute() throws Exception {
		WMTSTileParameters params = (WMTSTileParameters) actionInput;
		// Fails before any request when neither a layer nor a template was set.
		if (!params.validate()) {
			throw new IllegalArgumentException("The WMTS layer has no tile URL template for REST requests");
		}
		String tileUrl = params.getTileUrl();
		if (tileUrl != null) {
			return ResourceFetcher.fetchBytes(tileUrl, null, getServiceCredentials());
		}
		return ResourceFetcher.fetchBytes(serviceURL, params.generateRequestParams(), getServiceCredentials());
	}
}
