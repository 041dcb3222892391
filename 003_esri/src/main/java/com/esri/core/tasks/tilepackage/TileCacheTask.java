package com.esri.core.tasks.tilepackage;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.value.n;
import com.esri.core.internal.value.o;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 * Represents a Task to generate and download tile caches from a tiled map service.
 * 
 */
public class TileCacheTask {

	/**
	 * Adapts a CallbackListener to TaskListener. After onError, any later onCompletion is ignored,
	 * so the listener never sees both.
	 */
	private final class TaskCallbackWrapper<T> implements TaskListener<T> {
		private final CallbackListener<T> _listener;
		private boolean hasErrored = false;

		private TaskCallbackWrapper(CallbackListener<T> listener) {
			_listener = listener;
		}

		@Override
		public void onError(Throwable th) {
			this.hasErrored = true;
			if (_listener != null)
				_listener.onError(th);
		}

		@Override
		public void onCompletion(short statusCode, T content) {
			// A status code of 0 is dropped, and so is any completion after an error. A null
			// listener is allowed.
			if (_listener != null && statusCode != 0 && !this.hasErrored) {
				_listener.onCallback(content);
			}
		}
	}

	private String _serviceUrl;
	private com.esri.core.tasks.tilepackage.TileCacheStatusCallback _statusCallback;
	private UserCredentials _credentials;

	public TileCacheTask(String serviceUrl, UserCredentials credentials) {
		_serviceUrl = serviceUrl;
		_credentials = credentials;
	}

	public void setStatusCallback(com.esri.core.tasks.tilepackage.TileCacheStatusCallback statusCallback) {
		this._statusCallback = statusCallback;
	}

	/**
	 * Generate a new tile cache using given tile layer generation parameters
	 * and downloads to given path. After download the tile layer will be
	 * loaded. Calls on a worker thread.
	 * 
	 * @param params
	 *            Tile layer generation parameters.
	 * @param requestAcceptedListener
	 *            Callback invoked after the tile layer request was accepted by
	 *            server.
	 * @param downloadCompleteListener
	 *            A CallbackListener to receive the tile layer created from the
	 *            downloaded tile cache.
	 * @param localDirPath
	 *            The directory to download the tile package file to.
	 * @param tileLayerLoader
	 *            Tile layer loader to create tile layer from the locally
	 *            downloaded tile package file.
	 */
	public <T> Future<?> generateTileCache(final GenerateTileCacheParams params,
			final CallbackListener<TileCacheStatus> requestAcceptedListener,
			final CallbackListener<T> downloadCompleteListener, final String localDirPath,
			final LocalTileLayerLoader<T> tileLayerLoader) {
		// The outer runnable only submits further work to the same pool. The returned Future
		// completes long before the download. Results arrive through the listeners.
		return TaskExecutors.executor.submit(new Runnable() {
			@Override
			public void run() {
				// The download starts only after generation completes. Generation errors go to
				// downloadCompleteListener. requestAcceptedListener is passed through unchanged.
				requestTileCache(params, requestAcceptedListener, new CallbackListener<TileCacheStatus>() {

					private boolean hasErrored = false;

					@Override
					public void onError(Throwable e) {
						this.hasErrored = true;
						if (downloadCompleteListener != null)
							downloadCompleteListener.onError(e);
					}

					@Override
					public void onCallback(TileCacheStatus status) {
						// Guards against a completion that arrives after an error has already been
						// reported.
						if (!this.hasErrored) {
							downloadTileCache(status, localDirPath, downloadCompleteListener,
									tileLayerLoader);
						}
					}
				});
			}
		});
	}

	/**
	 * Generate a new tile cache using given tile layer generation parameters.
	 * Calls on a worker thread.
	 * 
	 * @param params
	 *            Tile layer generation parameters.
	 * @param requestAcceptedListener
	 *            Listens to the request being accepted by the tile service and
	 *            returns TileCacheStatus
	 * @param completeListener
	 *            Listens for generation to complete and return tile cache URL in
	 *            TileCacheStatus
	 */
	public Future<?> requestTileCache(
			final GenerateTileCacheParams params,
			final CallbackListener<TileCacheStatus> requestAcceptedListener,
			final CallbackListener<TileCacheStatus> completeListener) {

		return TaskExecutors.executor.submit(new Runnable() {
			@Override
			public void run() {
				// Accepted and completion listeners are each wrapped, so null listeners are
				// tolerated.
				RequestAndPollTileCacheTask rp = new RequestAndPollTileCacheTask(params,
						_serviceUrl, _credentials, new TaskCallbackWrapper<TileCacheStatus>(
								requestAcceptedListener),
						new TaskCallbackWrapper<TileCacheStatus>(completeListener));
				// Reads the callback when the runnable runs, not when it is submitted.
				if (_statusCallback != null)
					rp.setStatusCallback(_statusCallback);
				rp.call();
			}
		});
	}

	/**
	 * Download the tile package from given tile cache status.
	 * 
	 * @param status
	 *            The tile cache status.
	 * @param localDirPath
	 *            The directory to download the tile package file to.
	 * @param downloadCompleteListener
	 *            A CallbackListener to receive the tile layer created from the
	 *            downloaded tile cache.
	 * @param tileLayerLoader
	 *            Tile layer loader to create tile layer from the locally
	 *            downloaded tile package file.
	 */
	public <T> Future<?> downloadTileCache(final TileCacheStatus status, final String localDirPath,
			final CallbackListener<T> downloadCompleteListener, final LocalTileLayerLoader<T> tileLayerLoader) {

		return TaskExecutors.executor.submit(new Runnable() {
			@Override
			public void run() {
				PollAndFetchTileCacheTask tpkGeneration = new PollAndFetchTileCacheTask(status,
						_credentials, new TaskListener<o>() {
							private boolean hasErrored = false;

							@Override
							public void onError(Throwable th) {
								this.hasErrored = true;
								if (downloadCompleteListener != null)
									downloadCompleteListener.onError(th);
							}

							@Override
							public void onCompletion(short statusCode, o handler) {
								// A null handler, as returned when the job did not succeed,
								// produces neither a callback nor an error.
								if (!this.hasErrored && handler != null) {
									String tilLayerFileName = "";
									try {
										// The package is written to localDirPath before anything
										// inside it is looked up.
										handler.a(localDirPath);


										if (downloadCompleteListener != null) {


											// When e() is true, the first attachment's path is
											// used. Otherwise the layer is the folder containing
											// conf.cdi.
											if (handler.e()) {
												n attachment = (n) handler.d().get(0);
												tilLayerFileName = attachment.c();
											} else {
												// otherwise locate the tile cache
												// folder through its conf.cdi file
												n attachment = handler
														.b("conf.cdi");
												if (attachment != null) {
													tilLayerFileName = new File(
															attachment.c()).getParent();
												}
											}

											// The loader runs only when a path was found and
											// exists on disk. Otherwise the listener hears
											// nothing.
											if (tilLayerFileName != null
													&& new File(tilLayerFileName).exists()) {
												T tileLayer = tileLayerLoader
														.createLayer(tilLayerFileName);
												downloadCompleteListener.onCallback(tileLayer);
											}
										}
									} catch (IOException e) {
										// An IOException is printed and passed to
										// downloadCompleteListener through onError.
										e.printStackTrace();
										if (downloadCompleteListener != null)
											downloadCompleteListener.onError(e);
									}
								}
							}
						});
				// The same status callback receives updates from both the request and the download
				// polling.
				if (_statusCallback != null)
					tpkGeneration.setStatusCallback(_statusCallback);

				tpkGeneration.call();
			}
		});
	}
}
