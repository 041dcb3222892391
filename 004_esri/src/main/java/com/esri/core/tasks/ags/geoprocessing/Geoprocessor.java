package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.runtime.ArcGISRuntime;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * The Geoprocessor allows you to run a geoprocessing task with provided
 * parameters. The Geoprocessor enables submission of geoprocessing requests in
 * a synchronous and asynchronous manner. A geoprocessing service is defined by
 * an input gpServer url. The gpServer url can be in one of the following
 * formats :
 * <ul>
 * <li>http://<AGSServer>/arcgis/rest/service/<Service-Name>/GPServer</li>
 * <li>http://<AGSServer>/arcgis/rest/service/<Service-Name>/GPServer/<Task-
 * Name> </li>
 * </ul>
 */
public class Geoprocessor {
  /**
   * Set by setUrl with only the last path segment URL-encoded. Every request built by this class
   * starts from this value.
   */
  private String serviceUrl;
  private UserCredentials credentials;
  private GPJobStatusCallback statusCallback;
  /**
   * Recorded from status updates of jobs installed through monitorJob. It stays null until such a
   * job has reported once, and getJobStatus and getJobStatusAsync use it.
   */
  private String jobId;
  /**
   * Last job started by submitJobAsync or submitJobAndGetResultsAsync; cancelJob acts on this one.
   */
  private GPJobTask<?> currentJob;
  private SpatialReference outSR;
  private SpatialReference processSR;

  /**
   * Wraps the user's listener for submitJobAndGetResultsAsync. It clears the running flag on both
   * success and error before the listener runs.
   */
  private class ResultCallbackAdapter implements CallbackListener {
    private GPJobResultCallbackListener listener;

    public ResultCallbackAdapter(GPJobResultCallbackListener listener) {
      this.listener = listener;
    }

    public void handleResults(GPJobResults jobResults) {
      // Cleared before the listener is called, so the listener can start another
      // submitJobAndGetResultsAsync without it being rejected as already running.
      setRunning(false);
      listener.onCallback(jobResults.getJobResource(),
          jobResults.getOutParameters());
    }

    @Override
    public void onError(Throwable e) {
      setRunning(false);
      listener.onError(e);
    }

    @Override
    public void onCallback(Object obj) {
      // The task wrapped by this adapter is a GPSubmitAndFetchTask, whose result is a
      // GPJobResults.
      handleResults((GPJobResults) obj);
    }
  };

  private boolean returnZ = false;
  private boolean returnM = false;
  /**
   * Milliseconds; the default 1000 is one second between status requests.
   */
  private long statusCallbackInterval = 1000L;
  /**
   * Guards submitJobAndGetResultsAsync only. No other method checks or sets it.
   */
  private AtomicBoolean running = new AtomicBoolean(false);

  static {
    // Runs once when the class is loaded, before any Geoprocessor exists.
    ArcGISRuntime.initialize();
  }

  /**
   * Allows to create a new Geoprocessor based on a geoprocessing service URL.
   * 
   * @param url
   *          Input a gpService URL of the format,
   * 
   *          <ul>
   *          <li>http://<AGSServer>/arcgis/rest/service/<Service-Name>/GPServer
   *          </li>
   *          <li>
   *          http://<AGSServer>/arcgis/rest/service/<Service-Name>/GPServer/<
   *          Task-Name> </li>
   *          </ul>
   */
  public Geoprocessor(String url) {
    this(url, null);
  }

  /**
   * Allows to create a new Geoprocessor based on a geoprocessing service URL
   * and the user credentials (needed in case of secured geoprocessing service).
   * 
   * @param url
   *          The url of the geoprocessing service.
   * @param credentials
   *          The user credentials for accessing secured geoprocessing services.
   */
  public Geoprocessor(String url, UserCredentials credentials) {
    setUrl(url);
    setCredentials(credentials);
  }

  /**
   * Splits at the last '/' and form-encodes only the final segment as UTF-8, so ".../GPServer/My
   * Task" becomes ".../GPServer/My+Task". A null url throws NullPointerException, and a url
   * without '/' makes substring(0, -1) throw StringIndexOutOfBoundsException.
   */
  protected void setUrl(String url) {
    int indexTaskPart = url.lastIndexOf('/');
    String rootUrl = url.substring(0, indexTaskPart);
    try {
      String taskPart = URLEncoder.encode(
          url.substring(indexTaskPart + 1, url.length()), "UTF-8");
      serviceUrl = rootUrl + "/" + taskPart;
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every JVM must support. If this branch were reached, serviceUrl would
      // keep its previous value.
      e.printStackTrace();
    }
  }

