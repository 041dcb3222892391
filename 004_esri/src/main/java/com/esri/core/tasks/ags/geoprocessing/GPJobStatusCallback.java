package com.esri.core.tasks.ags.geoprocessing;

/** Told of each status a polled job reports, with the messages that are new since the last one. */
public interface GPJobStatusCallback {
  void statusUpdated(GPJobResource jobResource, GPMessage[] messages);
}
