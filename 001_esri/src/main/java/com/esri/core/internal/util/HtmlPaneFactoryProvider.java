package com.esri.core.internal.util;

/**
 * Holds the UI factory that the runtime registers at start-up.
 */
public class HtmlPaneFactoryProvider {

	private static UIFactory factory;

	public static void setFactory(UIFactory uiFactory) {
		factory = uiFactory;
	}
}
