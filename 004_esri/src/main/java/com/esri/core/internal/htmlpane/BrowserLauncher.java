/*
 * Opens a URL in the default browser through AWT's Desktop; launch only forwards to openUrl.
 */
package com.esri.core.internal.htmlpane;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens links in the system's web browser.
 */
public class BrowserLauncher {

	public static void openUrl(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void launch(String url) {
		openUrl(url);
	}
}
