package com.esri.core.internal.tasks;

import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

/**
 * Polls a service job until its status is final: the status callback reads the status object
 * and tells whether the job is done; the polling status callback hears each new status.
 *
 * @param <R> the status object (a job resource)
 * @param <S> the status read from it
 */
public class PollingHelper<R, S> {

	/** Reads the status of a job from its service. */
	public interface StatusCallback<R, S> {
		R getStatusObject(String url, UserCredentials credentials) throws Exception;

		S getStatus(R statusObject);

		boolean isComplete(S status);

		/** The status object that stands for a failed request. */
		R determineFailedStatus(Exception e);
	}

	/** Hears each status that differs from the one before. */
	public interface PollingStatusCallback<R> {
		void statusUpdated(R status);
	}

	private PollingStatusCallback<R> statusCallback;
	private CallbackListener<?> cancelCallback;

	@SuppressWarnings("unchecked")
	public void setCallbacks(PollingStatusCallback<? super R> statusCallback, CallbackListener<?> cancelCallback) {
		this.statusCallback = (PollingStatusCallback<R>) statusCallback;
		this.cancelCallback = cancelCallback;
	}

	@SuppressWarnings("unchecked")
	public void addStatusCallback(PollingStatusCallback<? super R> statusCallback) {
		this.statusCallback = (PollingStatusCallback<R>) statusCallback;
	}

	/**
	 * Reads the status every interval milliseconds until it is final and returns the last status
	 * object; a failed request ends the polling with the callback's failed status. An interrupt
	 * ends it with null, and the cancel callback hears it.
	 */
	public R poll(long interval, String url, UserCredentials credentials, S initialStatus,
			StatusCallback<R, S> callback) {
		S last = initialStatus;
		while (true) {
			R statusObject;
			try {
				statusObject = callback.getStatusObject(url, credentials);
			} catch (Exception e) {
				return callback.determineFailedStatus(e);
			}
			S status = callback.getStatus(statusObject);
			if (statusCallback != null && (status == null ? last != null : !status.equals(last)))
				statusCallback.statusUpdated(statusObject);
			last = status;
			if (callback.isComplete(status))
				return statusObject;
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				if (cancelCallback != null)
					cancelCallback.onError(e);
				return null;
			}
		}
	}
}
