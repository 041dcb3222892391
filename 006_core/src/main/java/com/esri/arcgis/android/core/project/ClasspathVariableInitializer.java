/*
 * Points the classpath variable ARCGIS_FOR_ANDROID at the plug-in bundle's lib folder; the
 * initialize callback only prints a trace line.
 */
package com.esri.arcgis.android.core.project;

import com.esri.arcgis.android.core.Activator;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;

@SuppressWarnings("restriction")
public class ClasspathVariableInitializer extends
		org.eclipse.jdt.core.ClasspathVariableInitializer {

	public void initialize(final String variableName) {
		System.out
				.println("ClasspathVariableInitializer.initialize");
	}

	public static void resetAGSAndroidVariable() {
		try {
			URL libURL = FileLocator.find(Activator.getDefault().getBundle(),
					new Path("lib"), null);
			// toFileURL yields a file: URL, whose path can serve as a file-system Path.
			URL fileURL = FileLocator.toFileURL(libURL);
			JavaCore.setClasspathVariable("ARCGIS_FOR_ANDROID", new Path(
					fileURL.getFile()), null);
		} catch (Exception e) {
			// Failures are printed, not rethrown.
			e.printStackTrace();
		}
	}
}
