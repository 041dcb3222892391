package com.esri.arcgis.android.core;

import com.esri.arcgis.android.core.actions.AbstractWindowAction;
import com.esri.arcgis.android.core.project.AFClasspathLibraryUtil;
import com.esri.arcgis.android.core.project.AGSClasspathLibraryUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

/**
 * Project helpers shared by the actions, handlers, wizards and the project-state listener.
 */
public class ProjectUtils {

	/** The native library sits in the project at libs/armeabi-v7a/lib&lt;name&gt;.so. */
	public static final String NATVIVE_LIBS_FOLDER = "libs"; //$NON-NLS-1$
	public static final String NATIVE_LIBS_ARMV7 = "armeabi-v7a"; //$NON-NLS-1$
	public static final String NATIVE_LIBS_NAME = "runtimecore_java"; //$NON-NLS-1$
	public static final String OLD_NATIVE_LIBS_NAME = "runtimecore"; //$NON-NLS-1$
	/** The classpath variable that older projects used for the jars. */
	public static final String CLASSPATH_VARIABLE = "ARCGIS_FOR_ANDROID"; //$NON-NLS-1$

	/** The window actions' project checks, run on a fresh instance each time. */
	private static class Checks extends AbstractWindowAction {
		@Override
		protected IWorkbenchWizard instanciateWizard(IAction action) {
			return null;
		}

		boolean single(ISelection selection) { return isSingleProjectSelected(null, selection); }
		boolean needVersion(IJavaProject project) { return hasNeedVersion(project); }
		boolean arcGIS(IProject project) { return isArcGISAndroidProject(project); }
		int version() { return getAndroidVersion(""); } //$NON-NLS-1$
	}

	/** The project of the active window's selection, or of its active editor's file. */
	public static IProject getProject() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return null;
		ISelection selection = window.getSelectionService().getSelection();
		Object element = null;
		if (selection instanceof IStructuredSelection)
			element = ((IStructuredSelection) selection).getFirstElement();
		IWorkbenchPage page = window.getActivePage();
		IEditorPart editor = page == null ? null : page.getActiveEditor();
		if (element == null && editor != null)
			element = editor.getEditorInput();
		IResource resource = Adapters.adapt(element, IResource.class);
		return resource == null ? null : resource.getProject();
	}

	public static IJavaProject getJavaProject() {
		IProject project = getProject();
		return project == null ? null : JavaCore.create(project);
	}

	public static boolean isSingleProjectSelected(ISelection selection) {
		return new Checks().single(selection);
	}

	public static boolean hasNeedVersion(IJavaProject project) {
		return new Checks().needVersion(project);
	}

	public static boolean isArcGISAndroidProject(IProject project) {
		return new Checks().arcGIS(project);
	}

	/** The API level read from the project's Android container, or -1. */
	public static int getAndroidVersion(IJavaProject project) {
		Checks checks = new Checks();
		checks.needVersion(project);
		return checks.version();
	}

	/** True when the raw classpath holds the application framework container. */
	public static boolean isAFProject(IJavaProject project) {
		try {
			for (IClasspathEntry entry : project.getRawClasspath())
				if (entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER
						&& "com.esri.arcgis.android.APPLICATION_FRAMEWORK".equals(entry.getPath().toString()))
					return true;
		} catch (CoreException e) {
			LogUtils.logERROR(e);
		}
		return false;
	}

	public static void copyNativeLibrary(IJavaProject project) {
		copyNativeLibrary(project, false);
	}

	/**
	 * Copies lib&lt;NATIVE_LIBS_NAME&gt;.so from this plug-in to the same path in the project; an
	 * existing copy is overwritten only when update is set.
	 */
	public static void copyNativeLibrary(IJavaProject project, boolean update) {
		String path = NATVIVE_LIBS_FOLDER + "/" + NATIVE_LIBS_ARMV7 + "/lib" + NATIVE_LIBS_NAME + ".so"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path(path), null);
			if (url == null) {
				LogUtils.logERROR("Native library not found in the plug-in: " + path); //$NON-NLS-1$
				return;
			}
			addDefaultDirectories(project.getProject(), "", new String[] { NATVIVE_LIBS_FOLDER, //$NON-NLS-1$
					NATVIVE_LIBS_FOLDER + "/" + NATIVE_LIBS_ARMV7 }); //$NON-NLS-1$
			IFile file = project.getProject().getFile(path);
			try (InputStream in = url.openStream()) {
				if (!file.exists())
					file.create(in, true, null);
				else if (update)
					file.setContents(in, true, false, null);
			}
		} catch (Exception e) {
			LogUtils.logERROR(e);
		}
	}

	public static void removeOldNativeLibrary(IJavaProject project, boolean force) {
		IFile file = project.getProject().getFile(
				NATVIVE_LIBS_FOLDER + "/" + NATIVE_LIBS_ARMV7 + "/lib" + OLD_NATIVE_LIBS_NAME + ".so"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			if (file.exists())
				file.delete(force, null);
		} catch (CoreException e) {
			LogUtils.logERROR(e);
		}
	}

	/** Drops the raw classpath entries that go through the ARCGIS_FOR_ANDROID variable. */
	public static void removeClasspathVariable(IJavaProject project) {
		try {
			List<IClasspathEntry> kept = new ArrayList<IClasspathEntry>();
			IClasspathEntry[] entries = project.getRawClasspath();
			for (IClasspathEntry entry : entries)
				if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE
						|| !CLASSPATH_VARIABLE.equals(entry.getPath().segment(0)))
					kept.add(entry);
			if (kept.size() != entries.length)
				project.setRawClasspath(kept.toArray(new IClasspathEntry[0]), null);
		} catch (CoreException e) {
			LogUtils.logERROR(e);
		}
	}

	public static void addAGSLibrary(IJavaProject project) {
		AGSClasspathLibraryUtil.updateAGSClasspathContainer(project);
	}

	public static void addAFLibrary(IJavaProject project) {
		AFClasspathLibraryUtil.updateAFClasspathContainer(project);
	}

	/** Creates each missing folder parent + name in the project. */
	public static void addDefaultDirectories(IProject project, String parent, String[] names) throws CoreException {
		for (String name : names) {
			IFolder folder = project.getFolder(parent + name);
			if (!folder.exists())
				folder.create(true, true, null);
		}
	}
}
