package com.esri.core.tasks.tilepackage;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.value.o;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.io.File;
import java.net.URL;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * A task to poll for completion of a tile export request submitted to
 * ArcGISTiledMapService export tiles geoprocessing service and download the
 * resulting tile package file.
 * 
 */
public class PollAndFetchTileCacheTask extends AbstractServiceTask<o> {

	private static final long serialVersionUID = 1L;
	private PollingHelper<GPJobResource, GPJobResource.JobStatus> _pollingHelper = new PollingHelper<GPJobResource, GPJobResource.JobStatus>();

	private TileCacheStatus _status = null;

	public PollAndFetchTileCacheTask(TileCacheStatus statusIn, UserCredentials credentials) {
		// statusIn must be non-null, because its URL becomes the service URL here.
		super(null, statusIn.getUrl(), credentials);
		this._status = statusIn;
	}

	public PollAndFetchTileCacheTask(TileCacheStatus statusIn, UserCredentials credentials,
			TaskListener<o> callback) {
		super(null, statusIn.getUrl(), credentials, callback);
		this._status = statusIn;
	}

	public void setStatusCallback(TileCacheStatusCallback callback) {
		this._pollingHelper.a(callback);
	}

	public TileCacheStatus getStatus() {
		return _status;
	}

	@Override
	public o execute() throws Exception {

		o tpkHandler = null;

		UserCredentials creds = this.getCredentials();
		String jobId = _status.getJobID();
		GPJobResource jobStatus = null;

		// check if the job is not yet complete.
		TileCacheLayerStatusPollHelper polling = new TileCacheLayerStatusPollHelper(jobId);
		// Polls only while the stored status is not terminal. A status that has already finished
		// goes straight to the result check.
		if (!polling.isComplete(this._status.getStatus())) {
			jobStatus = _pollingHelper.a(1000L, this.getServiceURL(), creds, GPJobResource.JobStatus.NEW_JOB, polling);
			// If polling returns null, the earlier _status is kept and drives the check below.
			if (jobStatus != null) {
				_status = new TileCacheStatus(jobStatus, this.getServiceURL());
			}
		}

		// Any terminal state other than SUCCEEDED (failed, cancelled, deleted, timed out) skips
		// the download, and execute returns null.
		if (GPJobResource.JobStatus.SUCCEEDED.equals(this._status.getStatus())) {
			// Send a request to the GeoprocessorService to return the results
			// of the job as a parameter.
			GPGetJobResultParameters gpInputData = new GPGetJobResultParameters(_status.getJobResource(),
					"out_service_url", false);
			// Result URL has the form <service>/exportTiles/jobs/<jobId>/results/out_service_url.
			GPGetJobResultTask gpTask = new GPGetJobResultTask(gpInputData, this.getServiceURL()
					+ "/exportTiles", creds);

			GPString value = (GPString) gpTask.execute();

			ServiceCredentials authHandler = this.getServiceCredentials();

			// The value of the out_service_url result parameter gives the package location.
			String url = value.getValue();

			JsonParser jsp = JsonHandler.request(url, (Map) null, authHandler);
			try {
			
				// Get local file name from url
				File tpkfile = new File(new URL(url).getPath()); 
				String fname = tpkfile.getName();

				tpkHandler = o.a(jsp, fname, creds);

			} finally {
				jsp.close();
			}
		}

		return tpkHandler;
	}

}
