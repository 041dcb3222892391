/*
 * Reclassifies the project on every workbench selection change and pushes one of four state
 * strings into ProjectStateSourceProvider, where command expressions can test them. The provider
 * is found through the active window's ISourceProviderService under the PROJECT_STATE name. The
 * checks go from the most specific state to the least specific: AF, then ArcGIS, then Android,
 * then non-Android.
 */
package com.esri.arcgis.android.core.expressions;

import com.esri.arcgis.android.core.ProjectUtils;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.ISourceProviderService;

public class ProjectSelectionListener implements ISelectionListener {

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {

		IJavaProject project = null;
		// Only when this check passes, and the selection is structured, is the project examined
		// further; otherwise the state is non-Android.
		boolean projectIsAndroid = ProjectUtils.isSingleProjectSelected(selection);
		
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ISourceProviderService sps = window
				.getService(ISourceProviderService.class);
		
		// The cast relies on ProjectStateSourceProvider being the provider registered under
		// PROJECT_STATE.
		ProjectStateSourceProvider projectStateSourceProvider = (ProjectStateSourceProvider) sps
				.getSourceProvider(ProjectStateSourceProvider.PROJECT_STATE);
		
		if(!projectIsAndroid || !(selection instanceof StructuredSelection))
			projectStateSourceProvider.setProjectState(ProjectStateSourceProvider.NON_ANDROID_PROJECT);
		else {
			// The project comes from ProjectUtils.getJavaProject rather than from the selection
			// argument.
			project = ProjectUtils.getJavaProject();
			if(project!=null) {
				// hasNeedVersion gates all three project states; for example, a project that
				// passes hasNeedVersion and isArcGISAndroidProject but fails isAFProject falls to
				// ARCGIS_PROJECT.
				if(ProjectUtils.hasNeedVersion(project) && ProjectUtils.isArcGISAndroidProject(project.getProject()) && ProjectUtils.isAFProject(project))
					projectStateSourceProvider.setProjectState(ProjectStateSourceProvider.AF_PROJECT);
				else if(ProjectUtils.hasNeedVersion(project) && ProjectUtils.isArcGISAndroidProject(project.getProject()))
					projectStateSourceProvider.setProjectState(ProjectStateSourceProvider.ARCGIS_PROJECT);
				else if(ProjectUtils.hasNeedVersion(project))
					projectStateSourceProvider.setProjectState(ProjectStateSourceProvider.ANDROID_PROJECT);
				else
					projectStateSourceProvider.setProjectState(ProjectStateSourceProvider.NON_ANDROID_PROJECT);
			}else
				projectStateSourceProvider.setProjectState(ProjectStateSourceProvider.NON_ANDROID_PROJECT);
		}
	}
}
