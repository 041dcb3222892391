/*
 * Input bundle for execute and submitJob requests: the ordered GPParameter inputs plus environment
 * options and client-side settings. generateRequestParams turns inputs and options into the
 * name/value map sent to the server. statusInterval, waitForJob and the output name arrays are
 * never sent; only the job tasks read them, to decide how to poll and what to fetch afterwards.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;

import java.util.LinkedHashMap;
import java.util.Map;

class GPRequestParameters extends GPNoParameters {
  private static final long serialVersionUID = 1L;

  private java.util.List<GPParameter> parameters;
  private GPTaskInfo taskInfo;
  private GPServiceInfo serviceInfo;
  private SpatialReference outSR;
  private SpatialReference processSR;
  /**
   * Polling interval in milliseconds; GPJobTask.submitJob passes it to waitForCompletion, which
   * sends a new request once this much time has passed since the last one.
   */
  private long statusInterval = 1000L;
  /**
   * Names of outputs that GPSubmitAndFetchTask fetches as data after a successful job, before
   * those in outputImageParamNames are fetched as images; null means none.
   */
  private String[] outputDataParamNames;
  private String[] outputImageParamNames;
  /**
   * Read by GPSubmitJobTask: true makes submitJob poll until the job ends, false returns the
   * submit response.
   */
  private boolean waitForJob = true;
  private boolean returnZ = false;
  private boolean returnM = false;

  public GPRequestParameters(java.util.List<GPParameter> parameters) {
    super();
    setParameters(parameters);
  }

  public GPRequestParameters(java.util.List<GPParameter> parameters,
      String[] outputDataParamNames) {
    super();
    setParameters(parameters);
    setOutputDataParamNames(outputDataParamNames);
  }

  public GPRequestParameters(java.util.List<GPParameter> parameters,
      String[] outputDataParamNames, String[] outputImageParamNames) {
    super();
    setParameters(parameters);
    setOutputDataParamNames(outputDataParamNames);
    setOutputImageParamNames(outputImageParamNames);
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    // LinkedHashMap keeps insertion order: inputs in list order, then env:outSR and env:processSR
    // when set, then returnZ and returnM, which are always sent. Example: inputs a and b, outSR
    // set and processSR null give a, b, env:outSR, returnZ=false, returnM=false.
    Map<String, String> paramsMap = new LinkedHashMap<String, String>();
    for (GPParameter param : parameters) {
      // A parameter whose value fails to serialize stops the request: the error is printed and
      // rethrown. When two parameters share a name, the later value wins.
      try {
        paramsMap.put(param.getParamName(), param.generateValueParams());
      } catch (Exception e) {
        e.printStackTrace();
        throw e;
      }
    }
    if (null != this.outSR) {
      // Only the spatial reference ID is sent, as a decimal string.
      paramsMap.put("env:outSR", String.valueOf(this.outSR.getID()));
    }
    if (null != this.processSR) {
      paramsMap.put("env:processSR", String.valueOf(this.processSR.getID()));
    }
    paramsMap.put("returnZ", String.valueOf(isReturnZ()));
    paramsMap.put("returnM", String.valueOf(isReturnM()));

    return paramsMap;
  }

  @Override
  public boolean validate() {
    boolean isValid = true;
    if (null == parameters) {
      isValid = false;
    }
    return isValid;
  }

  public void setParameters(java.util.List<GPParameter> parameters) {
    this.parameters = parameters;
  }

  public java.util.List<GPParameter> getParameters() {
    return parameters;
  }

  public SpatialReference getOutSR() {
    return outSR;
  }

  public SpatialReference getProcessSR() {
    return processSR;
  }

  public void setOutSR(SpatialReference outSR) {
    this.outSR = outSR;
  }

  public void setProcessSR(SpatialReference processSR) {
    this.processSR = processSR;
  }

  public long getStatusInterval() {
    return statusInterval;
  }

  public void setStatusInterval(long statusInterval) {
    this.statusInterval = statusInterval;
  }

  GPServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  GPTaskInfo getTaskInfo() {
    return taskInfo;
  }

  public void setOutputDataParamNames(String[] outputDataParamNames) {
    this.outputDataParamNames = outputDataParamNames;
  }

  public String[] getOutputDataParamNames() {
    return outputDataParamNames;
  }

  public void setOutputImageParamNames(String[] outputImageParamNames) {
    this.outputImageParamNames = outputImageParamNames;
  }

  public String[] getOutputImageParamNames() {
    return outputImageParamNames;
  }

  public void setWaitForJob(boolean waitForJob) {
    this.waitForJob = waitForJob;
  }

  public boolean isWaitForJob() {
    return waitForJob;
  }

  public void setReturnZ(boolean returnZ) {
    this.returnZ = returnZ;
  }

  public boolean isReturnZ() {
    return returnZ;
  }

  public void setReturnM(boolean returnM) {
    this.returnM = returnM;
  }

  public boolean isReturnM() {
    return returnM;
  }
}
