package com.esri.core.tasks.ags.geoprocessing;

/** Receives a finished job with its fetched outputs, or the error that ended it. */
public interface GPJobResultCallbackListener {
  void onCallback(GPJobResource jobResource, GPParameter[] outParameters);

  void onError(Throwable e);
}
