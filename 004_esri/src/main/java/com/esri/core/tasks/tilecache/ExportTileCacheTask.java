/*
 * Drives a tile-cache export from start to finish: it submits a server job or resumes one, polls
 * it to completion, resolves its result folder and downloads that folder to a local path.
 * generateTileCache keys a recovery folder under recoveryDir by the parameters' hashCode. When
 * that folder holds a saved status, the job is resumed; otherwise executeJob submits it and
 * saveJobState writes the status, parameters and target path there so recoverAllJobs can restart
 * it later. After the job, fetchResultFolder polls through ExportResultTask and downloadTileCache
 * fetches either a single file or the folder holding conf.cdi. The recovery folder is deleted once
 * the target exists. Most failures reach the download callback instead of being thrown.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;
import com.esri.core.map.ServerFolder;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPMessage;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Provides access to geo-processing task to generate tile cache and download
 * it.
 */
public class ExportTileCacheTask {

    /**
     * Adapts a CallbackListener to TaskListener and latches the first error, so a callback never
     * receives a result after onError. A completion with id 0 is also not forwarded.
     */
    private final class CallbackTaskListener<T> implements TaskListener<T> {
        private final CallbackListener<T> callback;
        /**
         * Set by onError and never cleared, so it blocks every later completion.
         */
        private boolean failed = false;

        private CallbackTaskListener(CallbackListener<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onError(Throwable e) {
            failed = true;
            if (callback != null) {
                callback.onError(e);
            }
        }

        @Override
        public void onCompletion(short id, T result) {
            // Forwards only when a callback exists, the id is non-zero and no error came first.
            if (callback != null && id != 0 && !failed)
                callback.onCallback(result);
        }
    }

    /**
     * Names of the three files that saveJobState writes into each job folder and that recovery
     * reads back: the target path, the request parameters as JSON and the status as JSON.
     */
    private static final String TILE_CACHE_PATH_FILE = "ExportTileCachePath";

    private static final String PARAMETERS_FILE = "RequestParameters";

    private static final String STATUS_FILE = "ExportTileCacheStatus";

    private String serviceUrl;

    private UserCredentials credentials;

    /**
     * Root folder that holds one subfolder per job, named by the parameters' hashCode. Only
     * setRecoveryDir sets it, and generateTileCache and recoverAllJobs both build their paths from
     * it.
     */
    private String recoveryDir;

    /**
     * Initializes an instance of this class using the specified URL to a Map
     * Service endpoint.
     * 
     * @param url
     *            The URL to a Map Service endpoint. If the Server requires
     *            credentials for access, pass in valid credentials in. If
     *            appropriate credentials are not provided your query will
     *            fail.
     */
    public ExportTileCacheTask(String url, UserCredentials credentials) {
        this.serviceUrl = url;
        this.credentials = credentials;
    }

    public void setRecoveryDir(String recDir) {
        recoveryDir = recDir;
    }

    /**
     * Creates a new MapServiceInformation object for the specified URL and
     * Credentials.
     * 
     * @return MapServiceInfo to query service metadata.
     * @throws Exception
     */

    public MapServiceInfo fetchMapServiceInfo() throws Exception {
        // Runs the query on the caller's thread; the overload below runs it on the shared
        // executor.
        return new MapServiceInfoTask(serviceUrl, credentials).fetch();
    }

    /**
     * Creates a new MapServiceInformation object for the specified URL and
     * Credentials.
     * 
     * @param callback
     *            After map service information is received, it is reported
     *            back through the callback interface.
     * @return MapServiceInfo Future-object to query service results and exceptions.
     */
    public Future<MapServiceInfo> fetchMapServiceInfo(
            final CallbackListener<MapServiceInfo> callback) {
        // Adapts the optional callback: errors and results are forwarded only when callback is
        // non-null.
        MapServiceInfoTask task = new MapServiceInfoTask(serviceUrl, credentials,
                new TaskListener<MapServiceInfo>() {
                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }

                    public void onResult(short id, MapServiceInfo result) {
                        if (callback != null) {
                            callback.onCallback(result);
                        }
                    }
                    @Override
                    public void onCompletion(short id, MapServiceInfo result) {
                        // Completion delegates to onResult, so the result reaches the callback
                        // once per completion.
                        onResult(id, result);
                    }
                });
        // Returns at once; the query runs on the shared executor.
        return TaskExecutors.executor.submit(task);
    }

