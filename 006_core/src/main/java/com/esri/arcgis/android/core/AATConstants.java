/*
 * Holds shared string constants: the plug-in identifier used when logging, the file names of the
 * map library jar and its javadoc jar, the Jackson and jcifs jars, the application framework jar
 * and its javadoc, and a version key, version string and version file name.
 */
package com.esri.arcgis.android.core;

public class AATConstants {

	//PLUGIN ID
	public static final String PLUGIN_ID = "com.esri.arcgis.android.core";
	
	//Jar files and javadoc
	public static final String AGS_ANDROID_JAR = "arcgis-android-api.jar";
	public static final String AGS_ANDROID_JAVADOC = "arcgis-android-javadoc.jar";
	public static final String JACKSON_CORE_JAR = "jackson-core-lgpl-1.9.5.jar";
	public static final String JACKSON_MAPPER_JAR = "jackson-mapper-lgpl-1.9.5.jar";
	public static final String JCIFS_JAR = "jcifs-1.3.17.jar";
	public static final String APPLICATION_FRAMEWORK_JAR = "arcgis-android-app-framework.jar";
	public static final String APPLICATION_FRAMEWORK_JAVADOC = "arcgis-android-app-framework-javadoc.jar";
	
	//version
	public static final String VERSION_KEY = "ESRI_LIB_VERSION";
	public static final String VERSION = "10.2.0";
	public static final String VERSION_FILENAME = ".version";
}
