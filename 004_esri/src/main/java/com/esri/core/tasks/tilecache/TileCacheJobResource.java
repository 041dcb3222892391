/*
 * Holds the state of a tile-cache export job parsed from the service's job JSON: job ID, status
 * and the URLs where results live. fromJson reads jobId and jobStatus, and when an output object
 * is present it takes its itemId and every outputUrl entry. Without output it also parses the same
 * JSON as a GPJobResource and, for a SUCCEEDED job, asks the exportTiles endpoint for the
 * out_service_url result and appends it. getResultUrl exposes only the first URL. A failure of
 * that extra request is kept in the exception field instead of being thrown.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

// Use this class to pass the tile cache url information from a
// submitted job.
public class TileCacheJobResource {
    /**
     * Parsed only when the JSON had no output object.
     */
    private GPJobResource gpJobResource;
    /**
     * Filled from output.outputUrl or by queryResultUrl; getResultUrl reads entry 0.
     */
    private ArrayList<String> outputUrls = new ArrayList<String>();
    private String jobId;
    private GPJobResource.JobStatus jobStatus;
    private String itemId;

    private boolean hasOutput = false;

    /**
     * Holds a failure passed to the constructor or one raised by queryResultUrl.
     */
    private Exception exception;

    public TileCacheJobResource(Exception ex) {
        exception = ex;
    }

    public TileCacheJobResource() {

    }

    public static TileCacheJobResource fromJson(JsonParser jp, String serviceUrl,
            UserCredentials credentials) throws Exception {
        if (!JsonHelper.isStartObject(jp)) {
            throw new EsriServiceException(
                    "Unable to parse the Response for this TileCacheJobResource.");
        }
        TileCacheJobResource result = new TileCacheJobResource();
        JsonNode node = JsonHelper.readTree(jp);
        // The JSON must contain jobId and jobStatus: for a missing key, get returns null and the
        // chained call fails.
        result.jobId = node.get("jobId").asText();
        result.jobStatus = GPJobResource.JobStatus.fromString(node.get("jobStatus").asText());
        JsonNode output = node.get("output");
        if (output != null) {
            result.hasOutput = true;
            result.itemId = output.get("itemId").asText();
            JsonNode outUrls = output.get("outputUrl");
            // Iterates the outputUrl array and stores each entry as text, in order.
            Iterator<JsonNode> elements = outUrls.getElements();
            while (elements.hasNext()) {
                JsonNode urlNode = elements.next();
                result.outputUrls.add(urlNode.asText());
            }
        }

        // The tree is written back to a string and re-parsed so that GPJobResource gets a fresh
        // parser over the same content.
        if (!result.hasOutput)
            result.gpJobResource = GPJobResource.fromJson(JsonHelper.parserFromString(node
                    .toString()));

        if (result.gpJobResource != null)
            result.queryResultUrl(serviceUrl, credentials);

        return result;
    }

    public GPJobResource.JobStatus getJobStatus() {
        return jobStatus;
    }

    public String getResultUrl() {
        // Returns an empty string, not null, when no URL was collected.
        String firstUrl = "";
        if (!outputUrls.isEmpty())
            firstUrl = outputUrls.get(0);
        return firstUrl;
    }

    public String getJobID() {
        return jobId;
    }

    boolean hasOutput() {
        return hasOutput;
    }

    public GPJobResource getGPJobResource() {
        return gpJobResource;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Only a SUCCEEDED job has a result to ask for; in any other state outputUrls stays empty.
     */
    private void queryResultUrl(String url, UserCredentials credentials) {
        if (GPJobResource.JobStatus.SUCCEEDED.equals(jobStatus)) {
            GPGetJobResultParameters params = new GPGetJobResultParameters(
                    gpJobResource, "out_service_url", false);
            GPGetJobResultTask task = new GPGetJobResultTask(params,
                    url + "/exportTiles", credentials);

            try {
                GPString res = (GPString) task.execute();
                outputUrls.add(res.getValue());
            } catch (Exception e) {
                // Caught so that parsing still returns the resource; getException exposes the
                // failure.
                exception = e;
            }
        }
    }
}
