package com.esri.arcgis.android.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaProject;

/**
 * Adds the permissions, the OpenGL ES feature and the uses-sdk element to a project's
 * AndroidManifest.xml. It does this by inserting plain text, not by parsing XML.
 */
public class ManifestFileUtils {

	static String MANIFEST_TOKEN = "<uses-feature android:glEsVersion=\"0x00020000\" android:required=\"true\"/> \n"; //$NON-NLS-1$
	static String PERMISSION_INTERNET = "android.permission.INTERNET"; //$NON-NLS-1$
	static String PERMISSION_LOCATION = "android.permission.ACCESS_FINE_LOCATION"; //$NON-NLS-1$
	static String PERMISSION_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"; //$NON-NLS-1$
	static String MANIFEST_TOKEN1 = "<uses-permission android:name=\"" //$NON-NLS-1$
			+ PERMISSION_INTERNET + "\" />"; //$NON-NLS-1$
	static String MANIFEST_TOKEN2 = "<uses-permission android:name=\"" //$NON-NLS-1$
			+ PERMISSION_LOCATION + "\" />"; //$NON-NLS-1$
	static String MANIFEST_TOKEN3 = "<uses-permission android:name=\"" //$NON-NLS-1$
			+ PERMISSION_EXTERNAL_STORAGE + "\" />"; //$NON-NLS-1$

	/**
	 * String used a folder separator. Use this instead of File.separator.
	 */
	public final static String WS_SEP = "/"; //$NON-NLS-1$
	/**
	 * String used as the AndroidManifest.xml file name.
	 */
	public final static String FN_ANDROID_MANIFEST_XML = "AndroidManifest.xml"; //$NON-NLS-1$

	/**
	 * Returns the AndroidManifest.xml file for the specified project.
	 * @param project The project to operate on.
	 * @return the <code>IFile</code> object for the AndroidManifest.xml file
	 *         or null if no file is found
	 */
	public static IFile getManifest(IProject project) {
	        // Looks only at the project root. A manifest in a subfolder is not found, and null is
	        // returned.
	        IResource r = project.findMember(WS_SEP + FN_ANDROID_MANIFEST_XML);
	        if (r != null && r.exists() && r instanceof IFile) {
	                return (IFile) r;
	        }
	
	        return null;
	}
	
	/**
	 * Each entry is added only if its key string appears nowhere in the file. A match inside a
	 * comment or another element therefore counts as present. All additions go into one block
	 * inserted just before "<application". uses-sdk is added only when apilevel is non-null.
	 * Nothing happens when there is no manifest.
	 */
	public static void modifyManifestFile(IJavaProject project, String apilevel) {
		IFile file = getManifest(project.getProject());
		
		if (file != null) {
			try {
				String template = FileUtils.readTextFile(file.getContents());
				String token = "<application"; //$NON-NLS-1$
				int pos = template.indexOf(token);
				
				StringBuilder tokens = new StringBuilder();
				
				if(template.indexOf(PERMISSION_INTERNET) < 0){
					tokens.append(MANIFEST_TOKEN1);
					tokens.append("\n"); // insert new line //$NON-NLS-1$
				}
				
				if(template.indexOf(PERMISSION_LOCATION) < 0){
					tokens.append(MANIFEST_TOKEN2);
					tokens.append("\n"); // insert new line //$NON-NLS-1$
				}
				
				if(template.indexOf(PERMISSION_EXTERNAL_STORAGE) < 0){
					tokens.append(MANIFEST_TOKEN3);
					tokens.append("\n"); // insert new line //$NON-NLS-1$
				}
				
				if (template.indexOf("android:glEsVersion") < 0){
					tokens.append(MANIFEST_TOKEN);
					tokens.append("\n"); // insert new line //$NON-NLS-1$
				}
				
				if (template.indexOf("minSdkVersion") < 0){
					if(apilevel != null){
						String sdkToken = "\n <uses-sdk android:minSdkVersion=\"" + apilevel + "\""  //$NON-NLS-1$//$NON-NLS-2$
							+ " android:targetSdkVersion=\"" + apilevel + "\" /> \n"; //$NON-NLS-1$ //$NON-NLS-2$
						tokens.append(sdkToken);
						tokens.append("\n"); // insert new line //$NON-NLS-1$
					}
				}
				
				template = FileUtils.insert(template, pos, tokens.toString());

				// Written back as UTF-8. force=true overwrites even when the workspace is out of
				// sync with disk, and keepHistory=false skips local history.
				InputStream stream = new ByteArrayInputStream(template.getBytes("UTF-8"));//$NON-NLS-1$
				file.setContents(stream, true, false, null);
				stream.close();

				project.save(null, true);

			} catch (Exception e) {
				// Any failure only prints the trace, and the caller is never told.
				e.printStackTrace();
			}
		}
	}
}
