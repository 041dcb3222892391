/*
 * Eclipse JDT calls this to resolve the libraries container. It logs each container path it
 * receives. Only when that path equals AGSClasspathContainer.CONTAINER_LIBRARIES does it ask
 * AGSClasspathLibraryUtil to rebuild and bind the container. getDescription returns the shared
 * constant label for any path or project.
 */
package com.esri.arcgis.android.core.project;

import com.esri.arcgis.android.core.LogUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IJavaProject;

@SuppressWarnings("restriction")
public class AGSClasspathContainerInitializer extends ClasspathContainerInitializer
{
	public void initialize(IPath containerPath, IJavaProject project) throws CoreException 
	{			
		LogUtils.logINFO("AGSClasspathContainerInitializer.initialize..." + containerPath.toString());
		if (AGSClasspathContainer.CONTAINER_LIBRARIES.equals(containerPath.toString()))
			AGSClasspathLibraryUtil.updateAGSClasspathContainer(project);
	}
	
	public String getDescription(IPath containerPath,IJavaProject project)
	{
		return AGSClasspathContainer.CONTAINER_LIBRARIES_DESC;
	}
}
