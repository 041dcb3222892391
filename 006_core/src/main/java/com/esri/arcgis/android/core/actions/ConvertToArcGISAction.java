package com.esri.arcgis.android.core.actions;

import com.esri.arcgis.android.core.ManifestFileUtils;
import com.esri.arcgis.android.core.ProjectUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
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
public class ConvertToArcGISAction extends AbstractWindowAction {



	/**
	 * The constructor.
	 */
	public ConvertToArcGISAction() {
		// do nothing
	}


	/**
	 * The action has been activated. The argument of the
	 * method represents the 'real' action sitting
	 * in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// No wizard is used; the conversion runs in a progress dialog instead.
		showProgressDialog();
	}

	/**
	 * Selection in the workbench has been changed. We 
	 * can change the state of the 'real' action here
	 * if we want, but this can only happen after 
	 * the delegate has been created.
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	@SuppressWarnings("rawtypes")
	public void selectionChanged(IAction action, ISelection selection) {

		boolean enabled = isSingleProjectSelected(action, selection);

		if (enabled &&  selection instanceof StructuredSelection) {

			IJavaProject javaProject = ProjectUtils.getJavaProject();	
			if (javaProject!=null) {			
				// Enabled only for projects that are not yet ArcGIS projects, the reverse of the
				// base rule, so a converted project is not offered conversion again.
				enabled =  hasNeedVersion(javaProject)  && !isArcGISAndroidProject(javaProject.getProject())  ;
			}
		}

		action.setEnabled(enabled);
	}

	/**
	 * We can use this method to dispose of any system
	 * resources we previously allocated.
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
		// do nothing
	}

	/**
	 * Nothing to initialize for the window.
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		// do nothing here.
	}

	private void showProgressDialog(){
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		Shell parent = window.getShell();
		// The project is read on the UI thread before the forked run, and the anonymous runnable
		// captures it.
		IJavaProject iJavaProject = ProjectUtils.getJavaProject();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(parent );
		try {
			// Runs in a forked, cancelable context. Cancel only skips the waits; the copy and link
			// steps still run, and their exceptions are printed and reported to the user.
			dialog.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					monitor.beginTask("Copying ArcGIS For android libraries...", 3);

					waitSeconds(monitor, 2.0F, "copying native library...", 2);
					
					ProjectUtils.copyNativeLibrary(iJavaProject);

					waitSeconds(monitor, 0.2F, "copying native library...", 2);

					// mVersion holds the version last found by hasNeedVersion during
					// selectionChanged, or -1 if none was found.
					ManifestFileUtils.modifyManifestFile(iJavaProject,String.valueOf(mVersion));

					waitSeconds(monitor, 0.1F, "linking arcgis_android.jar", 1);

					ProjectUtils.addAGSLibrary(iJavaProject);

					waitSeconds(monitor, 1.0F, "Done", 3);

					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			MessageDialog.openError(parent, "Convert to ArcGIS",
					"The project could not be converted: " + e.getTargetException());
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}


	/**
	 * Sets the progress bar to the next increment
	 * 
	 * @param pm The progress monitor
	 * @param secs How long to sleep, in seconds.
	 * @param msg The message to set the monitor to.
	 * @param task The logical block of work being completed
	 */
	protected void waitSeconds(IProgressMonitor pm,  float secs, String msg, int task ) {

		// Same rules as the base method: returns on cancel, sleeps whole milliseconds, and reports
		// work after an interrupt.
		if (pm.isCanceled())
			return;

		pm.subTask( msg );
		try {
			Thread.sleep((int)(secs*1000F));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		pm.worked(task);


	}

	@Override
	protected IWorkbenchWizard instanciateWizard(IAction action) {
		// run is overridden, so the base wizard path that would need this is not used.
		return null;
	}





}
