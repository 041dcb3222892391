/*
 * Downloads the raw bytes of one map tile. It builds serviceURL/tile/level/row/col from the
 * TileParameters and passes that URL to ResourceFetcher.fetchBytes with the task's credentials and
 * response listener, and execute just calls fetchTile.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.action.ags.TileParameters;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class TileDownloadTask extends AbstractServiceTask<byte[]>
{
  private static final long serialVersionUID = 1L;

  public TileDownloadTask(TileParameters params, String serviceURL, UserCredentials credentials, TaskListener<byte[]> listener)
  {
    super(params, serviceURL,credentials, listener);
  }

  public TileDownloadTask(TileParameters params, String serviceURL, UserCredentials credentials)
  {
    super(params, serviceURL, credentials);
  }

  public byte[] fetchTile()
    throws Exception
  {
    // The row comes before the column, so level 3, row 5, column 2 gives ".../tile/3/5/2".
    String tileUrl = this.serviceURL + "/tile/" + ((TileParameters)this.actionInput).level + "/" + ((TileParameters)this.actionInput).row + "/" +  ((TileParameters)this.actionInput).col;

    // No query parameters are sent, because everything is in the path.
    return ResourceFetcher.fetchBytes(tileUrl, null, getServiceCredentials(), getResponseListener());
  }

  @Override
  public byte[] execute()
    throws Exception
  {
    return fetchTile();
  }
}
