/*
 * Command handler that calls ProjectUtils.addAFLibrary on the current Java project inside a
 * cancelable progress dialog, then sets the window's projectState source provider to "afProject".
 * The inherited execute calls showProgressDialog, and the short waitSeconds pauses only drive the
 * progress display.
 */
package com.esri.arcgis.android.core.commands;

import com.esri.arcgis.android.core.ProjectUtils;
import com.esri.arcgis.android.core.expressions.ProjectStateSourceProvider;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.ISourceProviderService;

public class AddAF extends AbstractCommandHandler {
	@Override
	protected void showProgressDialog() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final IWorkbenchWindow win = workbench.getActiveWorkbenchWindow();
		final Shell activeShell = win.getShell();
		// The project and window are resolved on the UI thread before the dialog opens. The
		// runnable reads them through these final locals because, with fork set to true, it runs
		// on a separate thread.
		final IJavaProject project = ProjectUtils.getJavaProject();

		ProgressMonitorDialog p = new ProgressMonitorDialog(activeShell);

		try {
			p.run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						{
					monitor.beginTask("Copying Application Framework library...", 2);

					waitSeconds(monitor, 0.1f, "linking af.jar", 1);
					// add Application Framework jar
					ProjectUtils.addAFLibrary(project);

					// Cancelling only skips these pauses and progress updates; the library is
					// still added and the state is still set.
					waitSeconds(monitor, 1, "Done", 2);

					monitor.done();

					ISourceProviderService service = win
							.getService(ISourceProviderService.class);
					ProjectStateSourceProvider projectStateSourceProvider = (ProjectStateSourceProvider) service
							.getSourceProvider("com.esri.arcgis.android.core.expressions.projectState");

					projectStateSourceProvider
							.setProjectState("afProject");
				}
			});
		} catch (InvocationTargetException e) {
			// Unchecked exceptions thrown in the runnable arrive here wrapped, and the wrapped
			// exception is shown to the user.
			e.printStackTrace();
			MessageDialog.openError(activeShell, "Application Framework",
					"Could not add the Application Framework library: " + e.getTargetException());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