  /**
   * Returns the geoprocessing service URL
   * 
   * @return the geoprocessing service URL
   */
  public String getUrl() {
    return serviceUrl;
  }

  /**
   * Allows to set the user credentials to access a geoprocessing service
   * 
   * @param credentials
   *          The user credentials for accessing a secured geoprocessing
   *          service.
   */
  public void setCredentials(UserCredentials credentials) {
    this.credentials = (credentials == null ? null : credentials.getCopy());
  }

  /**
   * Returns the user credentials that will be used to access a geoprocessing
   * service
   * 
   * @return The user credentials for accessing a secured geoprocessing service.
   */
  public UserCredentials getCredentials() {
    return credentials;
  }

  /**
   * Geoprocessing job status callback method and all of its parameters. Used
   * for asynchronous job execution.
   * 
   * @param statusCallback
   *          This interface defines the status callback method and all of its
   *          parameters.
   */
  public void setStatusCallback(GPJobStatusCallback statusCallback) {
    // Read by monitorJob at each update until a job's first relayed update. After that, the job
    // reports straight to the callback it was handed, so replacing it here has no effect on that
    // job.
    this.statusCallback = statusCallback;
  }

  /**
   * Returns the geoprocessing status callback method
   * 
   * @return the geoprocessing status callback method.
   */
  public GPJobStatusCallback getStatusCallback() {
    return statusCallback;
  }

  /**
   * The output spatial reference to set as property of each output geometry
   * from geometry parameters.
   * 
   * @see SpatialReference
   * @return The outSR property in GP request parameters.
   */
  public SpatialReference getOutSR() {
    return outSR;
  }

  /**
   * Set the outSR value in GP request parameters. The output spatial reference
   * to set as property of each output geometry from geometry parameters.
   * Default is the coordinate system of the input.
   * 
   * @param outSR
   *          The desired spatial reference of the result geometry in
   *          well-known ID (WKID). If outSR is not provided, the geometry is
   *          returned in its input spatial reference.
   * @see SpatialReference
   */
  public void setOutSR(SpatialReference outSR) {
    this.outSR = outSR;
  }

  /**
   * Set the Z-dim flag in GP request parameters. To include the Z value, set
   * this flag to true. If the flag is set, the Z-values of the input geometry
   * parameter are included in the operation.
   * 
   * @param returnZ
   */
  public void setReturnZ(boolean returnZ) {
    this.returnZ = returnZ;
  }

  /**
   * Returns the flag to include Z-dim value in geoprocessing request parameters
   * 
   * @return return true if the flag is set.
   */
  public boolean isReturnZ() {
    return returnZ;
  }

  /**
   * set the M-dim flag in GP request parameters. To include the M value, set
   * this flag to true. If the flag is set, the M-values of the input geometry
   * parameter are included in the operation.
   * 
   * @param returnM
   */
  public void setReturnM(boolean returnM) {
    this.returnM = returnM;
  }

  /**
   * Returns the flag to include M-dim value in geoprocessing request parameters
   * 
   * @return The M-dim flag in GP request parameters.
   */
  public boolean isReturnM() {
    return returnM;
  }

  /**
   * Returns the polling interval for job status callbacks from the server.
   * 
   * @return The polling interval for job status callbacks from the server.
   */
  public long getStatusCallbackInterval() {
    return statusCallbackInterval;
  }

  /**
   * Set the polling interval for job status callbacks from the server. This is
   * by default set to 1 second.
   * 
   * @param statusCallbackInterval
   *          The polling interval for job status callbacks from the server.
   */
  public void setStatusCallbackInterval(long statusCallbackInterval) {
    // Milliseconds. Only submitJobAndGetResultsAsync copies it into a request, and zero makes the
    // wait loop request status continuously.
    this.statusCallbackInterval = statusCallbackInterval;
  }

  /**
   * Get the process spatial reference
   * 
   * @return the process spatial reference
   */
  public SpatialReference getProcessSR() {
    return this.processSR;
  }

  /**
   * Sets the spatial reference used for the geoprocessing. Any geometry
   * parameter must be projected to this spatial reference before being
   * processed. Failing to set this parameter properly might result in incorrect
   * processing.
   * 
   * @param processSR
   *          the processSR to set
   */
  public void setProcessSR(SpatialReference processSR) {
    this.processSR = processSR;
  }

