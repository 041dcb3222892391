package com.esri.core.tasks.tilecache;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This object holds the state of an ExportTileCacheJob and can be used to
 * persist this state on disk and recover a Tile Cache job. A persisted
 * ExportTileCacheStatus can be deserialized using
 * {@link #fromJson(JsonParser)} and serialized using
 * {@link #toJson()}.
 * 
 */
public class ExportTileCacheStatus {

    private static final String JOB_ID_KEY = "jobID";

    private static final String SERVICE_URL_KEY = "serviceUrl";

    private String serviceUrl;
    private String jobId;
    private TileCacheJobResource jobResource;

    // Download progress
    private boolean downloading;
    private long totalBytesDownloaded;
    private long downloadSize;
    private String downloadFilename;
    private long totalFilesDownloaded;
    private long totalFiles;

    /**
     * Status known only by service URL and job ID. With no job resource and no download progress,
     * getStatus reports SUBMITTED.
     */
    ExportTileCacheStatus(String serviceUrl, String jobId) {
        this.serviceUrl = serviceUrl;
        this.jobId = jobId;
    }

    /**
     * Status backed by a server job resource. getStatus and getJobID read from the resource, not
     * from the stored fields.
     */
    ExportTileCacheStatus(TileCacheJobResource jobResource, String serviceUrl) {
        this.jobResource = jobResource;
        this.serviceUrl = serviceUrl;
    }

    /**
     * Download progress snapshot. It sets downloading, so getStatus works from these counters and
     * ignores the job resource. serviceUrl stays null.
     */
    ExportTileCacheStatus(TileCacheJobResource tileCacheJobResource, long filesRead,
            long totalFiles, String filename, long totalRead, long downloadSize) {
        this.jobResource = tileCacheJobResource;
        this.totalFilesDownloaded = filesRead;
        this.totalFiles = totalFiles;
        this.downloadFilename = filename;
        this.totalBytesDownloaded = totalRead;
        this.downloadSize = downloadSize;
        this.downloading = true;
    }

    /**
     * Used by fromJson, which fills in the fields one at a time.
     */
    protected ExportTileCacheStatus() {
    }

    /**
     * Returns the status of the task represented by this object.
     * 
     * @return The status of this tile cache job.
     */
    public GPJobResource.JobStatus getStatus() {
        // Download counters take precedence, then the job resource, else SUBMITTED. For example, 3
        // of 3 files and 1048576 of 1048576 bytes gives SUCCEEDED, while 3 of 3 files and 500 of
        // 1048576 bytes gives EXECUTING. 0 of 0 also counts as SUCCEEDED.
        GPJobResource.JobStatus status = GPJobResource.JobStatus.SUBMITTED;
        if (downloading) {
            if (totalFilesDownloaded == totalFiles && totalBytesDownloaded == downloadSize)
                status = GPJobResource.JobStatus.SUCCEEDED;
            else
                status = GPJobResource.JobStatus.EXECUTING;
        } else if (jobResource != null)
            status = jobResource.getJobStatus();
        return status;
    }

    /**
     * Returns the job ID of the task represented by this object.
     * 
     * @return The job ID of this tile cache job.
     */
    public String getJobID() {
        // The job resource's ID wins over the stored jobId when both exist.
        String toRet = jobId;
        if (jobResource != null)
            toRet = jobResource.getJobID();
        return toRet;
    }

    /**
     * Returns the Map Service URL of the task represented by this object.
     * 
     * @return The URL of this tile cache job.
     */
    public String getUrl() {
        return serviceUrl;
    }

    public GPJobResource getJobResource() {
        // Needs a job resource. Instances made by fromJson or by the URL and job ID constructor
        // have none.
        return jobResource.getGPJobResource();
    }

    public TileCacheJobResource getTileCacheJobResource() {
        return jobResource;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public long getTotalFilesDownloaded() {
        return totalFilesDownloaded;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public String getDownloadFilename() {
        return downloadFilename;
    }

    public long getTotalBytesDownloaded() {
        return totalBytesDownloaded;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    /**
     * Creates an instance of this object using the supplied {@code jp} JSON
     * parser.
     * 
     * @param jp
     *            A JsonParser that's been initialized with the content to parse
     * @return A deserialized {@code ExportTileCacheStatus} object.
     */
    public static ExportTileCacheStatus fromJson(JsonParser jp) throws Exception {
        // Returns null, rather than throwing, when the parser is not at the start of an object.
        if (!JsonHelper.isStartObject(jp))
            return null;
        // Only serviceUrl and jobId are restored. A restored status has no job resource or
        // progress, so it reports SUBMITTED until it is polled again.
        ExportTileCacheStatus status = new ExportTileCacheStatus();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String name = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            if (name.equals(SERVICE_URL_KEY)) {
                status.serviceUrl = jp.getText();
            } else if (name.equals(JOB_ID_KEY)) {
                status.jobId = jp.getText();
            } else {
                // Skips the whole subtree of an unknown key, so a nested object or array doesn't
                // end the loop early.
                jp.skipChildren();
            }
        }
        return status;
    }

    /**
     * Converts this object to its JSON representation
     * 
     * @return A JSON representation of this object.
     * @throws IOException
     */
    public String toJson() throws IOException {
        StringWriter json = new StringWriter();
        JsonGenerator jg = JsonHelper.createGenerator(json);
        jg.writeStartObject();
        jg.writeStringField(SERVICE_URL_KEY, serviceUrl);
        // Goes through getJobID, so a status known only by its resource still persists an ID that
        // fromJson can restore.
        jg.writeStringField(JOB_ID_KEY, getJobID());
        jg.writeEndObject();
        // Closing flushes the generator into the writer before it is read.
        jg.close();
        return json.toString();
    }
}
