package com.android.ide.eclipse.adt;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Stand-in for the Android Development Tools plug-in (a host program that is not rebuilt): it is
 * installed as bundle com.android.ide.eclipse.adt, and its Android framework container resolves to
 * &lt;sdk&gt;/platforms/&lt;target&gt;/android.jar, the target read from the project's
 * project.properties and the SDK folder from the system property android.sdk (default
 * ~/android-sdk).
 */
public class AndroidClasspathContainerInitializer extends ClasspathContainerInitializer {

	@Override
	public void initialize(IPath containerPath, IJavaProject project) throws CoreException {
		Properties properties = new Properties();
		IFile file = project.getProject().getFile("project.properties");
		if (file.exists()) {
			try (InputStream in = file.getContents()) {
				properties.load(in);
			} catch (java.io.IOException e) {
				throw new CoreException(new org.eclipse.core.runtime.Status(4, "com.android.ide.eclipse.adt", e.toString()));
			}
		}
		String sdk = System.getProperty("android.sdk", System.getProperty("user.home") + "/android-sdk");
		String target = properties.getProperty("target", "android-10");
		final IClasspathEntry jar = JavaCore.newLibraryEntry(
				new Path(new File(sdk, "platforms/" + target + "/android.jar").getAbsolutePath()), null, null);
		JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { project },
				new IClasspathContainer[] { new IClasspathContainer() {
					public IClasspathEntry[] getClasspathEntries() { return new IClasspathEntry[] { jar }; }
					public String getDescription() { return "Android " + target; }
					public int getKind() { return K_SYSTEM; }
					public IPath getPath() { return containerPath; }
				} }, null);
	}
}
