/*
 * Eclipse JDT calls this to resolve a classpath container for a project. It logs every call, and
 * only when the container path equals the application framework container ID does it hand the
 * project to AFClasspathLibraryUtil to build and bind that container.
 */
package com.esri.arcgis.android.core.project;

import com.esri.arcgis.android.core.LogUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IJavaProject;

@SuppressWarnings("restriction")
public class AFClasspathContainerInitializer extends ClasspathContainerInitializer
{
	public void initialize(IPath containerPath, IJavaProject project) throws CoreException {			
		LogUtils.logINFO("AFClasspathContainerInitializer.initialize..." + containerPath.toString());
		if ("com.esri.arcgis.android.APPLICATION_FRAMEWORK".equals(containerPath.toString()))
			AFClasspathLibraryUtil.updateAFClasspathContainer(project);
	}
	
	public String getDescription(IPath containerPath,IJavaProject project){
		return "ArcGIS Android Application Framework";
	}
}
