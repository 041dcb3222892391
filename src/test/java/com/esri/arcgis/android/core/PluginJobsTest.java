/*
 * Each test asks EclipseRuntime to run one named static method of JobsInEclipse, so every plug-in
 * job is checked inside a running Eclipse workbench. Any Throwable from that run fails the test.
 * EclipseRuntime is stopped once, after the whole class has run.
 */
package com.esri.arcgis.android.core;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The plug-in's jobs in a real Eclipse workbench (see EclipseRuntime); each runs in
 * JobsInEclipse on the workbench's UI thread.
 */
public class PluginJobsTest {
	/**
	 * This runs once after every test in the class has finished, so the runtime is torn down only
	 * at the end and not between tests.
	 */
	@AfterClass
	public static void stop() throws Exception {
		EclipseRuntime.stop();
	}

	@Test
	public void convertsAnAndroidProject() throws Throwable {
		// The class and method are passed as strings, so the compiler does not catch a misspelled
		// job name.
		EclipseRuntime.run("JobsInEclipse", "convert");
	}

	@Test
	public void fixesProjectProperties() throws Throwable {
		EclipseRuntime.run("JobsInEclipse", "fix");
	}

	@Test
	public void addsTheApplicationFramework() throws Throwable {
		EclipseRuntime.run("JobsInEclipse", "addAF");
	}

	@Test
	public void addsLocaleResources() throws Throwable {
		EclipseRuntime.run("JobsInEclipse", "locale");
	}

	@Test
	public void insertsAMapViewFromTheCatalog() throws Throwable {
		EclipseRuntime.run("JobsInEclipse", "addMapView");
	}

	@Test
	public void createsAnSdkProject() throws Throwable {
		EclipseRuntime.run("JobsInEclipse", "newProject");
	}

	@Test
	public void resolvesContainersPageAndVariable() throws Throwable {
		EclipseRuntime.run("JobsInEclipse", "containers");
	}

	@Test
	public void writesTargetSdkAsApiLevel() throws Throwable {
		EclipseRuntime.run("JobsInEclipse", "manifestTarget");
	}

	@Test
	public void actionRechecksVersionPerProject() throws Throwable {
		EclipseRuntime.run("JobsInEclipse", "actionRechecksVersion");
	}

	@Test
	public void chooserReadsServiceWithSpaceInName() throws Throwable {
		EclipseRuntime.run("JobsInEclipse", "chooserReadsServiceWithSpace");
	}

	@Test
	public void tracksTheProjectState() throws Throwable {
		EclipseRuntime.run("JobsInEclipse", "projectState");
	}
}
