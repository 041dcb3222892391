package com.esri.arcgis.android.core;

import org.junit.Test;

public class PluginSmokeTest {
	@Test
	public void smoke() throws Throwable {
		EclipseRuntime.run("SmokeInEclipse", "smoke");
	}
}
