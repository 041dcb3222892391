/*
 * Submits a geoprocessing job to the service's submitJob endpoint and, when asked, polls the job's
 * resource until it reaches a final status. submitAndPoll must run first, because it stores the
 * job ID that pollUntilDone, getJobStatus2 and cancelJob build their URLs from. Each response
 * passes through notifyStatus, which forwards to the optional status callback only the messages
 * not yet reported, tracking its place in messageStart. When polling ends, the final job's
 * messages are copied to the inherited messages field.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.util.Calendar;

import org.codehaus.jackson.JsonParser;

/**
 * Polling
 */

abstract class AsyncJobTask<T> extends GPTask<T> {

  private static final long serialVersionUID = 1L;

  private static final boolean verbose = false;

  private String jobId;
  private GPJobStatusCallback statusCallback;
  /**
   * Index of the first message not yet passed to the callback.
   */
  private int messageStart = -1;

  public AsyncJobTask(GPTaskParams params, String url, UserCredentials usercreds) {
    super(params, url, usercreds);
  }

  public AsyncJobTask(GPTaskParams params, String url, UserCredentials usercreds,
      TaskListener<T> listener) {
    super(params, url, usercreds, listener);
  }

  public void setStatusCallback(GPJobStatusCallback callback) {
    this.statusCallback = callback;
  }

  /**
   * Fetches the job's current state once; if the request or parsing throws, the stack trace is
   * printed and null is returned.
   */
  public GPJobResource.JobStatus getJobStatus2() {
    GPJobResource.JobStatus status = null;
    try {
      GPJobResource jobInfo = fetchJob(jobId);
      status = jobInfo.getJobStatus();

    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return status;
  }

  public void cancelJob() throws Exception {
    String extendUrl = "/jobs/" + jobId + "/cancel";

    JsonRequest.fetch(
        getUrl() + extendUrl, null, getRequestHandler());

  }

  protected GPJobResource submitAndPoll(boolean fDoPolling) throws Exception {
    GPJobResource jobInfo = submitRequest();

    // Resetting to 0 before the first report makes every message in the submit response count as
    // new.
    messageStart = 0;
    notifyStatus(jobInfo);
    // Stored before polling, since every later job request is built from this ID.
    jobId = jobInfo.getJobID();

    if (fDoPolling) {
      float fPollingInterval = ((GPTaskParams) getParams()).getPollingInterval();
      jobInfo = pollUntilDone(jobInfo, fPollingInterval);
    }

    return jobInfo;
  }

  protected GPJobResource pollUntilDone(GPJobResource jobInfo,
      float fPollingInterval) {
    GPJobResource updatedJob = jobInfo;
    boolean fIsWorking = true;
    long curTime = Calendar.getInstance().getTimeInMillis();
    long firstTime = curTime;
    long lastTime = curTime;

    try {
      // This first refresh is not reported to the callback; only the fetches inside the loop are.
      updatedJob = fetchJob(jobId);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    GPJobResource.JobStatus jobStatus = updatedJob.getJobStatus();

    // Ends on any of the five final statuses. Otherwise it keeps checking the clock and fetches
    // again only once fPollingInterval milliseconds have passed since the last fetch finished:
    // with 1000, a fetch ending at t=5000 allows the next one at t>=6000. A failed fetch keeps the
    // previous status, so the job is tried again after another interval.
    while (fIsWorking) {
      if (GPJobResource.JobStatus.CANCELLED.equals(jobStatus)
          || GPJobResource.JobStatus.DELETED.equals(jobStatus)
          || GPJobResource.JobStatus.FAILED.equals(jobStatus)
          || GPJobResource.JobStatus.SUCCEEDED.equals(jobStatus)
          || GPJobResource.JobStatus.TIMED_OUT.equals(jobStatus)) {
        fIsWorking = false;
      } else // not done
      {
        curTime = Calendar.getInstance().getTimeInMillis();
        if (curTime - lastTime >= fPollingInterval) {
          try {
            updatedJob = fetchJob(jobId);

            jobStatus = updatedJob.getJobStatus();
            notifyStatus(updatedJob);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          lastTime = Calendar.getInstance().getTimeInMillis();
        }
      }
    }

    // update messages ...
    messages = updatedJob.getMessages();

    return (updatedJob);
  }

  // passes the job's messages from messageStart on to the status callback
  private void notifyStatus(GPJobResource updatedJob) {
    if (statusCallback != null) {
      GPMessage[] messages = updatedJob.getMessages();
      GPMessage[] newMessages = null;
      int count = (messages != null) ? messages.length : 0;
      if (count > 0) {
        // Sized to the new messages only: with 3 already reported and 5 now present, it copies
        // indexes 3 and 4 and moves messageStart to 5. With no messages, the callback receives
        // null.
        newMessages = new GPMessage[count - messageStart];

        for (int ndx = messageStart, dstNdx = 0; ndx < count; ++ndx) {
          newMessages[dstNdx++] = messages[ndx];
        }
        messageStart = count;
      }

      // upstream
      statusCallback.statusUpdated(updatedJob, newMessages);
    }
  }

  private GPJobResource submitRequest() throws Exception {
    GPTaskParams taskParams = (GPTaskParams) getParams();
    JsonParser jp = JsonRequest.fetch(
        getUrl() + "/submitJob", taskParams.toRequestParams(),
        getRequestHandler());
    return GPJobResource.fromJson(jp);
  }

  private GPJobResource fetchJob(String id) throws Exception {
    GPTaskParams taskParams = (GPTaskParams) getParams();

    JsonParser jp = JsonRequest.fetch(
        getUrl() + "/jobs/" + id, null, getRequestHandler());

    return (GPJobResource.fromJson(jp));
  }
}
