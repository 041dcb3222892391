package com.esri.arcgis.android.core.commands;

/**
 * URL change listener
 * 
 */
public interface URLChangeListener {
	/**
	 * Called after a successful connect, with the catalog parsed from the entered URL.
	 */
	void URLChanged(Catalog catalog);
}
