/*
 * Turns the status of a tile-cache export job into a ServerFolder that says where the result can
 * be fetched. Unless the status held in exportStatus is already final, fetchFolder first polls the
 * job's service URL every 5000 ms through the shared PollingHelper, and it replaces exportStatus
 * with the polled status. setListeners has to run before fetchFolder for the poll and cancel
 * callbacks to be used. Once the status is SUCCEEDED, a job with output yields a one-file folder
 * for its first output URL; otherwise the result URL is requested as JSON and parsed into a
 * folder. Any other status returns null.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;
import com.esri.core.map.ServerFolder;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.File;
import java.net.URL;

import org.codehaus.jackson.JsonParser;

class ExportResultTask extends AbstractServiceTask {
    private static final long serialVersionUID = 1L;

    /**
     * Shared by setListeners and fetchFolder: the callbacks registered here are the ones the poll
     * in fetchFolder reports through.
     */
    private PollingHelper<TileCacheJobResource, GPJobResource.JobStatus> poller = new PollingHelper<TileCacheJobResource, GPJobResource.JobStatus>();

    /**
     * Starts as the status given to the constructor. fetchFolder replaces it when polling returns
     * a non-null resource, and getExportStatus returns whichever is current.
     */
    private ExportTileCacheStatus exportStatus = null;

    public ExportResultTask(ExportTileCacheStatus status,
            UserCredentials credentials) {
        super(null, status.getUrl(), credentials);
        exportStatus = status;
    }

    public ExportResultTask(ExportTileCacheStatus status,
            UserCredentials credentials, TaskListener<ServerFolder> listener) {
        super(null, status.getUrl(), credentials, listener);
        exportStatus = status;
    }

    public void setListeners(ExportTileCacheStatusCallback pollCallback,
            CallbackListener<?> cancelCallback) {
        poller.setCallbacks(pollCallback, cancelCallback);
    }

    public ExportTileCacheStatus getExportStatus() {
        return exportStatus;
    }

    public ServerFolder fetchFolder() throws Exception {
        ServerFolder result = null;
        UserCredentials credentials = getCredentials();

    	String jobId = exportStatus.getJobID();
    	String jobUrl = null;

    	// Built from the job ID, which ExportTileCacheStatus takes from its job resource when one
    	// is set and otherwise from the stored ID.
    	JobStatusPoller jobStatusPoller = new JobStatusPoller(jobId);
        // Poll the service until the job reaches a final state
        if (!jobStatusPoller.isComplete(exportStatus.getStatus())) {
            // Polls every 5000 ms, starting from NEW_JOB. A null return keeps the old status, so
            // the SUCCEEDED check below then sees the state from before the poll.
            TileCacheJobResource newStatus = poller.poll(5000, getServiceURL(),
            		credentials, GPJobResource.JobStatus.NEW_JOB, jobStatusPoller);
            if (newStatus != null)
                exportStatus = new ExportTileCacheStatus(newStatus, getServiceURL());
        }

        // Any status other than SUCCEEDED skips this block, and null is returned.
        if (GPJobResource.JobStatus.SUCCEEDED.equals(exportStatus.getStatus())) {
            TileCacheJobResource resultJobResource = exportStatus.getTileCacheJobResource();
            String tileResultUrl = resultJobResource.getResultUrl();
            CredentialCache credentialsCache = getServiceCredentials();
            // hasOutput is set when the job JSON had an output object. In that case the first
            // output URL is wrapped as a single ServerFile instead of being fetched as JSON.
            if (resultJobResource.hasOutput()) {
                ServerFile serverFile = new ServerFile(tileResultUrl);
                serverFile.setCredentials(credentials);
                // Add the server file to a folder.
                result = new ServerFolder("TileCache");
                result.add(serverFile);
            } else {
                JsonParser jp = JsonRequestHandler.requestJson(tileResultUrl, null, credentialsCache);
                try {
                    // The folder is named after the last path segment of the result URL, e.g.
                    // .../jobs/j1/results/out gives out.
                    String name = new File(new URL(tileResultUrl).getPath()).getName();
                    result = ServerFolder.fromJson(jp, name, credentials);
                } finally {
                    // Closes the parser even when fromJson throws.
                    jp.close();
                }

            }
        }
        return result;
    }

    @Override
    public Object execute() throws Exception {
        // All of the task's work is fetchFolder, and its ServerFolder, or null, is the result.
        return fetchFolder();
    }
}
