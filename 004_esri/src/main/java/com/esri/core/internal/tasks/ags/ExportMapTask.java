/*
 * Sends the map export parameters to the service's export operation with the task's credentials
 * and returns the raw reply bytes. GPResultExportMapTask overrides execute to fetch a
 * geoprocessing result instead.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;

/** Fetches an image of a map service (…/MapServer/export) as its bytes. */
public class ExportMapTask extends AbstractServiceTask<byte[]> {

	private static final long serialVersionUID = 1L;

	public ExportMapTask(ExportMapParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public byte[] execute() throws Exception {
		return ResourceFetcher.fetchBytes(getServiceURL() + "/export", actionInput.generateRequestParams(),
				getServiceCredentials());
	}
}
