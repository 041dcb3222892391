package com.esri.arcgis.android.core;

import com.esri.arcgis.android.core.expressions.ProjectSelectionListener;
import com.esri.arcgis.android.core.expressions.WindowActivationListener;
import com.esri.arcgis.android.core.project.ClasspathVariableInitializer;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: points the ARCGIS_FOR_ANDROID variable at lib/ and, in a running
 * workbench, hooks the project-state selection listener into the first activated window.
 */
public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	public static Activator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		ClasspathVariableInitializer.resetAGSAndroidVariable();
		try {
			// the plug-in usually starts while the workbench is starting, before its window opens
			PlatformUI.getWorkbench().addWindowListener(new WindowActivationListener(new ProjectSelectionListener()));
		} catch (IllegalStateException e) {
			// no workbench: nothing to hook
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
}
