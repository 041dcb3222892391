/*
 * Copies the arcgis_ui_strings.xml resource for a locale from the plugin bundle into the project's
 * res/values or res/values-<code> folder. The two-argument entry point only adds missing files.
 * updateProjectLocale finds the locale folders the project already has and copies into them again
 * with overwriting on. The locale codes come from the page's shared languagesMap plus the extra
 * folder names that the wizard writes.
 */
package com.esri.arcgis.android.core.wizard;

import com.esri.arcgis.android.core.ProjectUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.osgi.framework.Bundle;

public class LocaleUtils {
	final static String UI_POPUP_RES = "arcgis_ui_strings.xml";
	final static String UI_STR_RES = "strings.xml";
	public static void copyLocaleFileFromBundleToProject(IJavaProject project, String strLocale){
		copyLocaleFileFromBundleToProject(project, strLocale, false);
	}
	/**
	 * Refreshes only the locales that are already installed; a null project is ignored.
	 */
	public static void updateProjectLocale(IJavaProject project){
		if (project == null)
			return;
		List<String> selectedLangs = new ArrayList<String>();
		// the folders that the locale wizard writes: "" for English's "values", he also iw, no also nb
		List<String> languageCodes = new ArrayList<String>(Arrays.asList("", "iw", "nb"));
		for (String key : LocaleWizardPage.languagesMap.keySet())
			if (!key.equals("en"))
				languageCodes.add(key);
				
		for(String folder: languageCodes){
			// For example, "fr" checks "res/values-fr/". Only locales whose folder already
			// exists are refreshed.
			IFolder resFolders = project.getProject().getFolder("res/values"+(folder.length()<1? "" : "-"+folder+"/"));
			if(resFolders.exists()){
				System.out.println("adding "+resFolders);
				selectedLangs.add(folder);
			}
		}
		// Update is true here, so existing resource files are replaced by the bundle's copies.
		for(String s: selectedLangs){
			copyLocaleFileFromBundleToProject(project, s, true);	
		}
		
	}
	/**
	 * An empty code maps to the default folder: "" gives res/values and "fr" gives res/values-fr.
	 * The res and values folders are created before the bundle is searched, so the folder exists
	 * even when the bundle has no file for that locale.
	 */
	public static void copyLocaleFileFromBundleToProject(IJavaProject project, String strLocale, boolean update){
		String valuesFolder = strLocale.length() == 0? "values" : "values-" + strLocale;
		if (project == null)
			return;
		Bundle bundle = Platform.getBundle("com.esri.arcgis.android.core");
		
		try {
			ProjectUtils.addDefaultDirectories(project.getProject(), "/", new String[] {"res"});
			ProjectUtils.addDefaultDirectories(project.getProject(), "res/", new String[] {valuesFolder});
			
			IPath uiPath = new Path("res/" + valuesFolder + "/" + UI_POPUP_RES);

			// The findEntries check guards openStream, so locales with no bundled file are skipped
			// silently.
			URL[] urls = FileLocator.findEntries(bundle, uiPath);
			if (urls != null && urls.length > 0) {
				InputStream popup_stream = FileLocator.openStream(bundle, uiPath, false);
				try {
				IFile popup_file = project.getProject().getFile("res/" + valuesFolder + "/" + UI_POPUP_RES);
				// Without update, an existing file is left untouched. With update, its contents
				// are replaced, forcing past an out-of-sync state and keeping no local history.
				if (!popup_file.exists()){
					popup_file.create(popup_stream, true, null);
				}else if(update) {
					popup_file.setContents(popup_stream, true, false, null);
				}
				} finally {
					popup_stream.close();
				}
			}
		} catch (Exception e) {
			// Any failure, including folder creation, is only printed, and the caller gets no
			// signal.
			e.printStackTrace();
		}
	}

}
