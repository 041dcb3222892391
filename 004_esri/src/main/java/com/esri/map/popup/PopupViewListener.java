/*
 * Callbacks for a popup's cancel-edit and commit-edit actions, each given the event and a feature.
 */
package com.esri.map.popup;

import com.esri.core.map.Feature;

import java.util.EventListener;

public interface PopupViewListener extends EventListener {
	void onCancelEdit(final PopupViewEvent event, final Feature feature);

	void onCommitEdit(final PopupViewEvent event, final Feature feature);
}
