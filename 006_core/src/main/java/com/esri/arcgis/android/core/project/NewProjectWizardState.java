package com.esri.arcgis.android.core.project;

import com.esri.arcgis.android.core.project.support.AdtUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkingSet;

/**
 * Mutable state shared by the wizard pages and handed to the project creator at finish.
 */
public class NewProjectWizardState {

	public boolean canFinish = false;

	/* page - name - project location options */
	public boolean useExisting;
	public boolean useDefaultLocation = true;
	public String target = "4.1";
	public boolean targetModifiedByUser;
	/**
	 * Defaults to the workspace root, converted to an OS-specific path string.
	 */
	public File projectLocation = new File(Platform.getLocation().toOSString());

	/* page - name - project properties */
	public String projectName = "";
	public boolean projectNameModifiedByUser;
	public String applicationName;
	public boolean applicationNameModifiedByUser;
	public String packageName = null;
	public boolean packageNameModifiedByUser;
	public boolean createActivity = true;
	public String activityName;
	public boolean activityNameModifiedByUser;
	public String minSdk = "10";
	public boolean minSdkModifiedByUser;

	/* page - name - sample options */
	public File samplesDir;
	public List<File> samples = new ArrayList<File>();
	public File chosenSample;

	/* page - name - source location options */
	public String sourceFolder = "src";

	/* page - name - working sets */
	public IWorkingSet[] workingSets = new IWorkingSet[0];

	/* page - test - tested project */
	public IProject testedProject;

	/* page - test - test framework */
	public boolean testingSelf;

	/* page - test - test creation options */
	public boolean createPairProject;

	/* page - test - test project properties */
	public String testApplicationName;
	public boolean testApplicationNameModified;
	public String testPackageName;
	public boolean testPackageModified;
	public String testProjectName;
	public boolean testProjectModified;
	public String testTargetPackageName;

	/**
	 * True only when the ADT plug-in is installed and the package name has at least one character.
	 * A null or empty name blocks finishing.
	 */
	public boolean canFinish() {
		boolean adtExisted = AdtUtil.isAdtPluginExisted();
		return adtExisted && packageName != null && packageName.length() >= 1;
	}

}
