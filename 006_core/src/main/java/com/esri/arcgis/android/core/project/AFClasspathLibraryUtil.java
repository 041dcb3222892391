/*
 * Builds and registers the application framework classpath container for a Java project.
 * updateAFClasspathContainer first calls getLibraryContainer, which makes sure the project's raw
 * classpath references the container ID. It then builds a single library entry for the bundled
 * framework jar through getAFClasspath and getAFJar, and binds the result to the project with
 * JavaCore.setClasspathContainer. Jar locations are resolved from the plugin bundle to local file
 * paths. A javadoc location attribute is attached only when the javadoc jar can be found in the
 * core bundle.
 */
package com.esri.arcgis.android.core.project;

import com.esri.arcgis.android.core.Activator;
import com.esri.arcgis.android.core.LogUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.osgi.framework.Bundle;

@SuppressWarnings("restriction")
public class AFClasspathLibraryUtil 
{
	static final String LIB_PATH = "lib"; 
	static final String APPLICATION_FRAMEWORK_PATH         = LIB_PATH + "/arcgis-android-app-framework.jar";	
	static final String DOC_JAR                            = LIB_PATH + "/arcgis-android-app-framework-javadoc.jar";
	static final String DOC_BUNDLE_ID         			   = "com.esri.arcgis.android.doc";
	static final String CORE_BUNDLE_ID         			   = "com.esri.arcgis.android.core";
	
	public static void updateAFClasspathContainer(IJavaProject androidProject){
		try {
			IClasspathContainer containerEntry = getLibraryContainer(androidProject);
			// A null container means reading or writing the raw classpath failed, so nothing is
			// bound. Any other exception from building the container is logged here rather than
			// passed back to the initializer.
			if(containerEntry != null)
				JavaCore.setClasspathContainer(
						new Path("com.esri.arcgis.android.APPLICATION_FRAMEWORK"),
						new IJavaProject[]{androidProject}, 
						new IClasspathContainer[]{containerEntry}, 
						new NullProgressMonitor());
		}catch (Exception e) {
			LogUtils.logERROR(e);
		}		
	}
	
	private static IClasspathEntry[] getAFClasspath() throws Exception{
		List<IClasspathEntry> libraries = new ArrayList<IClasspathEntry>();
		libraries.add(getAFJar());
		return libraries.toArray(new IClasspathEntry[] {});		
	}
	
	private static IClasspathContainer getLibraryContainer(IJavaProject javaProject) throws Exception{
		IClasspathEntry[] oldRawClasspath = null;
		IClasspathEntry[] rawClasspath = null;

		try
		{
			rawClasspath = javaProject.getRawClasspath();
			oldRawClasspath = rawClasspath;

			boolean foundLibrariesContainer = false;
			// Only container entries are checked, and the scan stops at the first one whose path
			// matches the ID, so an existing reference is never added a second time.
			for (IClasspathEntry entry : rawClasspath) {
				int kind = entry.getEntryKind();
				if (kind == IClasspathEntry.CPE_CONTAINER)
				{
					String path = entry.getPath().toString();
					if ("com.esri.arcgis.android.APPLICATION_FRAMEWORK".equals(path))
					{
						foundLibrariesContainer = true;
						break;
					}
				}
			}

			//if container not found, add a container entry to rawClasspath
			if(!foundLibrariesContainer)
			{
				IClasspathEntry newLibraryEntry = JavaCore.newContainerEntry(new Path("com.esri.arcgis.android.APPLICATION_FRAMEWORK"), true);
				rawClasspath = ProjectHelper.addEntryToClasspath(rawClasspath, newLibraryEntry);
			}
			
			// This is a reference comparison. The raw classpath is written back only when the add
			// step produced a different array, so a project that already lists the container is
			// not modified.
			if(!(rawClasspath == oldRawClasspath))
				javaProject.setRawClasspath(rawClasspath, new NullProgressMonitor());
		}
		catch (JavaModelException e)
		{
			// A JavaModelException while reading or setting the raw classpath makes the caller
			// skip binding the container.
			return null;
		}
		return new AFClasspathContainer(
				getAFClasspath(), 
				new Path("com.esri.arcgis.android.APPLICATION_FRAMEWORK"), 
				"ArcGIS Android Application Framework", 
				IClasspathContainer.K_APPLICATION);
	}

	private static IClasspathEntry getAFJar() throws Exception{
		String lib = getLibURLString(APPLICATION_FRAMEWORK_PATH);
		IClasspathAttribute attr = null;		
		Bundle corebundle = Platform.getBundle( CORE_BUNDLE_ID );
		
		if (corebundle != null)
		{
			URL docurl = FileLocator.find(corebundle, new Path(DOC_JAR), null);
			if (docurl != null)
			{
				URL fileURL = null;
				try
				{
					fileURL = FileLocator.toFileURL(docurl);

					if (fileURL != null)
					{						
						// Points the javadoc location inside the jar. For example, a local file
						// /p/lib/x.jar becomes jar:file:/p/lib/x.jar!/reference.
						URL APIURL = new URL("jar:file:" + fileURL.getPath() + "!/reference");
						if (APIURL != null)
						{							
							String docpath = APIURL.toExternalForm();						
							attr = JavaCore.newClasspathAttribute(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, docpath);							
						}
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Without the attribute the entry is still created, just with no javadoc location. The
		// final true marks the entry as exported.
		if (attr != null)
		{
			return JavaCore.newLibraryEntry(
				new Path(lib), null, null, null, new IClasspathAttribute[] { attr }, true);
		}
		else				
			return JavaCore.newLibraryEntry(
				new Path(lib), null, null, null, null, true);			
	}
	
	private static String getLibURLString(String libname)
	{
		URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path(libname), null);				
		try
		{
			// toFileURL may extract the entry from the bundle to disk, so the result is a local
			// file path. On IOException the empty string is returned instead.
			return FileLocator.toFileURL(url).getPath();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return "";
	}
		
}