    /**
     * Executes generation of tile cache and downloads the result to the
     * specified location.
     * 
     * @param parameters
     *            Extent and other parameters to generate tile cache.
     * @param statusCallback
     *            A {@link CallbackListener} to report export tile cache status
     *            for an on-going task to generate tile cache.
     * @param downloadCallback
     *            The result of this method is reported back through the
     *            callback interface. The path of the downloaded tile cache is
     *            reported.
     * @param downloadTo
     *            The specified location where the tile cache file should be
     *            downloaded to.
     * @return Future object with downloaded tile cache resource location.
     */
    public Future<String> generateTileCache(ExportTileCacheParameters parameters,
            CallbackListener<ExportTileCacheStatus> statusCallback,
            CallbackListener<String> downloadCallback, String downloadTo) {
        // The job folder is recoveryDir/<parameters.hashCode()>, e.g. a hashCode of -42 gives
        // recoveryDir/-42. Equal parameters map to the same folder, which lets a repeated request
        // find and resume a saved job.
        return generateTileCacheAsync(parameters, statusCallback, downloadCallback, downloadTo,
                new File(recoveryDir, Integer.valueOf(parameters.hashCode()).toString()));
    }

    /**
     * Shared by generateTileCache and recoverAllJobs. The Callable runs the whole pipeline on the
     * executor, and its Future yields the downloaded path, which is empty when nothing was
     * downloaded.
     */
    private Future<String> generateTileCacheAsync(final ExportTileCacheParameters parameters,
            final CallbackListener<ExportTileCacheStatus> statusCallback,
            final CallbackListener<String> downloadCallback, final String downloadTo,
            final File jobDir) {
        Callable<String> callable = new Callable<String>() {
            public String generate() throws Exception {
                ExportTileCacheStatus exportStatus = null;
                // Falls back to the same hashCode-named folder when no job folder is given.
                final File currentJobDir = jobDir == null ? new File(recoveryDir, Integer
                        .valueOf(parameters.hashCode()).toString()) : jobDir;
                File statusFile = new File(currentJobDir, STATUS_FILE);
                // Resume from a saved status, otherwise submit a new job
                if (statusFile != null && statusFile.exists()) {
                    FileInputStream fis = new FileInputStream(statusFile);
                    try {
                        exportStatus = ExportTileCacheStatus.fromJson(JsonHelper.parserFromStream(fis));
                    } finally {
                        // Closed in finally so the file handle is released even if parsing throws.
                        fis.close();
                    }
                } else {
                    // Submits a new job. Its status callback persists the job folder for later
                    // recovery, errors go to downloadCallback, poll updates are rewrapped as
                    // statuses for statusCallback, and the cancel listener only relays errors.
                    exportStatus = executeJob(parameters,
                            new CallbackListener<ExportTileCacheStatus>() {
                                @Override
                                public void onCallback(ExportTileCacheStatus status) {
                                    // Each status report rewrites all three recovery files, so the
                                    // folder holds the latest reported status.
                                    saveJobState(currentJobDir, parameters, status, downloadTo);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (downloadCallback != null) {
                                        downloadCallback.onError(e);
                                    }
                                }
                            }, new ExportTileCacheStatusCallback() {
                                @Override
                                public void statusUpdated(TileCacheJobResource tileCacheJobResource) {
                                    if (statusCallback != null) {
                                        statusCallback.onCallback(new ExportTileCacheStatus(
                                                tileCacheJobResource, serviceUrl));
                                    }
                                }
                            }, new CallbackListener<ExportTileCacheStatus>() {
                                @Override
                                public void onCallback(ExportTileCacheStatus status) {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (downloadCallback != null) {
                                        downloadCallback.onError(e);
                                    }
                                }
                            });
                }

                // Polls until the job is final and resolves its result folder, or null if the job
                // did not succeed. Poll updates again go to statusCallback.
                ServerFolder rflFolder = fetchResultFolder(exportStatus,
                        new ExportTileCacheStatusCallback() {
                            @Override
                            public void statusUpdated(TileCacheJobResource tileCacheJobResource) {
                                if (statusCallback != null) {
                                    statusCallback.onCallback(new ExportTileCacheStatus(
                                            tileCacheJobResource, serviceUrl));
                                }
                            }
                        }, new CallbackListener<ServerFolder>() {
                            @Override
                            public void onCallback(ServerFolder folder) {
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (downloadCallback != null) {
                                    downloadCallback.onError(e);
                                }
                            }
                        });
                final String downloadedTo = downloadTileCache(exportStatus.getTileCacheJobResource(), downloadTo,
                        rflFolder, statusCallback, downloadCallback);
                // The job folder is removed only once the downloaded path exists, so a failed
                // download keeps it for recoverAllJobs. An empty result gives new File(""), which
                // does not exist, so the folder is kept in that case.
                if (new File(downloadedTo).exists()) {
                    deleteJobFolder(currentJobDir);
                }

                if (downloadCallback != null) {
                    // The path is reported even when it is empty, after any errors already sent to
                    // this same callback.
                    downloadCallback.onCallback(downloadedTo);
                }
                return downloadedTo;
            }

            @Override
            public String call() throws Exception {
                return generate();
            }
        };
        return TaskExecutors.executor.submit(callable);
    }

