package com.esri.core.tasks.geodatabase;

import com.esri.core.gdb.Geodatabase;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.ItemUploadParameters;
import com.esri.core.internal.tasks.ags.ItemUploadTask;
import com.esri.core.internal.tasks.ags.UploadResponse;
import com.esri.core.internal.tasks.geodatabase.StatusTask;
import com.esri.core.internal.tasks.geodatabase.GenerateJobTask;
import com.esri.core.internal.tasks.geodatabase.SyncJobTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.map.ServerFile;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.gdb.LayerSyncInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class GeodatabaseTask {
  private String _serviceUrl;
  private UserCredentials _credentials;
  private GeodatabaseServiceInfo _info;
  private GeodatabaseStatusCallback _statusCallback;

  /**
   * Constructor to initialize a GeodatabaseTask.
   * 
   * @param serviceUrl
   *          the local or remote geodatabase service url that the
   *          GeodatabaseTask will connect to.
   * @param credentials
   *          Login credentials for private services; Can be null if not
   *          required.
   */
  public GeodatabaseTask(String serviceUrl, UserCredentials credentials) {
    _serviceUrl = serviceUrl;
    _credentials = credentials;
    // This constructor only creates the service info holder. Fetching it is left to the
    // three-argument constructor or to the caller.
    _info = new GeodatabaseServiceInfo(serviceUrl, credentials);
  }

  /**
   * Constructor to initialize a GeodatabaseTask and make an asynchronous
   * request to retrieve Geodatabase service info.
   * 
   * @param serviceUrl
   *          the local or remote geodatabase service url that the
   *          GeodatabaseTask will connect to.
   * @param credentials
   *          Login credentials for private services; Can be null if not
   *          required.
   * @param callback
   *          the callback to return GeodatabaseServiceInfo object or errors
   *          back to the caller.
   */
  public GeodatabaseTask(String serviceUrl, UserCredentials credentials,
      final CallbackListener<GeodatabaseServiceInfo> callback) {
    this(serviceUrl, credentials);
    // The service info request is started from the constructor. The result or error arrives later
    // through callback.
    _info.getInfo(callback);
  }

  /**
   * Submit a job to the server for geodatabase generation.
   * 
   * @param params
   *          the parameters to use for geodatabase generation.
   * @param statusUrlCallback
   *          the callback to return job GeodatabaseStatus object or errors
   *          back to the caller.
   * @return returns a Future to cancel the submit job request and get the
   *         Geodatabasestatus
   */
  public Future<GeodatabaseStatus> submitGenerateGeodatabaseJob(
      final GenerateGeodatabaseParams params,
      final CallbackListener<GeodatabaseStatus> statusUrlCallback) {

    // Every public job runs on the shared TaskExecutors.executor. Cancelling the returned Future
    // affects only this job's worker.
    Future<GeodatabaseStatus> result = TaskExecutors.executor
        .submit(new Callable<GeodatabaseStatus>() {

          @Override
          public GeodatabaseStatus call() throws Exception {
            GenerateJobTask generateTask = new GenerateJobTask(params, _serviceUrl,
                _credentials, new TaskListener<String>() {
                  // Once onError has run, this flag stays set, so a later onCompletion on the same
                  // listener never also reports success to the caller.
                  private boolean _errored;

                  @Override
                  public void onError(Throwable cause) {
                    _errored = true;
                    cause.printStackTrace();
                    if (statusUrlCallback != null) {
                      statusUrlCallback.onError(cause);
                    }
                  }

                  @Override
                  public void onCompletion(short status, String result) {
                    if (!_errored && status == TaskListener.ON_OK
                        && statusUrlCallback != null) {
                      statusUrlCallback.onCallback(new GeodatabaseStatus(
                          result));
                    }
                  }
                });
            // The Future's value is built from the returned response string on its own. It does
            // not depend on the listener or on whether statusUrlCallback is null.
            String result = generateTask.call();
            return new GeodatabaseStatus(result);
          }
        });
    return result;
  }

  /**
   * Submit a job to the server for geodatabase generation and download it.
   * 
   * @param params
   *          the parameters to use for geodatabase generation.
   * @param requestCallback
   *          the callback to return job GeodatabaseStatus object or errors
   *          back to the caller.
   * @param fileName
   *          the local path to where you want the geodatabase to be stored.
   * @param gdbResponseCallback
   *          the callback to return final geodatabase response and errors
   *          back to the caller.
   * @return returns Future to cancel the submit job request
   */
  public Future<Geodatabase> submitGenerateGeodatabaseJobAndDownload(
      final GenerateGeodatabaseParams params,
      final CallbackListener<GeodatabaseStatus> requestCallback,
      final String fileName,
      final CallbackListener<Geodatabase> gdbResponseCallback) {
    Future<Geodatabase> result = TaskExecutors.executor
        .submit(new Callable<Geodatabase>() {

          @Override
          public Geodatabase call() throws Exception {
            // This worker blocks until the generate job Future completes. requestCallback receives
            // the initial job status from that job.
            GeodatabaseStatus status = submitGenerateGeodatabaseJob(
                params, requestCallback).get();
            PollAndFetchGeodatabaseTask task = new PollAndFetchGeodatabaseTask(
                status, _credentials);
            // _statusCallback is read when this job runs, not when it was submitted, so a later
            // setOnStatusChangedListener call can still take effect.
            task.setStatusCallback(_statusCallback);
            ServerFile resultFile = task.call();
            return downloadGeodatabase(fileName, gdbResponseCallback,
                resultFile);
          }
        });

    return result;
  }

  /**
   * Check a job status during generation.
   * 
   * @param currentStatus
   *          the current GeodatabaseStatus for the job. Must not be null.
   * @param statusCallback
   *          the callback to return GeodatabaseStatus object or errors back
   *          to the caller.
   * @return returns Future to cancel the status check request
   */
  public Future<GeodatabaseStatus> checkJobStatus(
      final GeodatabaseStatus currentStatus,
      final CallbackListener<GeodatabaseStatus> statusCallback) {

    // The null check runs before anything is submitted, so the caller gets this exception directly
    // rather than through the Future.
    if (currentStatus == null) {
      throw new RuntimeException("currentStatus cannot be null.");
    }

    Future<GeodatabaseStatus> result = TaskExecutors.executor
        .submit(new Callable<GeodatabaseStatus>() {

          @Override
          public GeodatabaseStatus call() throws Exception {
            StatusTask task = new StatusTask(
                currentStatus.getUpdateUrl(), _credentials,
                new TaskListener<GeodatabaseStatus>() {
                  // The latch gives the same rule as the generate listener: after an error, no
                  // completion callback is made.
                  private boolean _errored = false;

                  @Override
                  public void onError(Throwable cause) {
                    _errored = true;
                    cause.printStackTrace();

                    if (statusCallback != null) {
                      statusCallback.onError(cause);
                    }
                  }

                  @Override
                  public void onCompletion(short status,
                      GeodatabaseStatus geodatabaseStatus) {
                    if (!_errored && status == TaskListener.ON_OK
                        && statusCallback != null) {
                      statusCallback.onCallback(geodatabaseStatus);
                    }
                  }
                });

            return task.call();
          }
        });

    return result;
  }

  /**
   * Download geodatabase from the server using the URL available in the
   * given GeodatabaseStatus object.
   * 
   * @param currentStatus
   *          the current GeodatabaseStatus for the job. This status must have a
   *          URL to download the geodatabase from otherwise an exception is thrown.
   * @param filePath
   *          the local path to where you want the geodatabase to be stored.
   * @param downloadCallback
   *          the callback to return downloaded geodatabase object or errors
   *          back to the caller.
   * @return returns a download geodatabase
   */
  public Future<Geodatabase> downloadGeodatabaseJob(
      final GeodatabaseStatus currentStatus, final String filePath,
      final CallbackListener<Geodatabase> downloadCallback) {

    Future<Geodatabase> result = TaskExecutors.executor
        .submit(new Callable<Geodatabase>() {

          @Override
          public Geodatabase call() throws Exception {

            // A missing status or result URL fails the Future: get() throws ExecutionException,
            // and downloadCallback is not called.
            if (currentStatus != null
                && currentStatus.getResultUrl() != null) {
              return downloadGeodatabase(filePath, downloadCallback,
                  new ServerFile(currentStatus.getResultUrl()));
            } else {
              throw new RuntimeException();
            }
          }
        });

    return result;
  }

  /**
   * Upload a geodatabase created from the server to be synced.
   * 
   * @param geodatabase
   *          the geodatabase that is generated from the server to be synced back
   *          to the server.
   * @param syncUploadJobId
   *          the callback to return uploaded job id or errors back to the
   *          caller.
   * @return returns a Future to cancel the upload request and get the upload
   *         job id.
   */
  public Future<String> submitUploadForSyncJob(
      final Geodatabase geodatabase,
      final CallbackListener<String> syncUploadJobId) {

    Future<String> result = TaskExecutors.executor
        .submit(new Callable<String>() {

          @Override
          public String call() throws Exception {
            File srcFile = new File(geodatabase.getPath());

            File tmpDir = srcFile.getParentFile();
            // The client delta is created next to the geodatabase, named client_delta_<current
            // millis>.geodatabase. If the path has no parent, getParentFile returns null and the
            // file resolves against the working directory.
            File clientDelta = new File(tmpDir, "client_delta_"
                + System.currentTimeMillis() + ".geodatabase");

            geodatabase.createClientDelta(clientDelta.getAbsolutePath());

            ItemUploadParameters fileUpload = new ItemUploadParameters(clientDelta,
                "application/octet-stream");

            ItemUploadTask asyncTask = new ItemUploadTask(fileUpload,
                _serviceUrl, _credentials,
                new TaskListener<UploadResponse>() {
                  private boolean _errored = false;

                  @Override
                  public void onError(Throwable cause) {
                    _errored = true;
                    cause.printStackTrace();
                    if (syncUploadJobId != null) {
                      syncUploadJobId.onError(cause);
                    }
                  }

                  @Override
                  public void onCompletion(short status,
                      UploadResponse result) {
                    // Unlike the generate and status listeners, any completion without a prior
                    // error forwards the upload id, whatever the status value.
                    if (!_errored && syncUploadJobId != null) {
                      syncUploadJobId.onCallback(result.getItemId());
                    }
                  }
                });

            UploadResponse results = (UploadResponse) asyncTask.call();
            return results.getItemId();
          }
        });

    return result;
  }

  /**
   * Submit a job to the server to sync the geodatabase in the server with a
   * previously uploaded geodatabase's id.
   * 
   * @param syncUploadJobId
   *          the uploaded geodatabase id.
   * @param params
   *          the parameters to use for the sync.
   * @param syncStatusUrlCallback
   *          the callback to return GeodatabaseStatus object or errors back
   *          to the caller.
   * @return returns a Future to cancel the sync job request.
   */
  public Future<GeodatabaseStatus> submitSyncJob(
      final String syncUploadJobId,
      final SyncGeodatabaseParameters params,
      final CallbackListener<GeodatabaseStatus> syncStatusUrlCallback) {

    Future<GeodatabaseStatus> result = TaskExecutors.executor
        .submit(new Callable<GeodatabaseStatus>() {

          @Override
          public GeodatabaseStatus call() throws Exception {
            GeodatabaseStatus result = null;

            // This writes the upload id into the caller's params object, so reusing that object
            // later carries this id along.
            params.setUploadId(syncUploadJobId);

            String response = doSync(params,
                new CallbackListener<GeodatabaseStatus>() {
                  private boolean _errored = false;

                  @Override
                  public void onCallback(GeodatabaseStatus objs) {
                    if (!_errored && syncStatusUrlCallback != null) {
                      syncStatusUrlCallback.onCallback(objs);
                    }
                  }

                  @Override
                  public void onError(Throwable e) {
                    _errored = true;
                    e.printStackTrace();
                    if (syncStatusUrlCallback != null) {
                      syncStatusUrlCallback.onError(e);
                    }
                  }
                });

            if (response == null) {
              throw new IOException("The sync job did not return a status URL.");
            }
            result = new GeodatabaseStatus(response);
            return result;
          }
        });

    return result;
  }

  /**
   * Submit a sync job to the server.
   * 
   * @param params
   *          the parameters to use for the sync.
   * @param syncStatusUrlCallback
   *          the callback to return GeodatabaseStatus object or errors back
   *          to the caller.
   * @return returns a Future to cancel the sync job request.
   */
  public Future<GeodatabaseStatus> submitSyncJob(
      final SyncGeodatabaseParameters params,
      final CallbackListener<GeodatabaseStatus> syncStatusUrlCallback) {

    Future<GeodatabaseStatus> result = TaskExecutors.executor
        .submit(new Callable<GeodatabaseStatus>() {

          @Override
          public GeodatabaseStatus call() throws Exception {
            GeodatabaseStatus result = null;

            String response = doSync(params,
                new CallbackListener<GeodatabaseStatus>() {
                  private boolean _errored = false;

                  @Override
                  public void onCallback(GeodatabaseStatus objs) {
                    if (!_errored && syncStatusUrlCallback != null) {
                      syncStatusUrlCallback.onCallback(objs);
                    }
                  }

                  @Override
                  public void onError(Throwable e) {
                    _errored = true;
                    e.printStackTrace();
                    if (syncStatusUrlCallback != null) {
                      syncStatusUrlCallback.onError(e);
                    }
                  }
                });

            if (response == null) {
              throw new IOException("The sync job did not return a status URL.");
            }
            result = new GeodatabaseStatus(response);
            return result;
          }
        });
    return result;
  }

  /**
   * Submit a sync job to the server and apply the results.
   * 
   * @param params
   *          the parameters to use for the sync.
   * @param geodatabase
   *          the locally sync enabled geodatabase to sync.
   * @param syncCallback
   *          the callback to return sync GeodatabaseStatus object or
   *          errors back to the caller.
   * @param syncResponseCallback
   *          the callback to return synced geodatabase or errors back to
   *          the caller.
   * @return returns a Future to cancel the sync job request.
   */
  public Future<Geodatabase> submitSyncJobAndApplyResults(
      final SyncGeodatabaseParameters params,
      final Geodatabase geodatabase,
      final CallbackListener<GeodatabaseStatus> syncCallback,
      final CallbackListener<Geodatabase> syncResponseCallback) {

    Future<Geodatabase> result = TaskExecutors.executor
        .submit(new Callable<Geodatabase>() {
          @Override
          public Geodatabase call() throws InterruptedException,
          ExecutionException {

            String syncUploadId = null;
            try {
              // The upload runs with no callback, so its errors surface only through
              // futureJobId.get() and are passed on to syncResponseCallback.
              Future<String> futureJobId = submitUploadForSyncJob(
                  geodatabase, null);
              syncUploadId = futureJobId.get();
            } catch (InterruptedException e) {
              if (syncResponseCallback != null) {
                syncResponseCallback.onError(e);
              }
              return null;
            } catch (ExecutionException e) {
              if (syncResponseCallback != null) {
                syncResponseCallback.onError(e);
              }
              return null;
            }

            /*
             * Without an upload id, the sync job is submitted without
             * uploaded client edits.
             */
            GeodatabaseStatus status = null;
            if (syncUploadId != null) {
              try {
                Future<GeodatabaseStatus> futureSyncStatus = submitSyncJob(
                    syncUploadId, params, syncCallback);
                status = futureSyncStatus.get();
              } catch (InterruptedException e) {
                if (syncResponseCallback != null) {
                  syncResponseCallback.onError(e);
                }
              } catch (ExecutionException e) {
                if (syncResponseCallback != null) {
                  syncResponseCallback.onError(e);
                }
              }
            } else {
              try {
                Future<GeodatabaseStatus> futureSyncStatus = submitSyncJob(
                    params, syncCallback);
                status = futureSyncStatus.get();
              } catch (InterruptedException e) {
                if (syncResponseCallback != null) {
                  syncResponseCallback.onError(e);
                }
              } catch (ExecutionException e) {
                if (syncResponseCallback != null) {
                  syncResponseCallback.onError(e);
                }
              }
            }
            if (status == null) {
              return null;
            }

            // The task-level status callback is added only when one is set.
            PollingHelper<GeodatabaseStatus, GeodatabaseStatus.Status> helper = new PollingHelper<GeodatabaseStatus, GeodatabaseStatus.Status>();
            if (_statusCallback != null) {
              helper.addStatusCallback(_statusCallback);
            }

            GeodatabaseStatus syncStatus = helper.poll(1000L,
                status.getUpdateUrl(), _credentials,
                GeodatabaseStatus.Status.PENDING,
                new GeodatabaseStatusPollHelper());

            // This blocks until the apply step, which runs as a separate task on the shared
            // executor, has finished.
            Geodatabase gdb = applySyncJobResults(syncStatus,
                syncResponseCallback, geodatabase).get();

            return gdb;
          }
        });

    return result;
  }

  /**
   * Apply sync job results to the original geodatabase
   * 
   * @param currentStatus
   *          the current GeodatabaseStatus for the job.
   * @param callback
   *          the callback to return synced Geodatabase object or errors back
   *          to the caller.
   * @param originatingGdb
   *          the originating geodatabase.
   * @return returns a Future to cancel the sync apply results request.
   */
  public Future<Geodatabase> applySyncJobResults(
      final GeodatabaseStatus currentStatus,
      final CallbackListener<Geodatabase> callback,
      final Geodatabase originatingGdb) {

    Future<Geodatabase> result = TaskExecutors.executor
        .submit(new Callable<Geodatabase>() {

          @Override
          public Geodatabase call() throws Exception {
            GeodatabaseStatus input = currentStatus;
            GeodatabaseStatusCallback nullCallback = null;
            // If currentStatus is not yet complete, fetchAndSyncServerDelta polls for it first,
            // with no status updates reported along the way.
            return fetchAndSyncServerDelta(input, nullCallback,
                callback, originatingGdb);
          }
        });

    return result;
  }

  /**
   * Returns the cached geodatabase service information.
   * 
   * @return the cached geodatabase service information.
   */
  public GeodatabaseServiceInfo getServiceInfo() {
    return _info;
  }

  /**
   * Returns the status callback for receiving job status updates.
   * 
   * @return the status callback for receiving job status updates.
   */
  public GeodatabaseStatusCallback getOnstatusChangedListener() {
    return _statusCallback;
  }

  /**
   * Returns whether the task is initialized.
   * 
   * @return always false.
   */
  public boolean isInitialized() {
    return false;
  }

  /**
   * Submits a registration job for the geodatabase if it is sync enabled and
   * not sync locked.
   * 
   * @param geodatabase
   *          the geodatabase to register.
   * @param statusCallback
   *          the callback to return job GeodatabaseStatus object or errors
   *          back to the caller.
   * @return the Future of the submitted job, or null if no job was submitted.
   * @throws IOException
   * @throws Exception
   */
  public Future<GeodatabaseStatus> registerReplica(
      Geodatabase geodatabase,
      CallbackListener<GeodatabaseStatus> statusCallback)
          throws IOException, Exception {

    Future<GeodatabaseStatus> result = null;
    // Only a geodatabase that is sync enabled and not sync locked is registered. In any other case
    // null is returned, so callers must check for null before calling get().
    if (geodatabase.isSyncEnabled() && !geodatabase.isSyncLocked()) {
      // Registration reuses the generate job submission with the geodatabase's own register
      // parameters.
      result = submitGenerateGeodatabaseJob(
          geodatabase.getRegisterParameters(), statusCallback);
    }

    return result;
  }

  /**
   * Sets the status callback for receiving job status updates.
   * 
   * @param listener
   *          the status callback.
   */
  public void setOnStatusChangedListener(GeodatabaseStatusCallback listener) {
    // Each job reads this listener when it runs, so changing it affects jobs that have not reached
    // their polling step yet.
    _statusCallback = listener;
  }

  /**
   * Waits for the sync job to complete and applies the server delta to the
   * originating geodatabase.
   * 
   * @param startSyncStatus
   *          the status of the started sync job.
   * @param statusCallback
   *          the callback for job status updates.
   * @param callback
   *          the callback to return the synced geodatabase or errors.
   * @param originatingGdb
   *          the originating geodatabase.
   * @throws MalformedURLException
   */
  public Future<?> finishSync(
      final GeodatabaseStatus startSyncStatus,
      final GeodatabaseStatusCallback statusCallback,
      final CallbackListener<Geodatabase> callback,
      final Geodatabase originatingGdb) throws MalformedURLException {

    // run() catches every Exception and passes it to callback, so the returned Future completes
    // normally even when the sync fails.
    Future<?> result = TaskExecutors.executor.submit(new Runnable() {

      @Override
      public void run() {
        try {
          fetchAndSyncServerDelta(startSyncStatus, statusCallback,
              callback, originatingGdb);
        } catch (Exception e) {
          if (callback != null) {
            callback.onError(e);
          }
        }
      }
    });

    return result;
  }

  /**
   * Uploads the client delta, runs the sync job and applies the server delta
   * to the geodatabase.
   */
  public Future<?> syncGeodatabase(
      final SyncGeodatabaseParameters params,
      final Geodatabase geodatabase,
      final CallbackListener<GeodatabaseStatus> syncCallback,
      final GeodatabaseStatusCallback statusCallback,
      final CallbackListener<Geodatabase> syncResponseCallback) {

    // The chain is: client delta upload, then the sync job, then a status check, then
    // fetchAndSyncServerDelta. Each step starts from the previous step's completion listener.
    // Errors at any stage reach syncResponseCallback.
    Future<?> syncResult = TaskExecutors.executor.submit(new Runnable() {

      @Override
      public void run() {
        try {
          createAndUploadClientDelta(params, geodatabase, new CallbackListener<GeodatabaseStatus>() {
            private boolean _errored = false;

            @Override
            public void onCallback(GeodatabaseStatus objs) {
              // The sync result is fetched and applied only if no upload error was reported and
              // the worker has not been interrupted by cancelling the returned Future.
              if (!_errored && !Thread.currentThread().isInterrupted()) {
                try {
                  fetchAndSyncServerDelta(objs, statusCallback,
                      syncResponseCallback, geodatabase);
                } catch (Exception e) {
                  if (syncResponseCallback != null) {
                    syncResponseCallback.onError(e);
                  }
                }
              }
            }

            @Override
            public void onError(Throwable e) {
              _errored = true;
              e.printStackTrace();
              if (syncResponseCallback != null) {
                syncResponseCallback.onError(e);
              }
            }
          });

        } catch (InterruptedException e) {
          if (syncResponseCallback != null) {
            syncResponseCallback.onError(e);
          }
        } catch (IOException e) {
          if (syncResponseCallback != null) {
            syncResponseCallback.onError(e);
          }
        } catch (Exception e) {
          if (syncResponseCallback != null) {
            syncResponseCallback.onError(e);
          }
        }
      }
    });

    return syncResult;
  }

  public void unregisterReplica() {
  }

  private Geodatabase downloadGeodatabase(
      final String filePath,
      CallbackListener<Geodatabase> responseCallback,
      final ServerFile resultFile) {

    Geodatabase gdb = null;

    try {
      File outputFile = new File(filePath);

      File tmpDir = outputFile.getParentFile();
      // The download goes to the destination's parent folder first and is then moved to filePath.
      resultFile.download(tmpDir);

      File file = new File(resultFile.getPath());

      // Move the resulting file to the destination
      if (!file.renameTo(outputFile)) {
        throw new IOException("Could not move the downloaded geodatabase to " + filePath);
      }

      // The Geodatabase is opened from filePath only after the move, once the file exists there.
      if (outputFile.exists()) {
        gdb = new Geodatabase(filePath);
        if (responseCallback != null) {
          responseCallback.onCallback(gdb);
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      if (responseCallback != null) {
        responseCallback.onError(e);
      }
      throw new RuntimeException(e);
    } catch (Exception e) {
      e.printStackTrace();
      if (responseCallback != null) {
        responseCallback.onError(e);
      }
      throw new RuntimeException(e);
    }
    return gdb;
  }

  private void createAndUploadClientDelta(
      final SyncGeodatabaseParameters syncParams,
      final Geodatabase geodatabase,
      final CallbackListener<GeodatabaseStatus> syncCallback)
      throws IOException, Exception {

    File srcFile = new File(geodatabase.getPath());

    File tmpDir = srcFile.getParentFile();
    // Same naming rule as in submitUploadForSyncJob: the delta sits beside the geodatabase, and a
    // missing parent falls back to the working directory.
    File clientDelta = new File(tmpDir, "client_delta_"
        + System.currentTimeMillis() + ".geodatabase");

    geodatabase.createClientDelta(clientDelta.getAbsolutePath());

    ItemUploadParameters fileUpload = new ItemUploadParameters(clientDelta,
        "application/octet-stream");

    ItemUploadTask asyncTask = new ItemUploadTask(fileUpload, _serviceUrl,
        _credentials, new TaskListener<UploadResponse>() {
          private boolean _errored = false;

          @Override
          public void onError(Throwable cause) {
            _errored = true;
            cause.printStackTrace();
            if (syncCallback != null) {
              syncCallback.onError(cause);
            }
          }

          @Override
          public void onCompletion(short status, UploadResponse result) {
            // After a successful upload, the upload id is set on the same params object and the
            // sync starts from within this listener. The completion status value is not checked
            // here.
            if (!_errored) {
              syncParams.setUploadId(result.getItemId());
              doSync(syncParams, syncCallback);
            }
          }
        });

    asyncTask.call();
  }

  /**
   * This runs in two stages: the sync job, then a single status request against the update URL it
   * returned. Errors from the status stage go to syncCallback. Errors in the sync job listener are
   * only printed; syncCallback hears of a sync job failure only when syncTask.call() throws.
   */
  private String doSync(final SyncGeodatabaseParameters params,
                        final CallbackListener<GeodatabaseStatus> syncCallback) {
    String url = null;
    SyncJobTask syncTask = new SyncJobTask(params, _serviceUrl, _credentials,
        new TaskListener<String>() {
          private boolean _errored = false;

          @Override
          public void onError(Throwable cause) {
            _errored = true;
            cause.printStackTrace();
          }

          @Override
          public void onCompletion(short status, final String updateUrl) {
            if (!_errored) {

              StatusTask statusTask = new StatusTask(updateUrl,
                  _credentials, new TaskListener<GeodatabaseStatus>() {
                    private boolean _statusTaskErrored = false;

                    @Override
                    public void onError(Throwable cause) {
                      _statusTaskErrored = true;
                      cause.printStackTrace();
                      if (syncCallback != null) {
                        syncCallback.onError(cause);
                      }
                    }

                    @Override
                    public void onCompletion(short status,
                        GeodatabaseStatus geodatabaseStatus) {
                      if (!_statusTaskErrored
                          && syncCallback != null) {
                        // The status reply is given the update URL the sync job returned, because
                        // later polling in fetchAndSyncServerDelta reads getUpdateUrl from this
                        // object.
                        geodatabaseStatus.setUpdateUrl(updateUrl);
                        syncCallback.onCallback(geodatabaseStatus);
                      }
                    }
                  });

              try {
                statusTask.call();
              } catch (Exception e) {
                if (syncCallback != null) {
                  syncCallback.onError(e);
                }
              }
            }
          }
        });

    try {
      url = syncTask.call();
    } catch (Exception e) {
      if (syncCallback != null) {
        syncCallback.onError(e);
      }
    }

    return url;
  }

  private Geodatabase fetchAndSyncServerDelta(
      final GeodatabaseStatus startSyncStatus,
      final GeodatabaseStatusCallback statusCallback,
      final CallbackListener<Geodatabase> callback,
      final Geodatabase originatingGdb)
      throws Exception {

    GeodatabaseStatus status = startSyncStatus;

    Geodatabase resultGdb = null;

    // Polling is skipped when the given status is already COMPLETED or COMPLETED_WITH_ERRORS. In
    // that case the start status itself, including its result URL and server generations, is what
    // the steps below use.
    if (!GeodatabaseStatus.Status.COMPLETED.equals(startSyncStatus.getStatus())
        && !GeodatabaseStatus.Status.COMPLETED_WITH_ERRORS
            .equals(startSyncStatus.getStatus())) {

      // Poll until its completion
      PollingHelper<GeodatabaseStatus, GeodatabaseStatus.Status> helper = new PollingHelper<GeodatabaseStatus, GeodatabaseStatus.Status>();
      helper.addStatusCallback(statusCallback);
      status = helper.poll(1000L, startSyncStatus.getUpdateUrl(),
          _credentials, GeodatabaseStatus.Status.PENDING,
          new GeodatabaseStatusPollHelper());
    }

    // The upload is acknowledged only when the job finished (COMPLETED or COMPLETED_WITH_ERRORS),
    // the sync direction is not DOWNLOAD and the thread was not interrupted. A RuntimeException
    // from acknowledgeUpload is printed and does not stop the server delta from being fetched
    // below.
    if ((GeodatabaseStatus.Status.COMPLETED.equals(status.getStatus()) || GeodatabaseStatus.Status.COMPLETED_WITH_ERRORS
        .equals(status.getStatus()))
        && (originatingGdb.getSyncParameters().getSyncDirection() != SyncDirection.DOWNLOAD)
        && !Thread.currentThread().isInterrupted()) {
      try {
        originatingGdb.acknowledgeUpload();
      }
      catch (RuntimeException e) {
        e.printStackTrace();
      }
    }

    // Cancelling the Future with interruption lands here. If the thread is interrupted, nothing is
    // downloaded or stored and neither callback is called, so the caller hears nothing.
    if (!Thread.currentThread().isInterrupted()) {
      // NO_EDITS means the server has no delta to download. Only the server generation numbers are
      // written back to the local sync info.
      if (status.getResponseType() != GeodatabaseStatus.ResponseType.NO_EDITS) {

        try {
          ServerFile resultFile = new ServerFile(status.getResultUrl());

          File originalGdb = new File(originatingGdb.getPath());
          File tmpDir = originalGdb.getParentFile();

          File tmpTarget = null;

          try {
            tmpTarget = File.createTempFile("server_delta",
                "geodatabase", tmpDir);
            // createTempFile only reserves a unique name in the geodatabase's folder; the file is
            // deleted and the same name is made a directory, so each server delta downloads into a
            // folder of its own.
            tmpTarget.delete();
            tmpTarget.mkdir();

            // Download server delta
            File downloadFile = resultFile.download(tmpTarget);

            originatingGdb.syncServerDelta(downloadFile
                .getAbsolutePath());
            resultGdb = originatingGdb;
            if (callback != null) {
              callback.onCallback(originatingGdb);
            }

            if (statusCallback != null) {
              // statusCallback receives the final polled status after the delta step.
              statusCallback.statusUpdated(status);
            }
          } catch (IOException e) {
            if (callback != null) {
              e.printStackTrace();
              callback.onError(e);
            }
          } catch (Exception e) {
            if (callback != null) {
              e.printStackTrace();
              callback.onError(e);
            }
          }

        } catch (RuntimeException e) {
          e.printStackTrace();
          if (callback != null) {
            callback.onError(e);
          }
        }
      } else {
        // No server edits: store the server generation numbers locally.
        try {
          SyncGeodatabaseInfo syncInfo = originatingGdb.getSyncParameters()
              .getSyncInfo();

          // The REPLICA model keeps one replica-wide server generation. Otherwise generations are
          // kept per layer and matched by layer id, and a layer whose id is missing from the
          // server's map keeps its previous generation.
          if (SyncModel.REPLICA.equals(syncInfo.getSyncModel())) {
            syncInfo.setReplicaServerGen(status.getReplicaServerGen());
          } else {
            Map<Integer, Long> layerGens = status.getLayerServerGens();
            for (LayerSyncInfo layer : syncInfo.getSyncLayers()) {
              int layerId = layer.getLayerId();
              // The map is keyed by Integer, so the int id is boxed for the lookup.
              Integer index = new Integer(layerId);
              if (layerGens.containsKey(index)) {
                Long serverGen = layerGens.get(index);
                layer.setServerGen(serverGen);
              }
            }
          }

          // The updated sync info is written back to the geodatabase. Errors from reading or
          // writing it go to callback.
          originatingGdb.setSyncParameters(syncInfo);
          resultGdb = originatingGdb;

          if (callback != null) {
            callback.onCallback(null);
          }
        } catch (IOException e) {
          if (callback != null) {
            callback.onError(e);
          }
        } catch (Exception e) {
          if (callback != null) {
            callback.onError(e);
          }
        }

        if (statusCallback != null) {
          // statusCallback receives the final status after the generation numbers have been
          // stored.
          statusCallback.statusUpdated(status);
        }
      }
    }

    return resultGdb;
  }

  /**
   * Adapts a CallbackListener to a TaskListener, suppressing completion after
   * an error.
   */
  private class TaskCallbackWrapper<V> implements TaskListener<V> {
    private CallbackListener<V> _callbackListener;
    private boolean _errored;

    public TaskCallbackWrapper(CallbackListener<V> cb) {
      _callbackListener = cb;
    }

    @Override
    public void onCompletion(short status, V result) {
      if (!_errored) {
        _callbackListener.onCallback(result);
      }
    }

    @Override
    public void onError(Throwable cause) {
      _errored = true;
      cause.printStackTrace();
      _callbackListener.onError(cause);
    }
  }
}
