/*
 * Downloads the raw bytes of one map tile from a tile service. The path is built from the level,
 * row and column held in the TileRequestParams.
 */
package com.esri.core.internal.tasks.portal;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class TileTask extends AbstractTask<byte[]> {

	private static final long serialVersionUID = 1L;

	public TileTask(TileRequestParams params, String url, UserCredentials credentials, TaskListener<byte[]> listener) {
		super(params, url, credentials, listener);
	}

	public TileTask(TileRequestParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	public byte[] fetchTile() throws Exception{
		// For level 3, row 5 and column 7 this requests url + "/tile/3/5/7". It sends no extra
		// query parameters and passes on the response listener.
		return ResourceFetcher.fetchBytes(
			url + "/tile/" + 
			((TileRequestParams)params).level + "/" + 
			((TileRequestParams)params).row + "/" + 
			((TileRequestParams)params).column, 
			null, getRequestHandler(), getResponseListener()  );
	}


	@Override
	public byte[] execute() throws Exception {
		return fetchTile();
	}

}
