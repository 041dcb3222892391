/*
 * A subclass of AGSClasspathContainer that adds nothing; it passes all four constructor arguments
 * straight to the superclass.
 */
package com.esri.arcgis.android.core.project;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * The resolved application framework container.
 */
public class AFClasspathContainer extends AGSClasspathContainer {

	public AFClasspathContainer(IClasspathEntry[] entry, IPath path, String name, int kind) {
		super(entry, path, name, kind);
	}
}
