package com.esri.core.tasks.gdb;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.annotations.Beta;
import com.esri.core.gdb.Geodatabase;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.a.b;
import com.esri.core.internal.tasks.a.d;
import com.esri.core.internal.tasks.a.e;
import com.esri.core.internal.tasks.ags.ai;
import com.esri.core.internal.tasks.ags.aj;
import com.esri.core.internal.tasks.ags.ak;
import com.esri.core.internal.tasks.ags.l;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.c;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * This is the primary class that you will use to perform Geodatabase related
 * operations on feature services that support sync. The following workflows are
 * supported:
 * <p>
 * <ul>
 * <li>Generate geodatabase and download.
 * <li>Submit synchronization jobs and merge the results back in the client
 * side.
 * <li>Unregister sync enabled clients.
 * </ul>
 * </p>
 * <p>
 * Before calling any methods on this class, standard practice is to call
 * {@link #getFeatureServiceInfo()} to ensure the service is accessible and the
 * initialization is completed successfully.
 */
@Beta
public class GeodatabaseTask {

	public static final String GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR = "GenerateGdbRequest";
	public static final String SYNC_GDB_REQUEST_RECOVERY_INFO_DIR = "SyncGdbRequest";

	private static final String GEODATABASE_PATH_RECOVERY_FILENAME = "GeodatbasePath";
	private static final String REQUEST_PARAMETERS_RECOVERY_FILENAME = "RequestParameters";
	private static final String SYNC_PARAMETERS_RECOVERY_FILENAME = "SyncParameters";
	private static final String GEODATABASE_STATUS_RECOVERY_FILENAME = "GeodatabaseStatus";
	private static final String SYNC_PROCESS_RECOVERY_FILENAME = "SyncProcessRecoveryInfo";

	private FeatureServiceInfo _info;
	private String _serviceUrl;
	private UserCredentials _credentials;
	private String _recoveryDir;

	/**
	 * Constructs a geodatabase task with the specified url and user
	 * credentials. User credentials are used to access secured services.
	 * 
	 * @param serviceUrl
	 *            The http url to the feature service. The url needs to end with
	 *            the service name and be in the following format:
	 *            http://&lt;server&gt;/&lt;instance&gt;/rest/services/&lt;name
	 *            &gt;/FeatureServer
	 * @param credentials
	 *            The user credentials with permission to access the service. It
	 *            can be null if credentials not required.
	 */
	public GeodatabaseTask(String serviceUrl, UserCredentials credentials) {
		// The warning is printed on every construction.
		System.out
				.println("WARNING: GeodatabaseTask is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		_serviceUrl = serviceUrl;
		_credentials = credentials;
	}

	/**
	 * Constructs a geodatabase task with the specified url and user
	 * credentials, and a callback to listen for detailed observation of
	 * initialization information results.
	 * 
	 * @param serviceUrl
	 *            The http url to the feature service. The url needs to end with
	 *            the service name and be in the following format:
	 *            http://&lt;server&gt;/&lt;instance&gt;/rest/services/&lt;name
	 *            &gt;/FeatureServer
	 * @param credentials
	 *            The user credentials with permission to access the service. It
	 *            can be null if credentials not required.
	 * @param callback
	 *            A callback to consume {@link FeatureServiceInfo} asynchronusly
	 */
	public GeodatabaseTask(String serviceUrl, UserCredentials credentials,
			CallbackListener<FeatureServiceInfo> callback) {
		this(serviceUrl, credentials);
		// Loading starts at construction; the result reaches the callback and _info.
		loadFeatureServiceInfo(callback);
	}

	/**
	 * Sets the path to some location on disk where recovery information can be
	 * written. For long running generate and synchronize geodatabase jobs, such
	 * as requests on large data sets, you should create a geodatabase task with
	 * an accessible recovery directory and check at regular intervals that
	 * related generate or synchronization jobs have complete successfully. An
	 * example might be testing after a failure or on reconnection to a service
	 * when all processes and/or threads providing status of the job are no
	 * longer accessible.
	 * 
	 * @param path
	 *            Pathname for directory that exists. This can be set via
	 *            {@code setRecoveryDir()} or will be set automatically during
	 *            a call to {@code submitGenerateGeodatabaseJobAndDownload} or
	 *            {@code submitSyncJobAndApplyResults}.
	 */
	public void setRecoveryDir(String path) {
		_recoveryDir = path;
	}

	/*
	 * Submit the geodatabase generation request to server.
	 */
	private Future<GeodatabaseStatusInfo> submitGenerateGeodatabaseJob(
			final GenerateGeodatabaseParameters params,
			final CallbackListener<GeodatabaseStatusInfo> statusCallback) {

		Future<GeodatabaseStatusInfo> result = TaskExecutors.executor.submit(
				new Callable<GeodatabaseStatusInfo>() {

					@Override
					public GeodatabaseStatusInfo call() throws Exception {
						return submitGenerateGeodatabaseJobInternal(
							params, statusCallback);
					}
				});

		return result;
	}

	/**
	 * Submits a local geodatabase generation job to the feature service and
	 * downloads the result to a local geodatabase. This method may take some
	 * time to run and should never be called on the UI thread.
	 * <p>
	 * </p>
	 * Job status updates, polling if needed, and retrieving the resulting
	 * geodatabase from the server is handled automatically.
	 * <p>
	 * </p>
	 * Note, for long running generate jobs on large data sets, it's recommended
	 * to set the recovery directory on the geodatabase task (see
	 * {@link #setRecoveryDir(String)}) before invoking this method.
	 * 
	 * @param params
	 *            The parameters to provide to the geodatabase generation
	 *            service.
	 * @param fileName
	 *            An absolute path to the local geodatabase file to create when
	 *            the job completes. Must be unique.
	 * @param statusCallback
	 *            A callback to listen for {@link GeodatabaseStatusInfo} events
	 * @param gdbResponseCallback
	 *            A callback to listen for job responses containing an updated
	 *            local or remote geodatabase (layer file paths).
	 * @return A Future object representing the job to fetch, do polling, and
	 *         extract the resulting geodatabase files from server response.
	 *
	 */
	public Future<Geodatabase> submitGenerateGeodatabaseJobAndDownload(
			final GenerateGeodatabaseParameters params, final String fileName,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Geodatabase> gdbResponseCallback) {
		// The recovery directory is set only once, from the first file's parent, and later calls
		// reuse it even for files in other folders. For a bare file name getParent() returns null,
		// so _recoveryDir stays null and the recovery paths become relative to the working
		// directory.
		if(_recoveryDir == null){
			_recoveryDir = new File(fileName).getParent();
		}
		// The recovery directory is resolved here, on the calling thread, so that a later
		// setRecoveryDir call cannot move an already submitted job.
		return submitGenerateGeodatabaseJobAndDownload(params, fileName,
				statusCallback, gdbResponseCallback,
				generateRecoveryDirectoryName(params));
	}

	private Future<Geodatabase> submitGenerateGeodatabaseJobAndDownload(
			final GenerateGeodatabaseParameters params, final String fileName,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Geodatabase> gdbResponseCallback,
			final File recoveryInfoFilesDir) {

		Future<Geodatabase> result = TaskExecutors.executor.submit(
				new Callable<Geodatabase>() {

					@Override
					public Geodatabase call() throws Exception {
						File localRecoveryInfoFilesDir = (recoveryInfoFilesDir == null ? generateRecoveryDirectoryName(params)
								: recoveryInfoFilesDir);
						File statusFile = new File(localRecoveryInfoFilesDir,
								GEODATABASE_STATUS_RECOVERY_FILENAME);
						GeodatabaseStatusInfo statusInfo = null;
						// If a status file exists, a job was already submitted for these
						// parameters. The job is not submitted again; polling resumes on the
						// recorded status instead.
						if (null != statusFile && statusFile.exists()) {
							// found recovery file containing status info for previously
							// submitted generate geodatabase job, reuse status info
							// to poll for job status and recover job.
							FileInputStream fis = new FileInputStream(statusFile);
							try {
								String statusInfoJson = c.a(fis);
								statusInfo = GeodatabaseStatusInfo.fromJson(statusInfoJson);
							} finally {
								fis.close();
							}
						} else {
							// Recovery files are written from this callback, so they appear only
							// after the server has returned a status URL. If submission fails, no
							// recovery state is left on disk.
							statusInfo = submitGenerateGeodatabaseJobInternal(
								params, new CallbackListener<GeodatabaseStatusInfo>()
								{
									
								@Override
								public void onCallback(GeodatabaseStatusInfo gdbStatus) {
									generateGdbRequestRecoveryInfo(localRecoveryInfoFilesDir,
										params, gdbStatus ,fileName);
								}
								
									@Override
									public void onError(Throwable t) {
										if (gdbResponseCallback != null) {
											gdbResponseCallback.onError(t);
										}
									}
								});
						}
						
						PollAndFetchGeodatabaseTask downloadTask = new PollAndFetchGeodatabaseTask(
								statusInfo, _credentials);
						downloadTask.setStatusCallback(statusCallback);

						Geodatabase geodatabase = null;
						// If the thread is interrupted before polling, the Future yields null and
						// no callback is invoked.
						if (Thread.currentThread().isInterrupted()) {
							return geodatabase;
						}

						ServerFile serverFile = downloadTask.call();
						GeodatabaseStatusInfo finalStatusInfo = downloadTask
								.getStatus();
						// Recovery files are removed only after a successful download. On failure
						// the directory stays, and recoverAllRequestAndDownloadJobs will poll the
						// same recorded job again.
						if(finalStatusInfo.succeeded()){
							geodatabase = downloadGeodatabase(fileName,
									gdbResponseCallback, serverFile);
							// Cleanup runs after the download so that a stop during the download
							// still leaves the status file needed to resume.
							if(geodatabase != null){
								cleanupRecoveryInfo(localRecoveryInfoFilesDir);
							}
						}
						else{
							if(gdbResponseCallback != null){
								gdbResponseCallback.onError(finalStatusInfo.getError().getThrowable());
							}
						}
						return geodatabase;
					}
				});

		return result;
	}

	/**
	 * A utility that can be used to submit repeated server requests to poll
	 * status information for long running jobs, such as a generate geodatabase
	 * or synchronize geodatabase request. Status information provides the user
	 * with information about the state of the requested job and where
	 * applicable, the location of associated server side work files (e.g.
	 * geodatabase layer files). See {@link GeodatabaseStatusInfo}.
	 * 
	 * @param currentStatus
	 *            {@code GeodatabaseStatusInfo} object referencing a single
	 *            server side job.
	 * 
	 * @return A Future object representing the job to check for status of a
	 *         previously submitted generate or synchronize request.
	 */
	private Future<GeodatabaseStatusInfo> checkJobStatus(
			final GeodatabaseStatusInfo currentStatus,
			final CallbackListener<GeodatabaseStatusInfo> statusCallback) {

		// A null status is rejected on the calling thread, before anything is submitted.
		if (currentStatus == null) {
			throw new RuntimeException("currentStatus cannot be null.");
		}

		Future<GeodatabaseStatusInfo> result = TaskExecutors.executor.submit(
				new Callable<GeodatabaseStatusInfo>() {

					@Override
					public GeodatabaseStatusInfo call() throws Exception {
						b checkStatusJob = new b(currentStatus.getUpdateUrl(), _credentials,
								new TaskListener<GeodatabaseStatusInfo>() {

									private boolean _errored = false;

									@Override
									public void onError(Throwable e) {
										_errored = true;
										e.printStackTrace();
										if (statusCallback != null) {
											statusCallback
													.onError(e);
										}
									}

									@Override
									public void onCompletion(short task,
											GeodatabaseStatusInfo geodatabase) {

										// Only completion code 1 is forwarded, and never after
										// this listener has reported an error.
										if (!_errored && task == 1
												&& statusCallback != null) {
											statusCallback
											.onCallback(geodatabase);
										}
									}
								});

						GeodatabaseStatusInfo status = checkStatusJob.call();

						return status;
					}
				});

		return result;
	}

	/*
	 * Download the resulting local or remote geodatabase
	 */
	private Future<Geodatabase> downloadGeodatabaseJob(
			final GeodatabaseStatusInfo currentStatus, final String filePath,
			final CallbackListener<Geodatabase> downloadCallback) {

		Future<Geodatabase> result = TaskExecutors.executor.submit(
				new Callable<Geodatabase>() {

					@Override
					public Geodatabase call() throws Exception {
						Geodatabase geodatabase = null;
						if (currentStatus != null
								&& currentStatus.getResultUrl() != null) {
							geodatabase = downloadGeodatabase(filePath,
									downloadCallback, new ServerFile(
											currentStatus.getResultUrl()));
						} else {
							// A status without a result URL makes the job fail, and the failure
							// reaches the caller through the returned Future.
							throw new RuntimeException();
						}
						;

						return geodatabase;
					}
				});

		return result;
	}

	/**
	 * Submits a non blocking client delta upload job and returns a Future task to
	 * the caller. The caller can cancel this job while in progress.
	 * 
	 * @param geodatabase
	 *            The local geodatabase whose edits are uploaded to the server
	 *            as a client delta file.
	 * @param syncUploadJobId
	 *            A callback to listen for UUID strings identifying uploaded
	 *            client deltas. These result/job IDs will be used in subsequent sync
	 *            requests where the server applies the client deltas and returns 
	 *            the new model versions to the client.
	 * @return A Future object representing the job to upload the client delta.
	 * 
	 */
	private Future<String> submitUploadForSyncJob(final Geodatabase geodatabase,
			final CallbackListener<String> syncUploadJobId) {
		Future<String> result = TaskExecutors.executor.submit(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return submitUploadForSyncJobInternal(geodatabase,
						syncUploadJobId, null);
			}
		});

		return result;
	}

	/**
	 * Submits a non blocking synchronization download job with parameters
	 * provided to the task, and returns a Future task to the caller. The caller
	 * can cancel this job while in progress.
	 * 
	 * @param params
	 *            The parameters provided to the synchronization service
	 * @param syncStatusCallback
	 *            A callback to listen for {@link GeodatabaseStatusInfo} events
	 * 
	 * @return A Future object representing the sync job.
	 * 
	 */
	private Future<GeodatabaseStatusInfo> submitSyncJob(
			final String syncUploadJobId,
			final SyncGeodatabaseParameters params,
			final CallbackListener<GeodatabaseStatusInfo> syncStatusCallback) {

		Future<GeodatabaseStatusInfo> result = TaskExecutors.executor.submit(
				new Callable<GeodatabaseStatusInfo>() {

					@Override
					public GeodatabaseStatusInfo call() throws Exception {
						return sumbitSyncJobInternal(syncUploadJobId,
								params, syncStatusCallback, null);
					}

				});

		return result;
	}

	/*
	 * Submits a synchronization download job with parameters provided to the
	 * task, and returns a Future task to the caller. The caller can cancel this
	 * job while in progress.
	 */
	private Future<GeodatabaseStatusInfo> submitSyncJob(
			final SyncGeodatabaseParameters params,
			final CallbackListener<GeodatabaseStatusInfo> syncStatusCallback) {

		Future<GeodatabaseStatusInfo> result = TaskExecutors.executor.submit(
				new Callable<GeodatabaseStatusInfo>() {

					@Override
					public GeodatabaseStatusInfo call() throws Exception {
						return sumbitSyncJobInternal(null, params,
								syncStatusCallback, null);
					}

				});

		return result;
	}

	/**
	 * Submits a synchronization job, polls for completion, and downloads and
	 * merges the results with the local geodatabase.
	 * 
	 * @param params
	 *            The parameters to provide for the synchronization process.
	 * @param geodatabase
	 *            The local geodatabase to synchronize with the service.
	 * @param statusCallback
	 *            A callback for intermediate status updates from the job.
	 * @param syncResponseCallback
	 *            A callback for the final response of the job with the
	 *            synchronized geodatabase, or an error.
	 * @return A Future object representing the job to sync back to server.
	 */
	public Future<Geodatabase> submitSyncJobAndApplyResults(
			final SyncGeodatabaseParameters params,
			final Geodatabase geodatabase,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Geodatabase> syncResponseCallback) {
		if(_recoveryDir == null){
			_recoveryDir = new File(geodatabase.getPath()).getParent();
		}
		return submitSyncJobAndApplyResults(params, geodatabase,
				statusCallback, syncResponseCallback,
				generateRecoveryDirectoryName(params));
	}

	/*
	 * Performs synchronization operation, polls for completion, and merges job
	 * results with local geodatabase.
	 */
	private Future<Geodatabase> submitSyncJobAndApplyResults(
			final SyncGeodatabaseParameters params,
			final Geodatabase geodatabase,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Geodatabase> syncResponseCallback,
			final File recoveryInfoFilesDir) {

		Future<Geodatabase> result = TaskExecutors.executor.submit(
				new Callable<Geodatabase>() {

					@Override
					public Geodatabase call() throws Exception {

						Geodatabase geodatabase_ra = null;

						File localRecoveryInfoFilesDir = (recoveryInfoFilesDir == null ? generateRecoveryDirectoryName(params)
								: recoveryInfoFilesDir);
						File recoveryInfoFile = new File(localRecoveryInfoFilesDir, SYNC_PROCESS_RECOVERY_FILENAME);
						// A missing process file is treated as the start of a new sync. The
						// parameters and geodatabase path are written so that
						// recoverAllSyncAndDownloadJobs can rebuild the call later.
						if(!recoveryInfoFile.exists()){
							//start of new sync process
							generateGdbSyncRecoveryInfo(localRecoveryInfoFilesDir, 
									params, geodatabase.getPath());
						}
						//populate SyncProcessRecoveryInfo using saved recovery info (if any),
						SyncProcessRecoveryInfo recoveryInfo = new SyncProcessRecoveryInfo(recoveryInfoFile);
						
						if (Thread.currentThread().isInterrupted()) {
							return geodatabase_ra;
						}

						// create client delta and upload
						String uploadId = null;
						// Download-only syncs never create or upload a client delta.
						if(!(params.getSyncDirection() == SyncDirection.DOWNLOAD)){
							uploadId = submitUploadForSyncJobInternal(geodatabase,
									new CallbackListener<String>() {

										@Override
										public void onCallback(String obj) {
											// do nothing, error handler will be called
										}

										@Override
										public void onError(Throwable t) {
											if (syncResponseCallback != null) {
												syncResponseCallback.onError(t);
											}
										}
									}, recoveryInfo);
						}
						else{
							// The upload is marked as done with a null ID so that a resumed run
							// also skips it. The sync request then carries no upload ID from this
							// run.
							recoveryInfo.setUploadClientDeltaDone(null);
						}

						if (Thread.currentThread().isInterrupted()) {
							return geodatabase_ra;
						}

						// sync to get server delta
						GeodatabaseStatusInfo status = sumbitSyncJobInternal(
								uploadId, params,
								new CallbackListener<GeodatabaseStatusInfo>() {

									@Override
									public void onCallback(
											GeodatabaseStatusInfo obj) {
										// do nothing, error handler will be called
									}

									@Override
									public void onError(Throwable t) {
										if (syncResponseCallback != null) {
											syncResponseCallback.onError(t);
										}
									}
								}, recoveryInfo);

						// A failed sync request was already reported through onError.
						if (Thread.currentThread().isInterrupted() || status == null) {
							return geodatabase_ra;
						}

						// poll and download the geodatabase if possible
						PollingHelper<GeodatabaseStatusInfo> polling = new PollingHelper<GeodatabaseStatusInfo>();
						polling.a(statusCallback);
						GeodatabaseStatusInfo finalStatus = polling.a(
								1000L,
								status.getUpdateUrl(), _credentials,
								GeodatabaseStatusInfo.Status.PENDING,
								new GeodatabaseStatusPollHelper());

						if (Thread.currentThread().isInterrupted()) {
							return geodatabase_ra;
						}

						// On failure nothing is merged, and the Future yields null.
						if(!finalStatus.succeeded()){
							geodatabase_ra = null;
							if(syncResponseCallback != null){
								syncResponseCallback.onError(finalStatus.getError().getThrowable());
							}
						}
						else{
							geodatabase_ra = fetchAndSyncServerDelta(finalStatus,
									statusCallback, new CallbackListener<Geodatabase>() {

										@Override
										public void onCallback(
												Geodatabase geodatabase) {
											// The client delta and the recovery state are removed
											// only after the server delta has been merged. Any
											// earlier failure leaves them in place so the process
											// can be resumed.
											File deltaFile = new File(recoveryInfo.getClientDeltaPath());
											if(deltaFile.exists()){
												deltaFile.delete();
											}
											recoveryInfo.cleanupRecoveryInfo();
											if (syncResponseCallback != null) {
												syncResponseCallback.onCallback(geodatabase);
											}
										}

										@Override
										public void onError(Throwable t) {
											if (syncResponseCallback != null) {
												syncResponseCallback.onError(t);
											}
										}
									}, geodatabase, recoveryInfo);
						}

						return geodatabase_ra;
					}
				});

		return result;
	}

	/**
	 * Apply synchronization job results from a completed sync job to a local
	 * geodatabase. Requires a {@link GeodatabaseStatusInfo} representing the
	 * successful completion of a synchronization operation. Status information
	 * provides the user with information about the server's state.
	 * 
	 * @param currentStatus
	 *            A {@link GeodatabaseStatusInfo} object referencing a single
	 *            completed synchronization server request.
	 * @param statusCallback
	 *            A callback to listen for {@link GeodatabaseStatusInfo} events
	 * @param callback
	 *            A callback for final response of synchronizing results with the
	 *            local geodatabase.
	 * 
	 * @param originatingGdb
	 *            The geodatabase to synchronize with the completed service.
	 * 
	 * @return A Future object representing the job to apply the results of a
	 *         previously submitted synchronize request.
	 */
	private Future<Geodatabase> applySyncJobResults(
			final GeodatabaseStatusInfo currentStatus,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Geodatabase> callback,
			final Geodatabase originatingGdb) {

		Future<Geodatabase> result = TaskExecutors.executor.submit(
				new Callable<Geodatabase>() {

					@Override
					public Geodatabase call() throws Exception {
						return fetchAndSyncServerDelta(currentStatus,
								statusCallback, callback, originatingGdb,
								null);
					}
				});

		return result;
	}

	/**
	 * Gets the feature service info. It is necessary to call this method before using any
	 * other methods on this class.
	 * 
	 * @return The feature service information, or null if this call is
	 *         unsuccessful.
	 */
	public FeatureServiceInfo getFeatureServiceInfo() {

		// The info is loaded lazily. If the load is interrupted or fails, null is returned and the
		// next call tries again.
		if(_info == null){
			try {
				_info = this.loadFeatureServiceInfo(null).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		return _info;
	}

	/**
	 * Returns true if the task has been initialized.
	 * @return true if the feature service info has been loaded.
	 */
	public boolean isInitialized() {
		return _info != null;
	}

	/**
	 * Enables the creation of a geodatabase file that has the same spatial and
	 * attribute constructs as the database of origin but allows for schema
	 * customization. The registered geodatabase is associated with a local
	 * sync enabled geodatabase by its replica ID, and is returned through
	 * callbacks on the success of the operation.
	 * 
	 * @param geodatabase
	 *            The local sync enabled geodatabase to register.
	 * 
	 * @param statusCallback
	 *            A callback for intermediate status updates from the
	 *            registration request.
	 * @param responseCallback
	 *            A callback for the final status of the registration or a
	 *            response error.
	 * 
	 * @return A Future object representing the job to create a server replica of
	 *         a local geodatabase.
	 */
	public Future<GeodatabaseStatusInfo> registerSyncEnabledGeodatabase(
			final Geodatabase geodatabase,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<GeodatabaseStatusInfo> responseCallback
			) throws IOException, Exception {

			Future<GeodatabaseStatusInfo> result = TaskExecutors.executor
					.submit(new Callable<GeodatabaseStatusInfo>() {

						@Override
						public GeodatabaseStatusInfo call() throws Exception {

							GeodatabaseStatusInfo gdbResponse = null;
							// A geodatabase that is not sync enabled yields null with no
							// callbacks.
							if (geodatabase.isSyncEnabled()) {
								GenerateGeodatabaseParameters params = geodatabase
										.getRegisterParameters();

								gdbResponse = submitGenerateGeodatabaseJobInternal(
										params,
										new CallbackListener<GeodatabaseStatusInfo>() {

											@Override
											public void onCallback(
													GeodatabaseStatusInfo gdbStatus) {
												if (statusCallback != null) {
													statusCallback.statusUpdated(gdbStatus);
												}
											}

											@Override
											public void onError(Throwable t) {
												// failures are reported through the polled status
											}
										});

								PollAndFetchGeodatabaseTask downloadTask = new PollAndFetchGeodatabaseTask(
										gdbResponse, _credentials);
								downloadTask.setStatusCallback(statusCallback);

								downloadTask.call();
								gdbResponse = downloadTask.getStatus();
								// Success or failure is decided by the polled final status, not by
								// the submission.
								if(gdbResponse.succeeded()){
									if (responseCallback != null) {
										responseCallback.onCallback(gdbResponse);
									}									
								}
								else if (responseCallback != null){
									responseCallback.onError(gdbResponse.getError().getThrowable());
								}
							}

							return gdbResponse;
						}
					});

			return result;
	}

	/**
	 * Removes the specified geodatabase replica from the service. Because
	 * geodatabase replicas can be removed from the server, but still exist on
	 * the client, it is always good to unregister a local sync enabled
	 * geodatabase file in order to make space on disk.
	 * 
	 * @param geodatabase
	 *            The local sync enabled geodatabase to remove from the server.
	 * @param completedCallback
	 *            A callback for the final response of either a geodatabase file
	 *            or a response error when unregistering geodatabase from server.
	 * 
	 * @return A Future object representing the job to remove a server replica
	 *         geodatabase for a local geodatabase.
	 */
	public Future<GeodatabaseTaskResult> unregisterSyncEnabledGeodatabase(final Geodatabase geodatabase,
			final CallbackListener<GeodatabaseTaskResult> completedCallback) throws Exception{
		// The geodatabase must carry sync parameters with a replica ID.
		return unregisterSyncEnabledGeodatabase(geodatabase.getSyncParameters().getReplicaId(), completedCallback);
	}

	/**
	 * Removes the specified geodatabase replica from the service. Because
	 * geodatabase replicas can be removed from the server, but still exist on
	 * the client, it is always good to unregister a local sync enabled
	 * geodatabase file in order to make space on disk.
	 * 
	 * @param replicaId
	 *            The replica ID of the local sync enabled geodatabase to remove from the server.
	 * @param completedCallback
	 *            A callback for the final response of either a geodatabase file
	 *            or a response error when unregistering geodatabase from server.
	 * 
	 * @return A Future object representing the job to remove a server replica
	 *         geodatabase for a local geodatabase.
	 */
	public Future<GeodatabaseTaskResult> unregisterSyncEnabledGeodatabase(final String replicaId,
			final CallbackListener<GeodatabaseTaskResult> completedCallback) {
		Future<GeodatabaseTaskResult> result = TaskExecutors.executor
				.submit(new Callable<GeodatabaseTaskResult>() {

					@Override
					public GeodatabaseTaskResult call() throws Exception {

						e unRegisterTask = new e(
								new UnregisterGeodatabaseParams(replicaId), _serviceUrl, _credentials,
								new TaskListener<GeodatabaseTaskResult>() {

									@Override
									public void onCompletion(short type,
											GeodatabaseTaskResult result) {
										if (completedCallback != null) {
											completedCallback
													.onCallback(result);
										}
									}

									@Override
									public void onError(Throwable t) {
										if (completedCallback != null)
											completedCallback.onError(t);
									}
								});

						GeodatabaseTaskResult unregisterTaskResponse = unRegisterTask.call();

						return unregisterTaskResponse;
					}
				});

		return result;
	}

	/**
	 * Attempts to recover all "submitGenerateGeodatabaseJobAndDownload" jobs that
	 * are in progress when the task is re-created.  This method will attempt to re-create
	 * the operation and if possible complete the operation, calling on the status, download,
	 * and error callbacks provided by this function.
	 * 
	 * A geodatabase task must be assigned a recovery directory prior to the original submit
	 * call in order to use this function.  And {@link #setRecoveryDir(String)} is called during the
	 * setup phase or when {@link #submitGenerateGeodatabaseJobAndDownload(
	 * GenerateGeodatabaseParameters, String, GeodatabaseStatusCallback,
	 * CallbackListener)} is called, the directory will be set automatically.
	 * 
	 * Important: When running multiple instances of geodatabase tasks with the same
	 * recovery directory, each instance recovers the jobs recorded by all of the others.
	 * Therefore, the recovery works well with Singleton/static instances, but has
	 * consequences when multiple instances access the same recovery directory.
	 * 
	 * @param statusCallback
	 *            A callback to listen for {@link GeodatabaseStatusInfo} events
	 * @param downloadCallback
	 *            A callback to listen for job responses containing an updated
	 *            local geodatabase (layer file paths).
	 */
	public void recoverAllRequestAndDownloadJobs(final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Geodatabase> downloadCallback) {
		// listFiles returns null when the folder does not exist, and then there is nothing to
		// recover. Each subfolder holds one job and is used only if both its parameters file and
		// its path file are present.
		File[] directories = (new File(_recoveryDir, GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR)).listFiles();
		if(directories != null){
			for(File directory : directories){
				File paramsFile = new File(directory, REQUEST_PARAMETERS_RECOVERY_FILENAME);
				File pathFile = new File(directory, GEODATABASE_PATH_RECOVERY_FILENAME);
				Scanner s = null;
				FileInputStream fis = null;
				if(paramsFile.exists() && pathFile.exists()){
					try {
						fis = new FileInputStream(paramsFile);
						String jsonText = c.a(fis);
						GenerateGeodatabaseParameters params = GenerateGeodatabaseParameters.fromJson(jsonText);
						s = new Scanner(pathFile);
						// The \A delimiter makes the whole file a single token, so the stored path
						// is read exactly as written. An empty file throws NoSuchElementException,
						// which is reported through the generic handler.
						String path = s.useDelimiter("\\A").next();
						s.close();
						// The existing directory is passed in, so the recovered job finds its
						// status file and polls the recorded job instead of submitting a new one.
						submitGenerateGeodatabaseJobAndDownload(params, path, 
								statusCallback, downloadCallback, directory);
						// File.delete removes a directory only when it is empty.
						if(directory.exists()){
							directory.delete();
						}
					} catch (FileNotFoundException e) {
						if(downloadCallback != null){
							downloadCallback.onError(e);
						}
					} catch (IOException e) {
						if(downloadCallback != null){
							downloadCallback.onError(e);
						}
					} catch(Exception e) {
						if(downloadCallback != null){
							downloadCallback.onError(e);
						}
					} finally{
						if(s != null){
							s.close();
						}
						if(fis != null){
							try {
								fis.close();
							} catch (IOException e) {
								if(downloadCallback != null){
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
	 * Attempts to recover all "submitSyncJobAndApplyResults" jobs that are in
	 * progress when the task is re-created. This method will attempt to
	 * re-create the operation and if possible complete the operation, calling
	 * on the status, download, and error callbacks provided by this function.
	 * 
	 * A geodatabase task must be assigned a recovery directory prior to the
	 * original submit call in order to use this function. And
	 * {@link #setRecoveryDir(String)} is called during the setup phase or when
	 * {@link #submitSyncJobAndApplyResults(SyncGeodatabaseParameters,
	 * Geodatabase, GeodatabaseStatusCallback, CallbackListener)} is called, the
	 * directory will be set automatically.
	 * 
	 * 
	 * Important: When running multiple instances of geodatabase tasks with the
	 * same recovery directory, each instance recovers the jobs recorded by all
	 * of the others. Therefore, the recovery works well with Singleton/static
	 * instances, but has consequences when multiple instances access the same
	 * recovery directory.
	 * 
	 * @param statusCallback
	 *            A callback to listen for {@link GeodatabaseStatusInfo} events
	 * @param downloadCallback
	 *            A callback to listen for job responses containing an updated
	 *            local geodatabase (layer file paths).
	 */
	public void recoverAllSyncAndDownloadJobs(final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Geodatabase> downloadCallback) {
		// File existence is not checked first here. A folder without a parameters file is reported
		// to downloadCallback as FileNotFoundException, and other failures are reported there too.
		File[] directories = (new File(_recoveryDir, SYNC_GDB_REQUEST_RECOVERY_INFO_DIR)).listFiles();
		if(directories != null){
			for(File directory : directories){
				File paramsFile = new File(directory, SYNC_PARAMETERS_RECOVERY_FILENAME);
				File pathFile = new File(directory, GEODATABASE_PATH_RECOVERY_FILENAME);
				Scanner s = null;
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(paramsFile);
					String jsonText = c.a(fis);
					SyncGeodatabaseParameters params = SyncGeodatabaseParameters.fromJson(jsonText);
					s = new Scanner(pathFile);
					String path = s.useDelimiter("\\A").next();
					s.close();
					// The geodatabase is reopened from the recorded path, and the directory is
					// passed in so that the recorded steps are skipped.
					submitSyncJobAndApplyResults(params, new Geodatabase(path), statusCallback,
							downloadCallback, directory);
					if(directory.exists()){
						directory.delete();
					}
				} catch (FileNotFoundException e) {
					if(downloadCallback != null){
						downloadCallback.onError(e);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(downloadCallback != null){
						downloadCallback.onError(e);
					}
				} catch(Exception e) {
					e.printStackTrace();
					if(downloadCallback != null){
						downloadCallback.onError(e);
					}
				} finally{
					if(s != null){
						s.close();
					}
					if(fis != null){
						try {
							fis.close();
						} catch (IOException e) {
							if(downloadCallback != null){
								downloadCallback.onError(e);
							}
						}
					}
				}					
			}
		}
	}

	/*
	 * Loads the feature service with a server request and populates
	 * FeatureServiceInfo.
	 */
	private Future<FeatureServiceInfo> loadFeatureServiceInfo(
			final CallbackListener<FeatureServiceInfo> callback) {

		l task = new l(_serviceUrl,
				_credentials, new TaskListener<FeatureServiceInfo>() {
					@Override
					public void onError(Throwable t) {
						if (callback != null) {
							callback.onError(t);
						}
					}

					@Override
					public void onCompletion(short type, FeatureServiceInfo info) {
						// Storing the info makes isInitialized() return true and stops
						// getFeatureServiceInfo() from loading it again.
						_info = info;
						if (callback != null) {
							callback.onCallback(info);
						}
					}
				});

		Future<FeatureServiceInfo> result = TaskExecutors.executor.submit(task);
		return result;
	}

	/* 
	 * Submits the generate geodatabase job to server.
	 */
	private GeodatabaseStatusInfo submitGenerateGeodatabaseJobInternal(
			final GenerateGeodatabaseParameters params,
			final CallbackListener<GeodatabaseStatusInfo> statusUrlCallback) {

		// The fully qualified name is needed because the simple name c is already taken by the
		// import of com.esri.core.internal.util.c, which is used for reading streams elsewhere in
		// this class.
		com.esri.core.internal.tasks.a.c genJob = new com.esri.core.internal.tasks.a.c(
				params, _serviceUrl, _credentials, new TaskListener<String>() {

					private boolean _errored;

					@Override
					public void onError(Throwable t) {
						_errored = true;
						t.printStackTrace();
						if (statusUrlCallback != null) {
							statusUrlCallback.onError(t);
						}
					}

					@Override
					public void onCompletion(short task, String statusUrl) {

						// The same rule applies here: code 1 only, and nothing after an error. The
						// returned status is taken from call() either way.
						if (!_errored && task == 1 && statusUrlCallback != null) {
							statusUrlCallback
							.onCallback(new GeodatabaseStatusInfo(statusUrl));
						}
					}
				});

		// The status URL comes from call(), not from the listener, so a null statusUrlCallback
		// does not change the result.
		String statusUrl = genJob.call();
		return new GeodatabaseStatusInfo(statusUrl);
	}

	/*
	 * Client delta upload helper function.
	 */
	private String submitUploadForSyncJobInternal(final Geodatabase geodatabase,
			final CallbackListener<String> syncUploadJobId, final SyncProcessRecoveryInfo syncRecovery) {

		String uploadId = null;
		File path = new File(geodatabase.getPath()).getParentFile();
		// The delta file sits next to the geodatabase and is named with the current time in
		// milliseconds. For example, 123456 gives client_delta_123456.geodatabase. Two deltas
		// created in the same millisecond for the same folder would get the same name.
		File file = new File(path, "client_delta_"
				+ System.currentTimeMillis() + ".geodatabase");

		if (Thread.currentThread().isInterrupted()) {
			return uploadId;
		}

		// create the delta
		if(syncRecovery != null && syncRecovery.createdClientDelta()){
			if(syncRecovery != null){
				file = new File(syncRecovery.getClientDeltaPath());	
			}
		}
		else{
			// Without local edits no delta file is written. The path is still recorded, and the
			// upload below is skipped because the file does not exist.
			if (geodatabase.hasLocalEdits()) {
				try {
					geodatabase.createClientDelta(file.getAbsolutePath());
				} catch (RuntimeException e) {
					if (syncUploadJobId != null) {
						syncUploadJobId.onError(e);
					}
					throw e;
				}
			}
			if(syncRecovery != null){
				syncRecovery.setCreatedClientDelta(file.getAbsolutePath());
			}		
		}

		if (Thread.currentThread().isInterrupted()) {
			return uploadId;
		}

		// upload delta
		aj uploadJob = null;
		// The upload job is built only when the upload is not yet recorded as done and a delta
		// file exists on disk.
		if (syncRecovery == null || !syncRecovery.uploadClientDeltaDone()){
			if(file.exists()){
				ak uploadFile = new ak(file,
						"application/octet-stream");
				uploadJob = new aj(
						uploadFile, _serviceUrl, _credentials,
						new TaskListener<ai>() {

							private boolean _errored = false;

							@Override
							public void onError(Throwable t) {
								_errored = true;
								t.printStackTrace();
								if (syncUploadJobId != null) {
									syncUploadJobId.onError(t);
								}
							}

							@Override
							public void onCompletion(short task, ai response) {

								if (!_errored && syncUploadJobId != null) {
									syncUploadJobId.onCallback(response.b());
								}
							}
						});
			}

		}

		if (Thread.currentThread().isInterrupted()) {
			return uploadId;
		}

		// A resumed process returns the recorded upload ID. Otherwise the result is recorded even
		// when it is null (no delta), so that a later resume does not try the upload again.
		if(syncRecovery != null && syncRecovery.uploadClientDeltaDone()){
			if(syncRecovery != null){
				uploadId = syncRecovery.getUploadId();
			}
		}
		else{
			if (uploadJob != null){
				uploadId = ((ai) uploadJob.call()).b();
			}
			if(syncRecovery != null){
				syncRecovery.setUploadClientDeltaDone(uploadId);
			}
		}
		
		return uploadId;
	}

	/*
	 * Downloads the geodatabase from server, and replaces/opens local
	 * geodatabase with the downloaded one.
	 */
	private Geodatabase downloadGeodatabase(final String fileName, 
			final CallbackListener<Geodatabase> responseCallback,
			final ServerFile serverFile) {
		Geodatabase geodatabase = null;

		if (Thread.currentThread().isInterrupted()) {
			return geodatabase;
		}

		try {
			File desiredFile = new File(fileName);
			File downloadLocation = desiredFile.getParentFile();
			// The file is downloaded into the target's parent folder and then renamed. This
			// requires fileName to have a parent, which is why an absolute path is expected.
			serverFile.download(downloadLocation);
			// the file has completely downloaded, now replace any existing
			// geodatabase on local device with downloaded geodatabase
			if(desiredFile.exists()){
				if(!desiredFile.delete()){
					if (responseCallback != null) {
						responseCallback.onError(new RuntimeException("File " + desiredFile.getPath() + " already exists and could not be deleted."));
					}
					return geodatabase;
				}
			}			
			File serverFileLocal = new File(serverFile.getPath());
			if(!serverFileLocal.renameTo(desiredFile)){
				if (responseCallback != null) {
					responseCallback.onError(new RuntimeException("Failed to rename downloaded geodatabase file (" + serverFile.getPath() + ") to " + desiredFile.getPath() + "."));
				}
			}
			// The geodatabase is opened only if the target file exists after the rename.
			if(desiredFile.exists()){
				geodatabase = new Geodatabase(fileName);
				if (responseCallback != null) {
					responseCallback.onCallback(geodatabase);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (responseCallback != null) {
				responseCallback.onError(e);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (responseCallback != null) {
				responseCallback.onError(e);
			}
		}
		return geodatabase;
	}

	/*
	 * Polls to check that synchronization has finished, then syncs and returns
	 * synchronized geodatabase.
	 */
	private Geodatabase fetchAndSyncServerDelta(
			GeodatabaseStatusInfo startSyncStatus, 
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Geodatabase> callback,
			final Geodatabase originatingGdb,
			final SyncProcessRecoveryInfo recoveryInfo) throws Exception {

		GeodatabaseStatusInfo status = startSyncStatus;
		Geodatabase updatedGdb = null;
		// The status may already be final, for example when it comes from a recovered job. In that
		// case polling is skipped.
		if (!(GeodatabaseStatusInfo.Status.COMPLETED.equals(startSyncStatus.getStatus()))
				&&
			!(GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS.equals(startSyncStatus.getStatus()))
				&&
			!(GeodatabaseStatusInfo.Status.FAILED.equals(startSyncStatus.getStatus()))){
			PollingHelper<GeodatabaseStatusInfo> polling = new PollingHelper<GeodatabaseStatusInfo>();
			if (statusCallback != null) {
				polling.a(statusCallback);
			}
			status = polling.a(1000L,
					startSyncStatus.getUpdateUrl(), _credentials,
					GeodatabaseStatusInfo.Status.PENDING,
					new GeodatabaseStatusPollHelper());

			if(!status.succeeded()){
				if(callback != null){
					callback.onError(status.getError().getThrowable());
				}
			}
		}

		// acknowledge the upload
		if(!(recoveryInfo != null && recoveryInfo.acknowledgedUpload())){
			if ((GeodatabaseStatusInfo.Status.COMPLETED.equals(status.getStatus())
					||
					GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS.equals(status.getStatus()))
					&& 
					!(originatingGdb.getSyncParameters().getSyncDirection() == SyncDirection.DOWNLOAD)){
				if (!Thread.currentThread().isInterrupted()){
					try {
						if(originatingGdb.hasLocalEdits()){
							originatingGdb.acknowledgeUpload();
						}
						if(recoveryInfo != null){
							recoveryInfo.setAcknowledgedUpdload();
						}

					} catch (RuntimeException e) {
						if (callback != null) {
							callback.onError(e);
						}
					}
				}
			}
		}

		if (!Thread.currentThread().isInterrupted()) {
			
			// With NO_EDITS there is no delta file to download, and only the server generations
			// stored in the local sync info are advanced.
			if (status.getResponseType() != GeodatabaseStatusInfo.ResponseType.NO_EDITS) {
				try {
					ServerFile file = new ServerFile(status.getResultUrl());
					File path = new File(originatingGdb.getPath())
					.getParentFile();
					try {
						File tempPath = File.createTempFile("server_delta", "geodatabase",
								path);
						tempPath.delete();
						tempPath.mkdir();
						try {
						File temp2 = file.download(path);

						updatedGdb = originatingGdb;

						// The delta is merged into the originating geodatabase in place, so the
						// returned object is the same instance the caller passed in.
						updatedGdb.syncServerDelta(
								temp2.getAbsolutePath());

						// The downloaded delta file is removed after a merge attempt that returned
						// without throwing.
						if (temp2.exists()) {
							temp2.delete();
						}
						
						if (callback != null) {
							callback.onCallback(originatingGdb);
						}
						} finally {
							tempPath.delete();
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
				} catch (MalformedURLException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onError(e);
					}
				}
			} else {
				// no edits to download, only the server generations are updated
				try {
					SyncGeodatabaseInfo info = originatingGdb.getSyncParameters().getSyncInfo();

					// The REPLICA model tracks one generation for the whole replica. Other models
					// track one generation per layer, and layers missing from the response keep
					// their current generation.
					if (SyncModel.REPLICA.equals(info.getSyncModel())) {
						info.setReplicaServerGen(status.getReplicaServerGen());
					} else {
						Map<Integer, Long> layersServerGen = status.getLayerServerGens();
						for (LayerSyncInfo layerInfo : info.getSyncLayers()) {
							// The layer ID is boxed to match the Integer keys of the generation
							// map.
							Integer key = new Integer(layerInfo.getLayerId());
							if (layersServerGen.containsKey(key)) {
								layerInfo.setServerGen(layersServerGen
										.get(key));
							}
						}
					}

					originatingGdb.setSyncParameters(info);

				} catch (IOException e) {
					if (callback != null) {
						callback.onError(e);
					}
					return updatedGdb;
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
					return updatedGdb;
				}
				// The callback receives null here because no server delta was merged.
				if (callback != null) {
					callback.onCallback(null);
				}
			}
		}
		return updatedGdb;
	}

	/*
	 * Generate recovery directory helper function.
	 */
	private File generateRecoveryDirectoryName(
			GenerateGeodatabaseParameters params) {
		// The directory name is the decimal form of params.hashCode(), so a hash of -42 gives
		// GenerateGdbRequest/-42 under the recovery directory. Requests whose parameters hash the
		// same share one directory and overwrite each other's recovery files. A recovered job is
		// found again only if its parameters hash the same.
		return new File(new File(_recoveryDir, GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR),
				Integer.valueOf(params.hashCode()).toString());
	}
	
	private File generateRecoveryDirectoryName(
			SyncGeodatabaseParameters params) {
		// Sync recovery is keyed by replica ID, so there is at most one recorded sync process per
		// replica in a given recovery directory.
		return new File(new File(_recoveryDir, SYNC_GDB_REQUEST_RECOVERY_INFO_DIR),
				params.getReplicaId());
	}

	/*
	 * Generate recovery information helper function.
	 */
	private void generateGdbRequestRecoveryInfo(File recoveryInfoFilesDir,
			GenerateGeodatabaseParameters requestParams, GeodatabaseStatusInfo status, String geodatabasePath) {
		try {
			if(!recoveryInfoFilesDir.exists()){
				recoveryInfoFilesDir.mkdirs();
			}
			writeRecoveryFile(recoveryInfoFilesDir,status.toJson(), 
					GEODATABASE_STATUS_RECOVERY_FILENAME);
			// The status file is written before the parameters and path files. The generate
			// recovery scan requires the parameters and path files and skips a folder that lacks
			// either.
			writeRecoveryFile(recoveryInfoFilesDir, requestParams.toJson(), 
					REQUEST_PARAMETERS_RECOVERY_FILENAME);
			writeRecoveryFile(recoveryInfoFilesDir, geodatabasePath, 
					GEODATABASE_PATH_RECOVERY_FILENAME);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeRecoveryFile(File recoveryInfoFilesDir, String text, String fileName){
		PrintStream ps = null;
		try {
			// Creating the stream truncates any existing file, and text is written in the platform
			// default charset. Failures are only printed, so a recovery file can be missing
			// without the caller being told.
			ps = new PrintStream(new File(recoveryInfoFilesDir, fileName));
			ps.print(text);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally{
			if(ps != null){
				ps.close();
			}
		}
	}
	
	private void generateGdbSyncRecoveryInfo(File recoveryInfoFilesDir,
			SyncGeodatabaseParameters requestParams, String geodatabasePath) {
		try {
			if(!recoveryInfoFilesDir.exists()){
				recoveryInfoFilesDir.mkdirs();
			}
			writeRecoveryFile(recoveryInfoFilesDir, requestParams.toJson(), 
					SYNC_PARAMETERS_RECOVERY_FILENAME);
			writeRecoveryFile(recoveryInfoFilesDir, geodatabasePath, 
					GEODATABASE_PATH_RECOVERY_FILENAME);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Files are deleted first because File.delete cannot remove a non-empty directory. The parent
	 * is removed once it is empty, so the GenerateGdbRequest folder disappears when no jobs
	 * remain. Nothing is deleted if the thread has been interrupted.
	 */
	private void cleanupRecoveryInfo(File recoveryInfoFilesDir) {
		if(recoveryInfoFilesDir != null && recoveryInfoFilesDir.exists()){
			if(!Thread.currentThread().isInterrupted()){
				File[] filesToDelete = recoveryInfoFilesDir.listFiles();
				if(filesToDelete != null){
					for(File f : filesToDelete){
						f.delete();
					}
				}
				recoveryInfoFilesDir.delete();
				File parent = recoveryInfoFilesDir.getParentFile();
				if(parent.listFiles().length == 0){
					parent.delete();
				}
			}
		}
	}
	
	private GeodatabaseStatusInfo sumbitSyncJobInternal(final String syncUploadJobId, 
			final SyncGeodatabaseParameters params,
			final CallbackListener<GeodatabaseStatusInfo> syncStatusCallback, 
			final SyncProcessRecoveryInfo recoveryInfo) {
		
		// This writes the upload ID into the caller's parameters object. When no ID is given, any
		// upload ID already on params is left in place and is sent with the request.
		if (syncUploadJobId != null) {
			params.setUploadId(syncUploadJobId);
		}		

		GeodatabaseStatusInfo gdbStatusResponse = null;
		// Once a sync request has been recorded, its status URL is reused and the request is not
		// sent to the server again.
		if(recoveryInfo != null && recoveryInfo.syncComplete()){
			if(recoveryInfo != null){
				String url = recoveryInfo.getSyncStatusUrl();
				gdbStatusResponse = new GeodatabaseStatusInfo(url);	
			}
		}
		else{
			d syncGdbJob = new d(params, _serviceUrl,
				_credentials, new TaskListener<String>() {
					
				@Override
				public void onError(Throwable t) {
					if (syncStatusCallback != null) {
						syncStatusCallback.onError(t);
					}
				}
				
				@Override
				public void onCompletion(short task, String statusUrl) {
					// the status url is taken from the result of call()
				}
			});
			
			try {
				String statusUrl = syncGdbJob.call();
				gdbStatusResponse = new GeodatabaseStatusInfo(statusUrl);
				if (syncStatusCallback != null) {				
					syncStatusCallback.onCallback(gdbStatusResponse);
				}
				if(recoveryInfo != null){
					// The status URL is recorded only after the server accepts the request. A stop
					// after this point resumes by polling, not by resubmitting.
					recoveryInfo.setSyncComplete(statusUrl);
				}
			} catch (Exception e) {
				if (syncStatusCallback != null) {
					syncStatusCallback.onError(e);
				}
			}
		}
		return gdbStatusResponse;
	}

}
