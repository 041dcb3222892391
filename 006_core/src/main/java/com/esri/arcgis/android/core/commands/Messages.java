/*
 * Binds each public static String field to the key of the same name in the messages properties
 * bundle of this package. The static initializer fills the fields when the class is first loaded,
 * and NLS picks the file that matches the current locale. Renaming a field without also renaming
 * its key leaves that message missing.
 */
package com.esri.arcgis.android.core.commands;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * The bundle's base name, resolved against the plug-in class path.
     */
    private static final String BUNDLE_NAME = "com.esri.arcgis.android.core.commands.messages";
    public static String AddMapView_17;
    public static String AddMapView_22;
    public static String AddMapView_23;
    public static String ServiceChooser_0;
    public static String ServiceChooser_1;
    public static String ServiceChooser_2;
    public static String ServiceChooser_3;
    public static String ServiceChooser_4;
    public static String ServiceChooser_5;
    public static String ServiceChooser_6;
    public static String ServiceChooser_26;
    public static String ServiceChooser_27;
    public static String ServiceChooser_28;
	public static String ServiceChooser_9;
    public static String URLInputField_1;
    public static String URLInputField_4;
    public static String URLInputField_7;
    
    public static String Search_Gallery_label0;
	public static String Search_Gallery_label1;
	public static String Search_Gallery_label2;
	public static String Search_Gallery_label3;
	public static String Search_Gallery_label4;
	public static String Search_Gallery_label5;
	
    public static String AddLocaleWizard_label_0;
    public static String LocaleWizardPage_label_0;
    
	static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The class is never instantiated; only its static fields are used.
     */
    private Messages() {
    }

}
