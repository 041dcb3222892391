/*
 * Parses the job JSON that the service returns. fromJson walks the top-level object and maps
 * jobStatus text to a JobStatus. It hands messages to GPMessage.arrayFromJson and reads results
 * and inputs through parameters, which pairs each name with its paramUrl. Unknown keys are skipped
 * whole, so extra members in a response do not disturb parsing.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A geoprocessing job as the service reports it: its id, status, messages, and the output and
 * input parameters with the URLs of their values.
 */
public class GPJobResource implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Each constant carries the service's wire text, which toString returns and fromString matches.
   */
  public static enum JobStatus {
    NEW_JOB("esriJobNew"), SUBMITTED("esriJobSubmitted"), WAITING("esriJobWaiting"),
    EXECUTING("esriJobExecuting"), SUCCEEDED("esriJobSucceeded"), FAILED("esriJobFailed"),
    TIMED_OUT("esriJobTimedOut"), CANCELLING("esriJobCancelling"),
    CANCELLED("esriJobCancelled"), DELETING("esriJobDeleting"), DELETED("esriJobDeleted");

    private final String value;

    private JobStatus(String value) {
      this.value = value;
    }

    /**
     * Matching ignores case, so "ESRIJOBSUCCEEDED" gives SUCCEEDED. Text that matches no constant,
     * including null, gives null, and fromJson stores that null as the job's status.
     */
    public static JobStatus fromString(String value) {
      for (JobStatus s : values()) {
        if (s.value.equalsIgnoreCase(value)) {
          return s;
        }
      }
      return null;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /** An output or input parameter of a job, named with the URL of its value. */
  public static class GPJobParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String paramName;
    private final String paramURL;

    /**
     * Package-private; here the instances are made by parameters while parsing.
     */
    GPJobParameter(String paramName, String paramURL) {
      this.paramName = paramName;
      this.paramURL = paramURL;
    }

    public String getParamName() {
      return paramName;
    }

    public String getParamURL() {
      return paramURL;
    }
  }

  private String jobID;
  private JobStatus jobStatus;
  /**
   * These start as empty arrays, so a response without messages, results or inputs still gives
   * arrays a caller can loop over.
   */
  private GPMessage[] messages = new GPMessage[0];
  private GPJobParameter[] outputParameters = new GPJobParameter[0];
  private GPJobParameter[] inputParameters = new GPJobParameter[0];

  public String getJobID() {
    return jobID;
  }

  public JobStatus getJobStatus() {
    return jobStatus;
  }

  public GPMessage[] getMessages() {
    return messages;
  }

  public GPJobParameter[] getOutputParameters() {
    return outputParameters;
  }

  public GPJobParameter[] getInputParameters() {
    return inputParameters;
  }

  public static GPJobResource fromJson(JsonParser jp) throws Exception {
    // Accepts a parser that is either fresh, with no current token, or already on the opening
    // brace. Any other position is rejected with an EsriServiceException.
    if (jp.getCurrentToken() == null) {
      jp.nextToken();
    }
    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      throw new EsriServiceException("Unable to parse the response for this job.");
    }
    GPJobResource job = new GPJobResource();
    // Each step lands on a field name, and the following nextToken moves to its value. Every
    // branch must consume that value fully, so the loop's next token is the next name or the
    // closing brace.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      if ("jobId".equals(key)) {
        job.jobID = jp.getText();
      } else if ("jobStatus".equals(key)) {
        job.jobStatus = JobStatus.fromString(jp.getText());
      } else if ("messages".equals(key)) {
        job.messages = GPMessage.arrayFromJson(jp);
      } else if ("results".equals(key)) {
        job.outputParameters = parameters(jp);
      } else if ("inputs".equals(key)) {
        job.inputParameters = parameters(jp);
      } else {
        jp.skipChildren();
      }
    }
    return job;
  }

  /** Reads {"name":{"paramUrl":..},..}. */
  private static GPJobParameter[] parameters(JsonParser jp) throws Exception {
    // For example, {"out":{"paramUrl":"results/out"}} gives one GPJobParameter named out with URL
    // results/out.
    ArrayList<GPJobParameter> list = new ArrayList<GPJobParameter>();
    // A value that is not an object, such as null or an array, is skipped and gives an empty
    // array.
    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String name = jp.getCurrentName();
        jp.nextToken();
        // An entry that is not an object, or has no paramUrl, is still listed, with a null URL.
        String url = null;
        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
          while (jp.nextToken() != JsonToken.END_OBJECT) {
            String key = jp.getCurrentName();
            jp.nextToken();
            if ("paramUrl".equals(key)) {
              url = jp.getText();
            } else {
              jp.skipChildren();
            }
          }
        }
        list.add(new GPJobParameter(name, url));
      }
    } else {
      jp.skipChildren();
    }
    return list.toArray(new GPJobParameter[0]);
  }
}