    /**
     * Calculate the total size of tile cache for the given extent and other
     * parameters.
     * 
     * @param parameters
     *            The export tile cache parameters.
     * @param callback
     *            The result of this method is reported back through the
     *            callback interface.
     * @return A Future object to query successful results and exceptions.
     */
    public Future<Long> estimateTileCacheSize(final ExportTileCacheParameters parameters,
            final CallbackListener<Long> callback) {
        Callable<Long> callable = new Callable<Long>() {
            public Long estimate() throws Exception {
                // -1 means no estimate. It is returned when no job status comes back, or when the
                // job did not succeed.
                Long toRet = new Long(-1);
                // queryJobStatus runs an ExportTileCacheJob marked cancelled, and its status
                // decides whether a size can be read.
                ExportTileCacheStatus status = queryJobStatus(parameters);
                if (status != null) {
                    if (status.getStatus() == GPJobResource.JobStatus.SUCCEEDED) {
                        // Reads the out_service_url result from the estimateExportTilesSize
                        // endpoint. The returned string is JSON that holds totalSize.
                        GPGetJobResultParameters params = new GPGetJobResultParameters(status
                                .getJobResource(), "out_service_url", false);
                        GPGetJobResultTask task = new GPGetJobResultTask(params, serviceUrl
                                + "/estimateExportTilesSize", credentials);
                        GPString res = (GPString) task.execute();
                        // E.g. {"totalSize": 1048576} gives 1048576, while a missing key leaves
                        // -1.
                        toRet = parseTotalSize(res.getValue());
                    } else {
                        // On any other status, the job messages are joined, one per line, into the
                        // error text.
                        if (callback != null) {
                            StringBuilder sb = new StringBuilder();
                            for (GPMessage msg : status.getJobResource().getMessages()) {
                                sb.append(msg.getDescription()).append("\n\r");
                            }
                            callback.onError(new Throwable(
                                    "Estimate tile cache size task failed: " + status.getStatus()
                                            + "\r\n" + sb.toString()));
                        }
                    }
                    // Runs after either branch, so on failure the callback gets onError first and
                    // then -1.
                    if (callback != null) {
                        callback.onCallback(toRet);
                    }
                }
                return toRet;
            }

            @Override
            public Long call() throws Exception {
                return estimate();
            }
        };
        return TaskExecutors.executor.submit(callable);
    }

