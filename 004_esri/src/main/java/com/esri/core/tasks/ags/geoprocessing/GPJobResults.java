package com.esri.core.tasks.ags.geoprocessing;

/** A finished job with the output parameters fetched for it. */
public class GPJobResults {
  private final GPJobResource jobResource;
  private final GPParameter[] outParameters;

  public GPJobResults(GPJobResource jobResource, GPParameter[] outParameters) {
    this.jobResource = jobResource;
    this.outParameters = outParameters;
  }

  public GPJobResource getJobResource() {
    return jobResource;
  }

  public GPParameter[] getOutParameters() {
    return outParameters;
  }
}
