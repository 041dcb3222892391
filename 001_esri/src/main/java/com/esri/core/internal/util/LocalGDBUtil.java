package com.esri.core.internal.util;

import java.io.File;

/**
 * Helpers for the runtime's local geodatabases.
 */
public final class LocalGDBUtil {

	private LocalGDBUtil() {
	}

	/** Whether the file is a local (runtime) geodatabase: a .geodatabase file. */
	public static boolean isLocalGdb(File file) {
		return file.isFile() && file.getName().toLowerCase().endsWith(".geodatabase");
	}
}
