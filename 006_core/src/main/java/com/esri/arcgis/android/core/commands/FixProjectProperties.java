/*
 * Runs a fixed sequence of repair steps on the project returned by ProjectUtils.getJavaProject
 * inside a cancellable progress dialog. The steps copy the native library and remove the old one,
 * update the project's locale resources, then remove the class path variable and add the library.
 * The execute handler only delegates to showProgressDialog and returns null. If any step fails,
 * the later steps do not run and the user sees an error dialog.
 */
package com.esri.arcgis.android.core.commands;

import com.esri.arcgis.android.core.ProjectUtils;
import com.esri.arcgis.android.core.wizard.LocaleUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Fix the project's native libraries, locale resources and class path
 * 
 */
public class FixProjectProperties extends AbstractCommandHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		showProgressDialog();
		return null;
	}

	@Override
	protected void showProgressDialog() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		final Shell parent = window.getShell();
		// The project is looked up once on the UI thread and captured as final so the background
		// runnable can use it.
		final IJavaProject project = ProjectUtils.getJavaProject();

		ProgressMonitorDialog dialog = new ProgressMonitorDialog(parent);
		try {
			// The first true forks the runnable onto a non-UI thread, and the second true shows a
			// Cancel button in the dialog.
			dialog.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					monitor.beginTask("Checking ArcGIS For android libraries...", 1);
					waitSeconds(monitor, 2.0f, "Checking native library...", 3);
					// The new native library is copied before the old one is removed, and the
					// class path variable is removed before the library is added.
					ProjectUtils.copyNativeLibrary(project, true);
					ProjectUtils.removeOldNativeLibrary(project, true);
					waitSeconds(monitor, 0.2f, "Checking resource files...", 1);
					LocaleUtils.updateProjectLocale(project);
					waitSeconds(monitor, 0.1f, "Checking the class  path", 1);
					ProjectUtils.removeClasspathVariable(project);
					ProjectUtils.addAGSLibrary(project);
					waitSeconds(monitor, 1.0f, "Done", 1);
					monitor.done();
				}
			});
		}
		catch (InvocationTargetException e) {
			// Failures are printed and reported to the user; the remaining steps are not run.
			e.printStackTrace();
			// A wrapped failure carries the real error as its cause, so the message shows the
			// underlying exception rather than the InvocationTargetException.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			MessageDialog.openError(parent, "Fix Project Properties",
					"Fixing the project properties failed; the remaining steps were not run.\n"
							+ cause);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
