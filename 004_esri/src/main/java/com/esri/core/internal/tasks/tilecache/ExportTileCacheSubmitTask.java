package com.esri.core.internal.tasks.tilecache;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.tilecache.ExportTileCacheParameters;

/**
 * Submits an export of tiles ({map service url}/exportTiles) and returns the id of the job. A task
 * set cancelled exports nothing: it submits the size estimate of the same tiles
 * (…/estimateExportTilesSize), as ExportTileCacheTask's estimate asks of a cancelled job.
 */
public class ExportTileCacheSubmitTask extends AbstractServiceTask<String> {
  private static final long serialVersionUID = 1L;
  private volatile boolean cancelled;

  public ExportTileCacheSubmitTask(ExportTileCacheParameters params, String url,
      UserCredentials credentials, TaskListener<String> listener) {
    super(params, url, credentials, listener);
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  public String submitJob() throws Exception {
    String op = cancelled ? "/estimateExportTilesSize" : "/exportTiles";
    return GPJobResource.fromJson(JsonRequestHandler.execute(getServiceURL() + op,
        getActionInput().generateRequestParams(), getServiceCredentials())).getJobID();
  }

  @Override
  public String execute() throws Exception {
    return submitJob();
  }
}
