package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.io.handler.RequestHandlerFactory;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * The task retrieves information and performs analysis from Geoprocessing
 * services.
 */
public class Geoprocessor {

  /**
   * outSR and processSR are read each time a request is built, so setter changes apply to later
   * requests only.
   */
  private String url;
  private SpatialReference outSR;
  private SpatialReference processSR;
  private UserCredentials credentials;

  /**
   * initializes Geoprocessor task with default values and given url.
   * 
   * @param url
   *          the url of geoprocessing service REST resources.
   */
  public Geoprocessor(String url) {
    this.url = url;    
  }
  
  /**
   * initializes Geoprocessor task with default values, given url, and given credentials.
   * 
   * @param url
   *          the url of geoprocessing service REST resources.
   * @param creds credentials
   */
  public Geoprocessor(String url, UserCredentials creds) {
    this.url = url;
    // A null credential stays null. The one-argument constructor also leaves credentials null.
    this.credentials = (creds == null) ? null : creds.getCopy();
  }

  /**
   * Gets the URL of geoprocessing service REST resource.
   * 
   * @return the current geoprocessing service REST resource.
   */
  public String getUrl() {
    return url;
  }

  /**
   * Sets the url of geoprocessing service REST resource.
   * 
   * @param url
   *          the url of geoprocessing service REST resource.
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Gets the spatial reference of the geoprocessing output geometries.
   * 
   * @return the output spatial reference workable for geoprocessing result.
   */
  public SpatialReference getOutSR() {
    return outSR;
  }

  /**
   * Gets the spatial references of the feature's geometries in the
   * geoprocessing input feature collection.
   * 
   * @return the spatial references of the feature's geometries in the
   *         geoprocessing input feature collection.
   */
  public SpatialReference getProcessSR() {
    return processSR;
  }

  /**
   * Sets the spatial reference of the geoprocessing output geometries.
   * 
   * @param outSR
   *          the current output spatial reference for geoprocessing result.
   */
  public void setOutSR(SpatialReference outSR) {
    this.outSR = outSR;
  }

  /**
   * Sets the spatial references of the feature's geometries in the
   * geoprocessing input feature collection.
   * 
   * @param processSR
   *          the spatial references of the feature's geometries in the
   *          geoprocessing input feature collection.
   */
  public void setProcessSR(SpatialReference processSR) {
    this.processSR = processSR;
  }

  /**
   * Executes the task synchronously.
   * 
   * @param params
   *          task parameters.
   * @return result of the synchronous task execution
   * @throws Exception
   */
  public GPResultResource execute(List<GPParameter> params) throws Exception {
    // The spatial references are copied into the parameters now, so later setter calls do not
    // affect this request.
    GPTaskParams taskParams = new GPTaskParams(params);
    taskParams.setOutSR(outSR);
    taskParams.setProcessSR(processSR);
    ExecuteTask task = new ExecuteTask(taskParams, url, credentials);
    return task.fetchResult();
  }

  /**
   * Submits a job. Relies on the synchronous JSON returned by the service
   * containing the jobId to arrange for the job execution.
   * 
   * @param params
   *          task parameters.
   * @return synchronous JSON returned by the service containing the jobId.
   * @throws Exception
   */
  public GPJobResource submitJob(List<GPParameter> params) throws Exception {
    GPTaskParams taskParams = new GPTaskParams(params);
    taskParams.setOutSR(outSR);
    taskParams.setProcessSR(processSR);

    // don't do polling, just get Job submitted
    taskParams.setPolling(false);
    // Returns the job resource from the submit response. Use checkJobStatus with its job ID to
    // follow progress.
    SubmitJobTask task = new SubmitJobTask(taskParams, url, credentials);
    return task.submitRequest();
  }

  /**
   * Checks job status.
   * 
   * @param jobId
   *          the geoprocessing job which can identify which request peculiar
   *          to.
   * @return the current JobStatus object.
   * @throws Exception
   */
  public GPJobResource checkJobStatus(String jobId) throws Exception {
    // The job ID goes into the request path as url + "/jobs/" + jobId.
    JobIdRequest jobRequest = new JobIdRequest(jobId);
    JobStatusTask task = new JobStatusTask(jobRequest, url, credentials);
    return task.fetchJobStatus();
  }

  /**
   * Gets retrieving results of geoprocessing parameter as data.
   * 
   * @param jobId
   *          the geoprocessing job which can identify which request pecular
   *          to.
   * @param paramName
   *          the parameter name of the geoprocessing.
   * @return the current geoprocessing result parameter as data.
   * @throws Exception
   */
  public GPParameter getResultData(String jobId, String paramName)
      throws Exception {
    return fetchResult(jobId, paramName, false);
  }

  /**
   * Gets retrieving results of geoprocessing parameter as image.
   * 
   * @param jobId
   *          the geoprocessing job which can identify which request pecular
   *          to.
   * @param paramName
   *          the parameter name of the geoprocessing.
   * @return the current geoprocessing result parameter as image.
   * @throws Exception
   */
  public GPParameter getResultImage(String jobId, String paramName)
      throws Exception {
    return fetchResult(jobId, paramName, true);
  }

  /**
   * Shared by getResultData and getResultImage. returnImage only decides whether returnType=data
   * is sent.
   */
  private GPParameter fetchResult(String jobId, String paramName,
      boolean returnImage) throws Exception {
    Map<String, String> params = new HashMap<String, String>();
    if (!returnImage) {
      params.put("returnType", "data");
    }
    // outSR is sent only when it is set and has a non-negative ID. Otherwise the key is omitted.
    if (outSR != null && outSR.getID() >= 0) {
      params.put("outSR", String.valueOf(outSR.getID()));
    }
    // jobId and paramName are joined into the path as given. For example, job "j1" and parameter
    // "out" give url + "/jobs/j1/results/out".
    JsonParser jp = JsonRequest.fetch(
        url + "/jobs/" + jobId + "/results/" + paramName, params,
        RequestHandlerFactory.create(url, credentials));
    return (GPParameter.createFromJson(jp));
  }

}
