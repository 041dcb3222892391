package com.esri.arcgis.android.core.actions;

import com.esri.arcgis.android.core.ProjectUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.LegacyResourceSupport;

/**
 * Our sample action implements workbench action delegate.
 * The action proxy will be created by the workbench and
 * shown in the UI. When the user tries to use the action,
 * this delegate will be created and execution will be 
 * delegated to it.
 * @see IWorkbenchWindowActionDelegate
 */

@SuppressWarnings("restriction")
public abstract class AbstractWindowAction implements
        IWorkbenchWindowActionDelegate {



	/**
	 * The default version of the  project
	 */
	int mVersion = -1;
	
	
    /**
     * The constructor.
     */
    public AbstractWindowAction() {
        // do nothing
    }

    /**
     * The action has been activated. The argument of the
     * method represents the 'real' action sitting
     * in the workbench UI.
     * @see IWorkbenchWindowActionDelegate#run
     */
    public void run(IAction action) {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();

        // A structured window selection is used as is. Otherwise the active editor's file is used,
        // and with neither the wizard gets an empty selection.
        ISelection selection = window.getSelectionService().getSelection();
        IStructuredSelection structured = StructuredSelection.EMPTY;
        if (selection instanceof IStructuredSelection) {
            structured = (IStructuredSelection) selection;
        } 
        
        else {
            IWorkbenchPart part = window.getPartService().getActivePart();
            if (part instanceof IEditorPart) {
                IEditorInput input = ((IEditorPart) part).getEditorInput();
                // Any step that yields null (no editor input, no file class, no adapter) leaves
                // the selection empty instead of failing.
                Class<?> fileClass = LegacyResourceSupport.getFileClass();
                if (input != null && fileClass != null) {
					Object file = Adapters.adapt(input, fileClass);
                    if (file != null) {
                        structured = new StructuredSelection(file);
                    }
                }
            }
        }
        
       
        // Subclasses that return null here must override run, since init is called on the result
        // straight away.
        IWorkbenchWizard wizard =instanciateWizard(action);
        wizard.init(workbench, structured);

        Shell parent = window.getShell();
        WizardDialog dialog = new WizardDialog(parent, wizard);
        // The shell has its computed size only after create, so the 500 x 500 floor is applied
        // afterwards; e.g. a 420 x 610 default becomes 500 x 610.
        dialog.create();
        // wait to set the size of the dialog until we know the initial size of
        // the dialog
        Point defaultSize = dialog.getShell().getSize();
        dialog.getShell().setSize(Math.max(SIZING_WIZARD_WIDTH, defaultSize.x), Math.max(SIZING_WIZARD_HEIGHT, defaultSize.y));

        // Ties the dialog to the workbench's new-wizard help context.
        window.getWorkbench().getHelpSystem().setHelp(dialog.getShell(),
                "org.eclipse.ui.new_wizard_shortcut_context"); //$NON-NLS-1$

        dialog.open();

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
    	       
    	// Project checks run only for a structured selection of at most one item; otherwise the
    	// action is disabled.
    	boolean enabled = isSingleProjectSelected(action, selection);
    	
        if (enabled &&  selection instanceof StructuredSelection) {
     
    		// The project comes from ProjectUtils, not from the selection argument. When it is
    		// null, the action stays enabled on the selection check alone.
    		IJavaProject javaProject = ProjectUtils.getJavaProject();	
    		if (javaProject!=null) {
    			// hasNeedVersion also updates mVersion, which later actions read.
    			enabled = hasNeedVersion(javaProject)
                        &&isArcGISAndroidProject(javaProject.getProject()) ;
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
    
    /**
	 * Sets the progress bar to the next increment
	 * 
	 * @param pm The progress monitor
	 * @param secs How long to sleep, in seconds.
	 * @param msg The message to set the monitor to.
	 * @param task The logical block of work being completed
	 */
	protected void waitSeconds(IProgressMonitor pm,  float secs, String msg, int task ) {
		
		// On cancel it returns without sleeping or reporting work.
		if (pm.isCanceled())
			return;

		pm.subTask( msg );
		try {
			// Seconds become whole milliseconds, e.g. 0.2F sleeps 200 ms.
			Thread.sleep((int)(secs*1000F));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Work is still reported after an interrupted sleep.
		pm.worked(task);


	}
	
	
	protected abstract IWorkbenchWizard instanciateWizard(IAction action) ;
	
	
	/**
	 * Get the android version from the library folder.
	 * The stored version is only updated when a version is found in the path.
	 * @param s
	 * @return
	 */
	protected int getAndroidVersion(String s){
		// Reads one or two digits after the last "android-", e.g. ".../android-17/android.jar"
		// gives 17 and ".../android-8/android.jar" gives 8. Without a match, mVersion keeps its
		// previous value, which starts at -1.
		String string = "android-";
		int pos = s.lastIndexOf(string);
		if (pos > 0) {
			int nextPos = pos + string.length();
			char c1 = s.charAt(nextPos);
			char c2 = s.charAt(nextPos + 1);
			if (Character.isDigit(c1)) {
				if (Character.isDigit(c2)) {
					mVersion = Integer.valueOf(s.substring(nextPos,
							nextPos + 2));
				} else {
					mVersion = Integer.valueOf(s.substring(nextPos,
							nextPos + 1));
				}
			}

		}

		return mVersion;
	}
	
	/**
	 * Returns true if the project has the native library folders, eitherwhen project is
	 * pure arcgis android project or when project is converted from a non-arcgis android project
	 * @param pro
	 * @return
	 */
	protected boolean isArcGISAndroidProject(IProject pro) {
		boolean isArcGISAndroidProject = false;
		if (pro != null) {
			// Either the current or the old library name under the armv7 folder marks an ArcGIS
			// project, i.e. FOLDER/ARMV7/lib<name>.so.
			IFile file = pro.getFile(new Path(ProjectUtils.NATVIVE_LIBS_FOLDER
					 + "/" + ProjectUtils.NATIVE_LIBS_ARMV7 + "/lib"
					+ ProjectUtils.NATIVE_LIBS_NAME + ".so"));
			IFile odl_file = pro.getFile(new Path(ProjectUtils.NATVIVE_LIBS_FOLDER
					+ "/" + ProjectUtils.NATIVE_LIBS_ARMV7 + "/lib"
					+ ProjectUtils.OLD_NATIVE_LIBS_NAME + ".so"));

			if (file.exists()||odl_file.exists()) {
				isArcGISAndroidProject = true;
			} 
		}

		return isArcGISAndroidProject;
	}
	
	
	/**
	 * Returns true if the java project from selection is available and that the android version
	 * of the project is at least API level 10
	 * @param javaProject
	 * @return
	 */
	protected boolean hasNeedVersion(IJavaProject javaProject ) {
		if (javaProject !=null){
			mVersion = -1;
			
			IClasspathEntry[] cps;
			try {
				cps = javaProject.getRawClasspath();
				 for (IClasspathEntry cp : cps) {
		             
		                // Only container entries are checked. Their resolved entries are scanned
		                // in order, and the first one reading 10 or more wins.
		                if (cp.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
		                    IClasspathContainer clsContainer = JavaCore.getClasspathContainer(cp.getPath(),
		                            javaProject);
		                    if (clsContainer != null) {
		                    	IClasspathEntry[] cs = clsContainer.getClasspathEntries();
		                        for (IClasspathEntry c : cs) {
								  
									String s = c.getPath().toFile().getAbsolutePath();
									// mVersion is reset at the start of each call, so an entry
									// without a version repeats the last one read in this call.
									int androidVersion = getAndroidVersion(s);
									if(androidVersion>=10){
										return true;
									}

								
								}
		                    
		                        
		                    }
		                }
		            }
				return false;
				
			} catch (JavaModelException e) {			
				// A classpath that cannot be read counts as too old.
				e.printStackTrace();
				return false;
			}
			
		}

		
		return false;
	}
	
	
	protected boolean isSingleProjectSelected(IAction action, ISelection selection){
		boolean isSingleProjectSelected = false;
		 if ( selection instanceof org.eclipse.jface.viewers.StructuredSelection ) {
			 StructuredSelection structuredSelection = (StructuredSelection) selection;
			 // An empty selection also counts as single; any selection that is not a
			 // StructuredSelection does not.
			 isSingleProjectSelected = !(structuredSelection.size() > 1);

		 }
		 
		 return isSingleProjectSelected;
	};

    
	
	 
			 
	/**
	 * Lower bounds for the wizard dialog size, in pixels.
	 */
	private static final int SIZING_WIZARD_WIDTH = 500;

	private static final int SIZING_WIZARD_HEIGHT = 500;
	
	
}
