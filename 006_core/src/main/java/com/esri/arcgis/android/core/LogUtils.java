/*
 * Writes messages and exception stack traces to the plug-in's Activator log under PLUGIN_ID. Info
 * entries are written only when the agsdebug system property equals "true". Error entries are
 * always written, and an exception is logged as its full printed stack trace.
 */
package com.esri.arcgis.android.core;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LogUtils {
	
	public static String parseException(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}
	
	public static void logINFO(String message) {
		if ("true".equals(System.getProperty("agsdebug")))
			Activator.getDefault().getLog().log(new Status(IStatus.INFO, AATConstants.PLUGIN_ID, message));
	}
	
	public static void logERROR(String message) {
		Activator.getDefault().getLog().log(new Status(IStatus.ERROR, AATConstants.PLUGIN_ID, message));
	}
	
	public static void logERROR(Exception e) {
		Activator.getDefault().getLog().log(new Status(IStatus.ERROR, AATConstants.PLUGIN_ID, parseException(e)));
	}
}