  /**
   * Checks whether a geoprocessing task is already being executed.
   * 
   * @return true if the gp task has already been scheduled for execution
   *         otherwise false.
   */
  public boolean isRunning() {
    return running.get();
  }

  // check status variable we use to prevent the gp task from being scheduled
  // more than once locally
  protected void setRunning(boolean success) {
    // Leaves the flag equal to the argument. When the flag already holds that value, nothing is
    // written.
    running.compareAndSet(!success, success);
  }

  /**
   * Executes the Geoprocessing task with provided input parameters. The method
   * does not require input parameter names. It just gets the parameter values
   * in a list in the correct order.
   * 
   * @param parameters
   *          Input an array of GP Parameters. The order of these parameters
   *          should match the order that is mentioned in the method
   *          description on ArcGIS server.
   * @return an array of GP parameters. The order of these parameters should
   *         match the order that is mentioned in the method description on
   *         ArcGIS server.
   * 
   * @throws Exception
   */
  public GPParameter[] execute(List<GPParameter> parameters) throws Exception {
    // Blocks the calling thread. Parameters are rebuilt from the current settings on each call, so
    // later setter calls do not affect a request already made. This call does not check or set the
    // running flag.
    GPRequestParameters requestParams = new GPRequestParameters(parameters);
    requestParams.setOutSR(outSR);
    requestParams.setProcessSR(processSR);
    requestParams.setReturnZ(returnZ);
    requestParams.setReturnM(returnM);
    return new GPExecuteTask(requestParams, serviceUrl, credentials)
        .executeAndGetOutputs();
  }

  /**
   * Executes the Geoprocessing task with provided input parameters. The method
   * is same as
   * <code>execute(List<GPParameter> parameters)</code>
   * except that this method does the job asynchronously in a background thread
   * and returns the results on the callback listener.
   * 
   * @param parameters
   *          A list of GP Parameters. The order of these parameters should
   *          match the order that is mentioned in the method description on
   *          ArcGIS server.
   * @param callback
   *          The callback listener that gives an array of GP parameter back
   *          after a successful execution, otherwise gives an exception.
   */
  public void executeAsync(List<GPParameter> parameters,
      CallbackListener<GPParameter[]> callback) {
    GPRequestParameters requestParams = new GPRequestParameters(parameters);
    requestParams.setOutSR(outSR);
    requestParams.setProcessSR(processSR);
    requestParams.setReturnZ(returnZ);
    requestParams.setReturnM(returnM);
    // isEventDispatchThread is evaluated here on the caller's thread. Inside the task it would
    // report the worker thread instead.
    GPExecuteTask task = new GPExecuteTask(requestParams, serviceUrl,
        credentials, new CallbackTaskListener<GPParameter[]>(callback,
            SwingUtilities.isEventDispatchThread()));
    TaskExecutors.executor.submit(task);
  }

  /**
   * Submits a geoprocessing job asynchronously to a geoprocessing service with
   * the provided input parameters. Upon successful submission of the job, the
   * provided callback would return the job resource after receiving the job
   * resource response from the server.
   * 
   * @param parameters
   *          A list of GP Parameters. The order of these parameters should
   *          match the order that is mentioned in the method description on
   *          ArcGIS server.
   * @param callback
   *          The callback listener that gives GP job resource object.
   */
  public void submitJobAsync(List<GPParameter> parameters,
      CallbackListener<GPJobResource> callback) {
    GPRequestParameters requestParams = new GPRequestParameters(parameters);
    requestParams.setOutSR(outSR);
    requestParams.setProcessSR(processSR);
    requestParams.setReturnZ(returnZ);
    requestParams.setReturnM(returnM);
    // submitJob then returns the resource from the submit response without polling, so the
    // callback receives the job in its initial status.
    requestParams.setWaitForJob(false);
    currentJob = new GPSubmitJobTask(requestParams, serviceUrl, credentials,
        new CallbackTaskListener<GPJobResource>(callback, SwingUtilities.isEventDispatchThread()));
    // The relay is installed before the task is submitted, so it is in place before the worker
    // thread can send the first status update.
    monitorJob(currentJob);
    TaskExecutors.executor.submit(currentJob);
  }

