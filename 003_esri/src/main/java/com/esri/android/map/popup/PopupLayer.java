package com.esri.android.map.popup;

import com.esri.core.map.Graphic;

/**
 * Interface to implement for a layer that wants to tell whether popups for
 * its features are editable, deletable and allowed to update the geometry.
 */
public interface PopupLayer {

	/**
	 * Tells whether the popup for the given feature should have editable
	 * fields.
	 * 
	 * @param feature
	 *            : Feature that is clicked to create popup.
	 * 
	 * @return : true if user wants popup to have editable fields.
	 */
	public boolean isPopupEditable(Graphic feature);

	/**
	 * Tells whether the popup for the given feature should show a delete
	 * button.
	 * 
	 * @param feature
	 *            : Feature that is clicked to create popup.
	 * 
	 * @return : true if user wants popup to have delete button.
	 */
	public boolean isPopupDeletable(Graphic feature);

	/**
	 * Tells whether the popup for the given feature may update the feature's
	 * geometry.
	 * 
	 * @param feature
	 *            : feature that is used to create popup.
	 * 
	 * @return : true if user wants updated geometry to be applied to layer.
	 */
	public boolean isPopupAllowGeometryUpdate(Graphic feature);
}
