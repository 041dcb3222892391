/*
 * Command handler that converts the current Java project inside a cancelable progress dialog. It
 * calls ProjectUtils.copyNativeLibrary, then ManifestFileUtils.modifyManifestFile with the
 * project's Android version as the API level, then ProjectUtils.addAGSLibrary. Finally it sets the
 * window's projectState source provider to "arcGISProject". The steps run in this fixed order on a
 * separate thread, and the waitSeconds pauses between them only feed the progress display.
 */
package com.esri.arcgis.android.core.commands;

import com.esri.arcgis.android.core.ManifestFileUtils;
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

public class ConvertToArcGIS extends AbstractCommandHandler {
	@Override
	protected void showProgressDialog() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final IWorkbenchWindow win = workbench.getActiveWorkbenchWindow();
		final Shell activeShell = win.getShell();
		final IJavaProject project = ProjectUtils.getJavaProject();

		ProgressMonitorDialog p = new ProgressMonitorDialog(activeShell);

		try {
			p.run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						{
					monitor.beginTask(
							"Copying ArcGIS For android libraries...", 3);

					waitSeconds(monitor, 2, "copying native library...", 2);
					// copy native library first
					ProjectUtils.copyNativeLibrary(project);

					// The manifest step adds the internet, fine-location and external-storage
					// permissions, the GLES feature and a uses-sdk element only where the manifest
					// lacks them. It catches its own errors, so a failure there does not stop this
					// task.
					waitSeconds(monitor, 0.2f, "copying native library...", 2);
					// modify manifest: add uses-feature and permissions
					ManifestFileUtils.modifyManifestFile(project, String.valueOf(ProjectUtils.getAndroidVersion(project)));

					waitSeconds(monitor, 0.1f, "linking arcgis-android-api.jar", 1);
					// add AGS jar
					ProjectUtils.addAGSLibrary(project);

					waitSeconds(monitor, 1, "Done", 3);

					monitor.done();

					ISourceProviderService service = win
							.getService(ISourceProviderService.class);
					ProjectStateSourceProvider projectStateSourceProvider = (ProjectStateSourceProvider) service
							.getSourceProvider("com.esri.arcgis.android.core.expressions.projectState");

					projectStateSourceProvider
							.setProjectState("arcGISProject");
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			// getCause of the wrapper is the exception thrown in the runnable. The wrapper itself
			// is used only when that cause is null.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			MessageDialog.openError(activeShell, "Convert to ArcGIS",
					"The project could not be fully converted: " + cause.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
