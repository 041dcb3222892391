/*
 * Publishes a single expression variable, PROJECT_STATE, whose value is one of the four state
 * constants. setProjectState stores the new value and fires a change, so expressions that test the
 * variable are evaluated again.
 */
package com.esri.arcgis.android.core.expressions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * 
 * Source provider provides the selected project state
 *
 */
public class ProjectStateSourceProvider extends AbstractSourceProvider {

	public static final String PROJECT_STATE = "com.esri.arcgis.android.core.expressions.projectState";
	public static final String NON_ANDROID_PROJECT = "nonAndroidProject";
	public static final String ANDROID_PROJECT = "androidProject";
	public static final String ARCGIS_PROJECT = "arcGISProject";
	public static final String AF_PROJECT = "afProject";
	/**
	 * Empty until the first setProjectState call, so at that point it matches none of the four
	 * constants.
	 */
	private String projectState = "";
	
	@Override
	public Map<String, String> getCurrentState() {
		// A new map is built on each call, so callers never share the provider's state.
		Map<String, String> map = new HashMap<String, String>(1);
		map.put(PROJECT_STATE, projectState);
		return map;
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[] { PROJECT_STATE };
	}

	@Override
	public void dispose() {
		
	}

	public void setProjectState(String state) {
		projectState = state;
		fireSourceChanged(ISources.WORKBENCH, PROJECT_STATE, projectState);
	}

}
