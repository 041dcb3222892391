/*
 * Sends the parameters built by ExportImageParameters to the service's exportImage operation with
 * the task's credentials. It returns the reply body as raw bytes, which the caller decodes as an
 * image.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;

/** Fetches an image of an image service (…/ImageServer/exportImage) as its bytes. */
public class ExportImageTask extends AbstractServiceTask<byte[]> {

	private static final long serialVersionUID = 1L;

	public ExportImageTask(ExportImageParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public byte[] execute() throws Exception {
		return ResourceFetcher.fetchBytes(getServiceURL() + "/exportImage", actionInput.generateRequestParams(),
				getServiceCredentials());
	}
}
