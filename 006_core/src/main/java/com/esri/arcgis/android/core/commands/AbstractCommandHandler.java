package com.esri.arcgis.android.core.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Every command runs through showProgressDialog. execute always returns null, which
 * AbstractHandler allows.
 */
public abstract class AbstractCommandHandler extends AbstractHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		showProgressDialog();

		return null;
	}

	protected abstract void showProgressDialog();

	/**
	 * convenient method for sleep
	 * 
	 * @param monitor
	 *            IProgressMonitor for task
	 * @param time
	 *            in seconds
	 * @param subtask
	 *            subtask name
	 * @param worked
	 *            worked amount
	 */
	protected void waitSeconds(IProgressMonitor monitor, float time,
			String subtask, int worked) {
		// Once cancelled, this skips the subtask, sleep and progress, but the caller still runs
		// its next step.
		if (monitor.isCanceled()) {
			return;
		}

		monitor.subTask(subtask);
		try {
			// time is in seconds, so 0.1f sleeps 100 ms. An interrupt only prints the trace and
			// ends the sleep early.
			Thread.sleep((int) (time * 1000));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		monitor.worked(worked);
	}
}
