/*
 * Carries a job id for status requests; it adds no query fields and always validates, so the id
 * travels only in the URL.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Map;

class GPJobIdParameters extends GPNoParameters {
  private static final long serialVersionUID = 1L;
  private String jobId;

  public GPJobIdParameters(String jobId) {
    super();
    setJobId(jobId);
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    return null;
  }

  @Override
  public boolean validate() {
    return true;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }
}