  /**
   * Submits a geoprocessing job asynchronously to a geoprocessing service with
   * the provided input parameters. It periodically checks the server to see the
   * job status. After successful completion of the job, the geoprocessing
   * service will have the output values ready to be transferred over the
   * internet. This method automatically fetches all the output parameters from
   * the executed job.
   * 
   * @param parameters
   *          A list of GP Parameters. The order of these parameters should
   *          match the order that is mentioned in the method description on
   *          ArcGIS server.
   * @param outputDataParamNames
   *          An array of GP data output parameter names for which output
   *          results has to be fetched.
   * @param outputImageParamNames
   *          An array of GP image output parameter names for which output
   *          results has to be fetched.
   * @param callback
   *          The callback listener that returns GPJobResults object after a
   *          successful execution, otherwise gives an exception.
   */
  public void submitJobAndGetResultsAsync(List<GPParameter> parameters,
      String[] outputDataParamNames,
      String[] outputImageParamNames,
      GPJobResultCallbackListener callback) {

    // Throws instead of queueing a second job. Other async methods are not limited this way.
    if (!running.compareAndSet(false, true)) {
      throw new RuntimeException("This task is already running");
    }

    GPRequestParameters requestParams = new GPRequestParameters(parameters,
        outputDataParamNames, outputImageParamNames);
    requestParams.setOutSR(outSR);
    requestParams.setProcessSR(processSR);
    requestParams.setStatusInterval(statusCallbackInterval);
    requestParams.setReturnZ(returnZ);
    requestParams.setReturnM(returnM);
    // Cleared only by ResultCallbackAdapter, on result or on error.
    setRunning(true);

    // Replaces currentJob, so cancelJob now targets this job.
    currentJob = new GPSubmitAndFetchTask(requestParams, serviceUrl,
        credentials, new CallbackTaskListener<GPJobResults>(new ResultCallbackAdapter(
            callback), SwingUtilities.isEventDispatchThread()));
    monitorJob(currentJob);
    TaskExecutors.executor.submit(currentJob);
  }

  /**
   * Returns the status of the current job at the geoprocessing service.
   * 
   * @return The status of a current job at the geoprocessing service.
   * @throws Exception
   */
  public GPJobResource getJobStatus() throws Exception {
    // Uses the job id from the most recent monitored job. Before any status update it is null.
    GPJobIdParameters requestParams = new GPJobIdParameters(jobId);
    return new GPJobStatusTask(requestParams, serviceUrl, credentials)
        .fetchJobResource();
  }

  /**
   * Makes the request to get the current status of an existing job at the
   * geoprocessing service. As the job resource request gets resolved, the
   * provided callback would return the job resource response object from the
   * server.
   * 
   * @param callback
   *          The callback listener that gives GP JobResource object.
   */
  public void getJobStatusAsync(CallbackListener<GPJobResource> callback) {
    GPJobIdParameters requestParams = new GPJobIdParameters(jobId);
    // This local shadows the field, so currentJob and cancelJob are unaffected by a status query.
    GPJobStatusTask currentJob = new GPJobStatusTask(requestParams, serviceUrl,
        credentials,
        new CallbackTaskListener<GPJobResource>(callback, SwingUtilities.isEventDispatchThread()));
    TaskExecutors.executor.submit(currentJob);
  }

