package com.esri.arcgis.android.core.actions;

import com.esri.arcgis.android.core.ProjectUtils;
import com.esri.arcgis.android.core.wizard.LocaleUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

/**
 * Our sample action implements workbench action delegate.
 * The action proxy will be created by the workbench and
 * shown in the UI. When the user tries to use the action,
 * this delegate will be created and execution will be 
 * delegated to it.
 * @see IWorkbenchWindowActionDelegate
 */

@SuppressWarnings("restriction")
public class FixProjectAction extends AbstractWindowAction {



	/**
	 * The constructor.
	 */
	public FixProjectAction() {
		// do nothing
	}


	/**
	 * The action has been activated. The argument of the
	 * method represents the 'real' action sitting
	 * in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// The base selectionChanged applies, so this is enabled only for ArcGIS projects whose
		// Android version is at least 10.
		showProgressDialog();
	}

	@Override
	protected IWorkbenchWizard instanciateWizard(IAction action) {
		// run is overridden, so the base wizard path is not used.
		return null;
	}



	private void showProgressDialog(){
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		Shell parent = window.getShell();
		// Read on the UI thread before the forked runnable captures it.
		IJavaProject iJavaProject = ProjectUtils.getJavaProject();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(parent );
		try {
			// Forked and cancelable. Cancel only skips the waits, and every fix step still runs.
			dialog.run(true, true, new IRunnableWithProgress() {


				public void run(IProgressMonitor monitor) {
					monitor.beginTask("Checking ArcGIS For android libraries...", 1);

					waitSeconds(monitor, 2.0F, "Checking native library...", 3);
					// copy the native library
					ProjectUtils.copyNativeLibrary(iJavaProject,true);

					// The old native library is removed only after the current one has been
					// copied.
					ProjectUtils.removeOldNativeLibrary(iJavaProject,true);

					waitSeconds(monitor, 0.2F, "Checking resource files...", 1);

					LocaleUtils.updateProjectLocale(iJavaProject);


					waitSeconds(monitor, 0.1F, "Checking the class  path", 1);

					// The classpath variable entry is removed before the ArcGIS library is added
					// through addAGSLibrary.
					ProjectUtils.removeClasspathVariable(iJavaProject);
					ProjectUtils.addAGSLibrary(iJavaProject);


					waitSeconds(monitor, 1.0F, "Done", 1);

					monitor.done();
				}

			
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			MessageDialog.openError(parent, "Fix Project",
					"The project could not be fully fixed: " + String.valueOf(e.getCause()));
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}

}
