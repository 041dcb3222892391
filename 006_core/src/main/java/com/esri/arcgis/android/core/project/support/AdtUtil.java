package com.esri.arcgis.android.core.project.support;

import org.eclipse.core.runtime.Platform;

public class AdtUtil {

	public static final String ADT_PLUGIN_ID = "com.android.ide.eclipse.adt";

	/** True when the Android Development Tools plug-in is installed. */
	public static boolean isAdtPluginExisted() {
		return Platform.getBundle(ADT_PLUGIN_ID) != null;
	}
}
