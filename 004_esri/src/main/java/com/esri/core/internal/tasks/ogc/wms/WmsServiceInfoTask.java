/*
 * Fetches the capabilities document as a stream, parses it into a DOM and passes the root element
 * to WmsServiceInfo.fromCapabilities, which throws when the root is a service exception report.
 */
package com.esri.core.internal.tasks.ogc.wms;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.ogc.common.OgcXml;
import com.esri.core.io.UserCredentials;

/**
 * Fetches a WMS service's capabilities and reads them into a {@link WmsServiceInfo}.
 */
public class WmsServiceInfoTask extends AbstractServiceTask<WmsServiceInfo> {

	private static final long serialVersionUID = 1L;

	public WmsServiceInfoTask(WmsCapabilitiesParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	/**
	 * Runs the request on the calling thread, and each call fetches and parses the capabilities
	 * again.
	 */
	public WmsServiceInfo getServiceInfo() throws Exception {
		return execute();
	}

	@Override
	public WmsServiceInfo execute() throws Exception {
		return WmsServiceInfo.fromCapabilities(OgcXml.parse(ResourceFetcher.fetchStream(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials())));
	}
}
