package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.action.ags.TileParameters;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

/**
 * Downloads one cached tile as raw bytes.
 */
public class TileDownloadTask extends AbstractServiceTask<byte[]>
{
  private static final long serialVersionUID = 1L;

  public TileDownloadTask(TileParameters paramTileParameters, String paramString, UserCredentials paramUserCredentials, TaskListener<byte[]> paramTaskListener)
  {
    super(paramTileParameters, paramString,paramUserCredentials, paramTaskListener);
  }

  public TileDownloadTask(TileParameters paramTileParameters, String paramString, UserCredentials paramUserCredentials)
  {
    super(paramTileParameters, paramString, paramUserCredentials);
  }

  public byte[] fetchTile()
    throws Exception
  {
    // The path is level, then row, then column. For example, level 3, row 5, column 7 gives
    // "<serviceURL>/tile/3/5/7".
    String str = this.serviceURL + "/tile/" + ((TileParameters)this.actionInput).level + "/" + ((TileParameters)this.actionInput).row + "/" +  ((TileParameters)this.actionInput).col;

    // No query parameters are sent. The task's response listener is passed on to the fetch.
    return ResourceFetcher.fetchBytes(str, null, getServiceCredentials(), getResponseListener());
  }

  @Override
  public byte[] execute()
    throws Exception
  {
    return fetchTile();
  }
}