    /**
     * Restarts every job folder under recoveryDir that holds both the parameters file and the
     * target-path file. Each restart is a separate executor task whose Future is discarded, so
     * results arrive only through the callbacks.
     */
    public void recoverAllJobs(final CallbackListener<ExportTileCacheStatus> statusCallback,
            final CallbackListener<String> downloadCallback) {
        File baseDir = new File(recoveryDir);
        File[] jobDirs = baseDir.listFiles();
        // listFiles returns null when recoveryDir is missing or is not a folder, and then nothing
        // is recovered.
        if (jobDirs != null) {
            for (File jobDir : jobDirs) {
                File parametersFile = new File(jobDir, PARAMETERS_FILE);
                File tileCachePathFile = new File(jobDir, TILE_CACHE_PATH_FILE);
                ExportTileCacheParameters parameters = null;
                String tileCachePath = null;
                // Folders missing either file are skipped. The status file is optional, since
                // generateTileCacheAsync resubmits the job when it is absent.
                if (parametersFile.exists() && tileCachePathFile.exists()) {
                    FileInputStream fis = null;
                    Scanner s = null;
                    try {
                        fis = new FileInputStream(parametersFile);
                        parameters = ExportTileCacheParameters.fromJson(JsonHelper
                                .parserFromStream(fis));
                        s = new Scanner(tileCachePathFile);
                        // The \A delimiter makes next() return the whole file, which is the path
                        // saveJobState wrote. An empty file throws NoSuchElementException, which
                        // the generic catch reports.
                        tileCachePath = s.useDelimiter("\\A").next();
                        s.close();
                        generateTileCacheAsync(parameters, statusCallback, downloadCallback,
                                tileCachePath, jobDir);
                    } catch (FileNotFoundException e) {
                        if (downloadCallback != null) {
                            downloadCallback.onError(e);
                        }
                    } catch (IOException e) {
                        if (downloadCallback != null) {
                            downloadCallback.onError(e);
                        }
                    } catch (Exception e) {
                        if (downloadCallback != null) {
                            downloadCallback.onError(e);
                        }
                    } finally {
                        // The scanner may already be closed here; closing a Scanner twice has no
                        // effect.
                        if (s != null)
                            s.close();
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                if (downloadCallback != null) {
                                    downloadCallback.onError(e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the job on the calling thread. startPolling registers the poll and cancel callbacks
     * before call() runs, and the result of call() is returned as the status. The status and
     * cancel callbacks are wrapped so they stop after the first error.
     */
    private ExportTileCacheStatus executeJob(ExportTileCacheParameters parameters,
            CallbackListener<ExportTileCacheStatus> statusCallback,
            ExportTileCacheStatusCallback pollCallback, CallbackListener<ExportTileCacheStatus> cancelCallback) {
        ExportTileCacheJob job = new ExportTileCacheJob(parameters, serviceUrl, credentials,
                new CallbackTaskListener<ExportTileCacheStatus>(statusCallback),
                new CallbackTaskListener<ExportTileCacheStatus>(cancelCallback));
        job.startPolling(pollCallback, cancelCallback);
        return (ExportTileCacheStatus) job.call();
    }

    private ExportTileCacheStatus queryJobStatus(ExportTileCacheParameters parameters) {
        ExportTileCacheJob job = new ExportTileCacheJob(parameters, serviceUrl, credentials,
                null, null);
        // Built with no listeners and marked cancelled before call(), so only the returned status
        // is used.
        job.setCancelled(true);
        return (ExportTileCacheStatus) job.call();
    }

    private ServerFolder fetchResultFolder(ExportTileCacheStatus exportStatus,
            ExportTileCacheStatusCallback callback, final CallbackListener<ServerFolder> folderCallback) {
        // The listener latches errors. It forwards a folder only when no error came first, the
        // folder is non-null and the thread is not interrupted.
        ExportResultTask erTask = new ExportResultTask(exportStatus, credentials, new TaskListener<ServerFolder>() {
            private boolean failed = false;

            @Override
            public void onError(Throwable e) {
                failed = true;
                if (folderCallback != null) {
                    folderCallback.onError(e);
                }
            }

            public void onResult(short id, ServerFolder folder) {
                if (!failed && folder != null && !Thread.currentThread().isInterrupted()) {
                    if (folderCallback != null) {
                        folderCallback.onCallback(folder);
                    }
                }
            }
            @Override
            public void onCompletion(short id, ServerFolder folder) {
                onResult(id, folder);
            }
        });
        // folderCallback also serves as the poller's cancel callback.
        erTask.setListeners(callback, folderCallback);
        return (ServerFolder) erTask.call();
    }

    /**
     * Downloads the result into downloadTo and returns the downloaded path. It returns an empty
     * string when the folder is null, the thread is interrupted or the download steps fail, and it
     * reports failures to errorCallback instead of throwing.
     */
    private String downloadTileCache(final TileCacheJobResource jobResource, String downloadTo,
            ServerFolder rflFolder, final CallbackListener<ExportTileCacheStatus> downloadCallback,
            final CallbackListener<String> errorCallback) {
        String downloadedTo = "";
        if (rflFolder != null && !Thread.currentThread().isInterrupted()) {
            // overwrite becomes false when an existing target cannot be removed, and the download
            // is still attempted with that flag.
            boolean overwrite = true;
            File downloadFile = new File(downloadTo);
            if (downloadFile.exists()) {
                boolean deleted = true;
                if (downloadFile.isDirectory()) {
                    deleted = deleteDirectory(downloadFile);
                } else {
                    deleted = downloadFile.delete();
                }
                overwrite = deleted;

                if (!deleted) {
                    if (errorCallback != null) {
                        errorCallback.onError(new RuntimeException("File/Directory "
                                + downloadTo + " already exists and could not be deleted."));
                    }
                }
            }
            try {
                // Lists the remote folder. A failure is reported and execution continues, and
                // hasFiles then decides what to download.
                rflFolder.open(false);
            } catch (EsriSecurityException e1) {
                if (errorCallback != null) {
                    errorCallback.onError(e1);
                }
            } catch (Exception e1) {
                if (errorCallback != null) {
                    errorCallback.onError(e1);
                }
            }
            // Files at the top level of the folder take precedence, and only the first one is
            // downloaded.
            if (rflFolder.hasFiles()) {
                ServerFile serverFile = rflFolder.getFiles().get(0);
                try {
                    if (downloadCallback != null) {
                        serverFile.setProgressListener(new ServerFile.ProgressListener() {
                            @Override
                            public void reportProgress(String filename, long totalRead,
                                    long downloadSize) {
                                // A single file counts as 1 of 1 files, so the status turns
                                // SUCCEEDED once totalRead equals downloadSize and is EXECUTING
                                // before that.
                                downloadCallback.onCallback(new ExportTileCacheStatus(
                                        jobResource, 1, 1, filename, totalRead, downloadSize));
                            }
                        });
                    }
                    File downloaded = serverFile.download(new File(downloadTo), overwrite);
                    downloadedTo = downloaded.getAbsolutePath();
                } catch (EsriSecurityException e) {
                    if (errorCallback != null) {
                        errorCallback.onError(e);
                    }
                } catch (Exception e) {
                    if (errorCallback != null) {
                        errorCallback.onError(e);
                    }
                }
            } else {
                try {
                    // The tile cache folder is the one holding the configuration file
                    ServerFile confFile = rflFolder.findFile("conf.cdi");
                    if (confFile != null) {
                        ServerFolder downloadFolder = confFile.getParent();
                        if (downloadFolder != null) {
                            if (downloadCallback != null) {
                                downloadFolder
                                        .setProgressListener(new ServerFolder.ProgressListener() {
                                            @Override public void reportProgress(long filesDownloaded,
                                                    long totalFiles, String filename,
                                                    long bytesDownloaded, long totalDownloadSize) {
                                                // The status stays EXECUTING until both the file
                                                // count and the byte count reach their totals.
                                                downloadCallback
                                                        .onCallback(new ExportTileCacheStatus(
                                                                jobResource, filesDownloaded,
                                                                totalFiles, filename, bytesDownloaded,
                                                                totalDownloadSize));
                                            }
                                        });
                            }
                            downloadFolder.download(downloadTo);
                            downloadedTo = downloadFolder.getPath();
                        }
                    }
                } catch (EsriSecurityException e) {
                    if (errorCallback != null) {
                        errorCallback.onError(e);
                    }
                } catch (Exception e) {
                    if (errorCallback != null) {
                        errorCallback.onError(e);
                    }
                }
            }
        }
        return downloadedTo;
    }

    /**
     * Creates jobDir if needed, then writes the status, parameters and target path into it. An
     * IOException from either toJson call is printed, and the files after the failing step are not
     * written.
     */
    private void saveJobState(File jobDir, ExportTileCacheParameters parameters,
            ExportTileCacheStatus status, String downloadTo) {
        try {
            if (!jobDir.exists())
                jobDir.mkdirs();
            writeTextFile(jobDir, status.toJson(), STATUS_FILE);
            writeTextFile(jobDir, parameters.toJson(), PARAMETERS_FILE);
            writeTextFile(jobDir, downloadTo, TILE_CACHE_PATH_FILE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or overwrites dir/file with content, using the platform default charset. A missing
     * folder is only printed, not reported.
     */
    private void writeTextFile(File dir, String content, String file) {
        PrintStream printStream = null;
        try {
            printStream = new PrintStream(new File(dir, file));
            printStream.print(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (printStream != null) {
                printStream.close();
            }
        }
    }

    /**
     * Deletes the files directly inside jobDir and then the folder itself. It expects a flat
     * folder, as saveJobState writes, because nested folders are not recursed into. Nothing is
     * deleted when the thread is interrupted.
     */
    private void deleteJobFolder(File jobDir) {
        if (jobDir != null) {
            if (jobDir.exists()) {
                if (!Thread.currentThread().isInterrupted()) {
                    File[] files = jobDir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            f.delete();
                        }
                    }
                    jobDir.delete();
                }
            }
        }
    }

    /**
     * Returns the totalSize value of a top-level JSON object. It returns -1 for null, empty or
     * non-object input or when the key is missing, and skips other fields, including nested ones.
     */
    private long parseTotalSize(String json) throws Exception {
        long toRet = -1;
        if (json != null && !json.isEmpty()) {
            JsonParser jp = JsonHelper.parserFromString(json);
            jp.nextToken();
            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String key = jp.getCurrentName();
                    jp.nextToken();
                    if ("totalSize".equals(key)) {
                        toRet = jp.getLongValue();
                    } else {
                        jp.skipChildren();
                    }
                }
            }
        }
        return toRet;
    }

    /**
     * Recursively deletes a folder's contents and returns false if any file or subfolder failed to
     * delete; the result of the folder's own delete is not counted. A path that does not exist
     * returns true.
     */
    private boolean deleteDirectory(File path) {
        boolean result = true;
        if (path.exists() && path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        boolean deleted = deleteDirectory(file);
                        if (!deleted)
                            result = false;
                    } else {
                        boolean deleted = file.delete();
                        if (!deleted)
                            result = false;
                    }
                }
                path.delete();
            }
        }
        return result;
    }
}
