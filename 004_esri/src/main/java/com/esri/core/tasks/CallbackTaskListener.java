package com.esri.core.tasks;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

import javax.swing.SwingUtilities;

/**
 * Hands a task's outcome to a CallbackListener: an error to onError, a result to onCallback (a
 * cancelled task reports nothing). With onEDT the callback runs on the Swing event dispatch
 * thread.
 */
public class CallbackTaskListener<T> implements TaskListener<T> {

	private final CallbackListener<T> callback;
	private final boolean onEDT;
	private boolean failed;

	public CallbackTaskListener(CallbackListener<T> callback, boolean onEDT) {
		this.callback = callback;
		this.onEDT = onEDT;
	}

	@Override
	public void onCompletion(final short state, final T value) {
		if (callback == null || state == ON_CANCEL || failed)
			return;
		run(new Runnable() {
			public void run() {
				callback.onCallback(value);
			}
		});
	}

	@Override
	public void onError(final Throwable e) {
		failed = true;
		if (callback == null)
			return;
		run(new Runnable() {
			public void run() {
				callback.onError(e);
			}
		});
	}

	private void run(Runnable r) {
		if (onEDT && !SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(r);
		else
			r.run();
	}
}