  /**
   * Cancels the current job and consequently notifies the status callback
   * listener with a new cancelled job status. If the job is already canceled or
   * did not get started, the job request would fail.
   */
  public void cancelJob() {
    // Does nothing if no job was submitted. A failed cancel request is printed and not thrown, so
    // the caller cannot detect it.
    if (currentJob != null) {
      try {
        currentJob.cancelJob();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Get the result parameters from the finished job against a job ID and an
   * output parameter name.
   * 
   * @param jobResource
   *          A GP job resource object.
   * @param parameterName
   *          The output parameter name of the task.
   * @param getAsImageResult
   *          Indicates whether the URL for the output will be returned as an
   *          image or not.
   * @return The value of the output parameter as a generic GP parameter object.
   * @throws Exception
   */
  public GPParameter getResult(GPJobResource jobResource,
      String parameterName, boolean getAsImageResult) throws Exception {
    GPGetJobResultParameters requestParams = new GPGetJobResultParameters(
        jobResource, parameterName, getAsImageResult);
    // Only the Z and M flags apply to result requests; outSR and processSR are not sent.
    requestParams.setReturnZ(returnZ);
    requestParams.setReturnM(returnM);
    return new GPGetJobResultTask(requestParams, serviceUrl, credentials)
        .execute();
  }

  /**
   * Get the result parameters from the finished job against a job ID and an
   * output parameter name asynchronously.
   * 
   * @param jobResource
   *          A GP job resource object.
   * @param parameterName
   *          The output parameter name of the task.
   * @param getAsImageResult
   *          Indicates whether the URL for the output will be returned as an
   *          image or not.
   * @param callback
   *          The callback listener that gives either a GP parameter object or
   *          the related exception.
   */
  public void getResultAsync(GPJobResource jobResource, String parameterName,
      boolean getAsImageResult, CallbackListener<GPParameter> callback) {
    GPGetJobResultParameters requestParams = new GPGetJobResultParameters(
        jobResource, parameterName, getAsImageResult);
    requestParams.setReturnZ(returnZ);
    requestParams.setReturnM(returnM);
    GPGetJobResultTask taskFetchParam = new GPGetJobResultTask(requestParams,
        serviceUrl, credentials,
        new CallbackTaskListener<GPParameter>(callback, SwingUtilities.isEventDispatchThread()));
    TaskExecutors.executor.submit(taskFetchParam);
  }

  /**
   * Returns information about the GP service such as its description, the
   * included tasks' type (synchronous or asynchronous) and reference.
   * 
   * @return Information about the GP service.
   * @throws Exception
   */
  public GPServiceInfo getGPServiceInfo() throws Exception {
    GPNoParameters requestParams = new GPNoParameters();
    // Cuts after the last "gpserver", ignoring case; 8 is the length of "gpserver". For example
    // ".../Svc/GPServer/Buffer" becomes ".../Svc/GPServer". Without a match, lastIndexOf gives -1
    // and the first seven characters remain.
    String sbUrl = serviceUrl.substring(0, serviceUrl.toLowerCase()
        .lastIndexOf("gpserver") + 8);
    return new GPServiceInfoTask(requestParams, sbUrl, credentials)
        .fetchServiceInfo();
  }

  /**
   * Returns information asynchronously about the GP service such as its
   * description, the included tasks' type (synchronous or asynchronous) and
   * reference.
   * 
   * @param callback
   *          The callback listener that gives GP service info.
   */
  public void getGPServiceInfoAsync(CallbackListener<GPServiceInfo> callback) {
    GPNoParameters requestParams = new GPNoParameters();
    String sbUrl = serviceUrl.substring(0, serviceUrl.toLowerCase()
        .lastIndexOf("gpserver") + 8);
    GPServiceInfoTask taskServiceInfo = new GPServiceInfoTask(requestParams,
        sbUrl, credentials,
        new CallbackTaskListener<GPServiceInfo>(callback, SwingUtilities.isEventDispatchThread()));
    TaskExecutors.executor.submit(taskServiceInfo);
  }

  /**
   * Returns information about a GP task at that URL such as its description and
   * input and output parameter information (data type).
   * 
   * @return Information about a GP task at that URL.
   * @throws Exception
   */
  public GPTaskInfo getGPTaskInfo() throws Exception {
    GPNoParameters requestParams = new GPNoParameters();
    // Task info uses the full url, including the task segment.
    return new GPTaskInfoTask(requestParams, serviceUrl, credentials)
        .fetchTaskInfo();
  }

  /**
   * @param callback
   *          The callback that returns the GP task info object after a
   *          successful execution, otherwise gives an exception.
   */
  public void getGPTaskInfoAsync(CallbackListener<GPTaskInfo> callback) {
    GPNoParameters requestParams = new GPNoParameters();
    GPTaskInfoTask taskTaskInfo = new GPTaskInfoTask(requestParams,
        serviceUrl, credentials,
        new CallbackTaskListener<GPTaskInfo>(callback, SwingUtilities.isEventDispatchThread()));
    TaskExecutors.executor.submit(taskTaskInfo);
  }

  // internal job monitoring
  private void monitorJob(GPJobTask<?> job) {
    job.setStatusCallback(new GPJobStatusCallback() {
      @Override
      public void statusUpdated(GPJobResource jobResource, GPMessage[] messages) {
        // Recorded before the user callback runs, so getJobStatus works from inside that callback.
        Geoprocessor.this.jobId = jobResource.getJobID();
        if (Geoprocessor.this.statusCallback != null) {
          // relay status update to user
          Geoprocessor.this.statusCallback.statusUpdated(jobResource, messages);
          // from now on the job reports straight to the user's callback
          job.setStatusCallback(Geoprocessor.this.statusCallback);
        }
      }
    });
  }
}
