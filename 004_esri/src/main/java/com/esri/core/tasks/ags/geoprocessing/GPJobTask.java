/*
 * Base for tasks that run a server job asynchronously. submitJob posts the inputs to "/submitJob",
 * records the returned job id, and can then poll "/jobs/<id>" until the job reaches a final
 * status. Every response passes through notifyStatus, which gives the status callback the job
 * resource and only the messages not yet reported. queryJobStatus and cancelJob reuse the recorded
 * id, so they need submitJob to have run first.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource.JobStatus;

import java.util.Calendar;

abstract class GPJobTask<T> extends GPBaseTask<T> {

  private static final long serialVersionUID = 1L;
  private static final boolean verboseLogging = false;

  private String jobId;
  private GPJobStatusCallback statusCallback;
  /**
   * Count of messages already passed to the status callback; -1 until submitJob resets it to 0.
   */
  private int messageOffset = -1;

  public GPJobTask(GPRequestParameters params, String url,
      UserCredentials usercreds) {
    super(params, url, usercreds);
  }

  public GPJobTask(GPRequestParameters params, String url,
      UserCredentials usercreds, TaskListener<T> responseCallback) {
    super(params, url, usercreds, responseCallback);
  }

  public void setStatusCallback(GPJobStatusCallback statusCallback) {
    this.statusCallback = statusCallback;
  }

  /**
   * Returns null when the status request throws; the error is only printed.
   */
  public GPJobResource.JobStatus queryJobStatus() {
    GPJobResource.JobStatus status = null;
    try {
      status = requestJobResource(jobId).getJobStatus();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return status;
  }

  public void cancelJob() throws Exception {
    JsonRequestHandler.execute(getServiceURL() + "/jobs/"
            + jobId + "/cancel", null,
        getServiceCredentials());
  }

  /**
   * The submit response is reported before any polling, so its first messages reach the callback
   * at once.
   */
  protected GPJobResource submitJob(boolean waitForJob) throws Exception {
    GPJobResource jobResource = requestSubmitJob();
    messageOffset = 0;
    notifyStatus(jobResource);

    // Must be set before waitForCompletion, which builds every poll URL from this field.
    jobId = jobResource.getJobID();
    if (waitForJob) {
      GPRequestParameters requestParams = (GPRequestParameters) getActionInput();
      jobResource = waitForCompletion(jobResource,
          requestParams.getStatusInterval());
    }
    return jobResource;
  }

  protected GPJobResource waitForCompletion(GPJobResource _jobResource,
      float interval) {
    boolean repeat = true;
    long startTime = Calendar.getInstance().getTimeInMillis();
    long startTimeForDebug = Calendar.getInstance().getTimeInMillis();
    long beforeServerCall = Calendar.getInstance().getTimeInMillis();

    GPJobResource jobResource = _jobResource;
    float sleepInterval = interval;

    // If this first poll fails, the submit response stays in place and its status drives the loop.
    try {
      jobResource = requestJobResource(jobId);
    } catch (Exception e) {
      e.printStackTrace();
    }

    JobStatus status = jobResource.getJobStatus();

    while (repeat) {
      // These five statuses are final; any other status, including null, keeps the loop going.
      if (JobStatus.CANCELLED.equals(status) ||
          JobStatus.DELETED.equals(status) ||
          JobStatus.FAILED.equals(status) ||
          JobStatus.SUCCEEDED.equals(status) ||
          JobStatus.TIMED_OUT.equals(status)) {

        repeat = false;
        break;
      }

      long endTimeForDebug = Calendar.getInstance().getTimeInMillis();
      long spent = endTimeForDebug - startTime;
      // Example: with interval 1000 and the last request at t=0, passes at 400 or 999 ms do
      // nothing, and the next request goes out at t>=1000. A failed request keeps the old status,
      // so the loop tries again after another interval.
      if (spent >= sleepInterval) {

        try {
          jobResource = requestJobResource(jobId);
          status = jobResource.getJobStatus();
          notifyStatus(jobResource);
        } catch (Exception e) {
          e.printStackTrace();
        }

        startTime = Calendar.getInstance().getTimeInMillis();
      }
    }// while
    // Final messages replace the field under the lock shared with getMessages.
    synchronized (this) {
      messages = jobResource.getMessages();
    }
    return jobResource;
  }// waitForCompletion

  private void notifyStatus(GPJobResource jobResource) {
    if (statusCallback != null) {
      GPMessage[] msgs = jobResource.getMessages();
      GPMessage[] newMsgs = null;

      int currentMessageCount = (msgs != null) ? msgs.length : 0;
      // Example: offset 0 with 3 messages sends all 3 and sets the offset to 3; a later reply with
      // 5 sends messages 3 and 4 and sets it to 5.
      if (currentMessageCount > messageOffset) {
        // Copies from messageOffset to the end; with an offset of 0 this is the whole list. When
        // there are no new messages, null is passed on.
        newMsgs = new GPMessage[currentMessageCount - messageOffset];
        for (int c = messageOffset, i = 0; c < currentMessageCount; c++, i++) {
          newMsgs[i] = msgs[c];
        }
        messageOffset = currentMessageCount;
      }

      statusCallback.statusUpdated(jobResource, newMsgs);
    }
  }

  private GPJobResource requestSubmitJob() throws Exception {
    GPRequestParameters requestParams = (GPRequestParameters) getActionInput();
    JsonParser response = JsonRequestHandler.execute(getServiceURL() + "/submitJob",
        requestParams.generateRequestParams(),
        getServiceCredentials());

    return GPJobResource.fromJson(response);
  }

  private GPJobResource requestJobResource(String jobId) throws Exception {
    GPRequestParameters requestParams = (GPRequestParameters) getActionInput();
    JsonParser response = JsonRequestHandler.execute(getServiceURL() + "/jobs/"
        + jobId, null, getServiceCredentials());

    return GPJobResource.fromJson(response);
  }
}
