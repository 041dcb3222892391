package com.esri.arcgis.android.core;

import static org.junit.Assert.*;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;

public class SmokeInEclipse {
	public static void smoke() throws Exception {
		assertNotNull(Platform.getBundle("com.android.ide.eclipse.adt"));
		assertNotNull(Activator.getDefault());
		System.out.println("workspace " + ResourcesPlugin.getWorkspace().getRoot().getLocation());
	}
}
