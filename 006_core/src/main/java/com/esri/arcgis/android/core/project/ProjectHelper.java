package com.esri.arcgis.android.core.project;

import java.util.Arrays;

import org.eclipse.jdt.core.IClasspathEntry;

public class ProjectHelper {

	/** Returns a new array: the entries followed by entry. */
	public static IClasspathEntry[] addEntryToClasspath(IClasspathEntry[] entries, IClasspathEntry entry) {
		IClasspathEntry[] result = Arrays.copyOf(entries, entries.length + 1);
		result[entries.length] = entry;
		return result;
	}
}
