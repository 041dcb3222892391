/*
 * Builds and registers the libraries classpath container for a Java project.
 * updateAGSClasspathContainer calls getLibraryContainer, which first ensures the raw classpath
 * references CONTAINER_LIBRARIES. It then assembles four library entries in a fixed order: the API
 * jar, the two Jackson jars and the jcifs jar. The result is bound to the project with
 * JavaCore.setClasspathContainer. Each jar path is resolved from this plugin's bundle to a local
 * file path, and only the API jar gets a javadoc location attribute.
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
public class AGSClasspathLibraryUtil 
{
	static final String LIB_PATH = "lib"; 
	static final String JACKSON_CORE_PATH                  = LIB_PATH + "/jackson-core-lgpl-1.9.5.jar";
	static final String JACKSON_MAPPER_PATH                = LIB_PATH + "/jackson-mapper-lgpl-1.9.5.jar";
	static final String AGS_ANDROID_PATH                   = LIB_PATH + "/arcgis-android-api.jar";	
	static final String JCIFS_PATH                         = LIB_PATH + "/jcifs-1.3.17.jar";
	static final String DOC_JAR                            = LIB_PATH + "/arcgis-android-javadoc.jar";
	static final String DOC_BUNDLE_ID         			   = "com.esri.arcgis.android.doc";
	static final String CORE_BUNDLE_ID         			   = "com.esri.arcgis.android.core";
	
	public static void updateAGSClasspathContainer(IJavaProject androidProject)
	{
		try {
			IClasspathContainer containerEntry = getLibraryContainer(androidProject);
			// A null container means reading or updating the raw classpath failed, so no binding
			// is attempted. Other exceptions are logged and swallowed here, so the initializer
			// does not fail.
			if(containerEntry != null)
				JavaCore.setClasspathContainer(
						new Path(AGSClasspathContainer.CONTAINER_LIBRARIES),
						new IJavaProject[]{androidProject}, 
						new IClasspathContainer[]{containerEntry}, 
						new NullProgressMonitor());
		}catch (Exception e) {
			LogUtils.logERROR(e);
		}		
	}
	
	private static IClasspathEntry[] getArcGISAndroidClasspaths() throws Exception{
		List<IClasspathEntry> libraries = new ArrayList<IClasspathEntry>();
		libraries.add(getArcGISForAndroidJar());
		libraries.add(getJacksonCoreJar());
		libraries.add(getJacksonMapperJar());
		libraries.add(getJcifsJar());
		// The order of the add calls is the order in which the entries appear in the container.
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
			// The scan stops at the first container entry whose path is CONTAINER_LIBRARIES.
			// Entries of other kinds are ignored even if their path string matches.
			for (IClasspathEntry entry : rawClasspath) {
				int kind = entry.getEntryKind();
				if (kind == IClasspathEntry.CPE_CONTAINER)
				{
					String path = entry.getPath().toString();
					if (AGSClasspathContainer.CONTAINER_LIBRARIES.equals(path))
					{
						foundLibrariesContainer = true;
						break;
					}
				}
			}

			//if container not found, add a container entry to rawClasspath
			if(!foundLibrariesContainer)
			{
				IClasspathEntry newLibraryEntry = JavaCore.newContainerEntry(new Path(AGSClasspathContainer.CONTAINER_LIBRARIES), true);
				// The new entry is exported (true), so projects that depend on this one also see
				// the libraries.
				rawClasspath = ProjectHelper.addEntryToClasspath(rawClasspath, newLibraryEntry);
			}
			
			// This is an identity check. setRawClasspath runs only when the add step returned a
			// new array, so an already configured project is left untouched.
			if(!(rawClasspath == oldRawClasspath))
				javaProject.setRawClasspath(rawClasspath, new NullProgressMonitor());
		}
		catch (JavaModelException e)
		{
			return null;
		}
		// The container is built even when the classpath already had the reference, so its entries
		// are recomputed from the bundle on every initialization.
		return new AGSClasspathContainer(
				getArcGISAndroidClasspaths(), 
				new Path(AGSClasspathContainer.CONTAINER_LIBRARIES), 
				AGSClasspathContainer.CONTAINER_LIBRARIES_DESC, 
				IClasspathContainer.K_APPLICATION);
	}

	private static IClasspathEntry getArcGISForAndroidJar() throws Exception{
		String lib = getLibURLString(AGS_ANDROID_PATH);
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
						// Points the javadoc location at the reference folder inside the extracted
						// jar. For example, /p/lib/arcgis-android-javadoc.jar becomes
						// jar:file:/p/lib/arcgis-android-javadoc.jar!/reference.
						URL APIURL = new URL("jar:file:" + fileURL.getPath() + "!/reference");
						if (APIURL != null)
						{							
							String docpath = APIURL.toExternalForm();						
							attr = JavaCore.newClasspathAttribute(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, docpath);							
						}
					}
				} catch (IOException e)
				{
					// A failure to extract the javadoc jar is printed and otherwise ignored. The
					// API jar entry is then created without the attribute.
					e.printStackTrace();
				}
			}
		}
		
		if (attr != null)
		{
			return JavaCore.newLibraryEntry(
				new Path(lib), null, null, null, new IClasspathAttribute[] { attr }, true);
		}
		else				
			return JavaCore.newLibraryEntry(
				new Path(lib), null, null, null, null, true);			
	}
	
	private static IClasspathEntry getJacksonCoreJar() throws Exception{
		String lib = getLibURLString(JACKSON_CORE_PATH);
		return JavaCore.newLibraryEntry(
				new Path(lib), null, null, null, null, true);
	}

	private static IClasspathEntry getJacksonMapperJar() throws Exception{
		String lib = getLibURLString(JACKSON_MAPPER_PATH);
		return JavaCore.newLibraryEntry(
				new Path(lib), null, null, null, null, true);
	}
	
	private static IClasspathEntry getJcifsJar() throws Exception{
		String lib = getLibURLString(JCIFS_PATH);
		return JavaCore.newLibraryEntry(
				new Path(lib), null, null, null, null, true);
	}
	
	private static String getLibURLString(String libname)
	{
		URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path(libname), null);				
		try
		{
			// toFileURL may copy the bundle entry to disk, so JDT gets a plain file path. If it
			// throws IOException, the method returns an empty string instead.
			return FileLocator.toFileURL(url).getPath();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return "";
	}
		
}
