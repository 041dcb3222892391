package com.esri.android.map.popup;

import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link Popup} is composed of a set of views. These views together make
 * the layout of the Popup. The PopupLayout object is responsible to hold these
 * views. Each view represents a section of the popup UI. This interface allows
 * users to implement custom popup layouts and supply it to the Popup creation.
 */
public interface PopupLayout {

	/**
	 * The view represents header of the {@link Popup}.
	 * 
	 * @return the header view
	 */
	public View getTitleView();

	/**
	 * The view represents body of the {@link Popup} where attributes are shown.
	 * 
	 * @return the body view
	 */
	public View getAttributesView();

	/**
	 * The view representing media of the {@link Popup}.
	 * 
	 * @return the media view
	 */
	public View getMediaView();

	/**
	 * The view representing the attachments of the {@link Popup}.
	 * 
	 * @return the attachments view
	 */
	public View getAttachmentsView();

	/**
	 * Sets the title view for the Popup. By default, ArcGISTitleView can be set
	 * as header view.
	 * 
	 * @param view
	 *            the title view
	 */
	public void setTitleView(View view);

	/**
	 * Sets the attribute view for the Popup. By default, ArcGISAttributeView
	 * can be set as attribute view.
	 * 
	 * @param view
	 *            the attribute view
	 */
	public void setAttributesView(View view);

	/**
	 * Sets the media view for the Popup. By default, ArcGISMediaView can be set
	 * as media view.
	 * 
	 * @param view
	 *            the media view
	 */
	public void setMediaView(View view);

	/**
	 * Sets the attachments view for the Popup. By default,
	 * ArcGISAttachmentsView can be set as attachments view.
	 * 
	 * @param view
	 *            the attachments view
	 */
	public void setAttachmentsView(View view);

	/**
	 * Gets {@link PopupStyle} of the Popup.
	 * 
	 * @return {@link PopupStyle}
	 */
	public PopupStyle getStyle();

	/**
	 * Gets {@link ViewGroup} for the layout that contains the layout views.
	 * 
	 * @return the layout {@link ViewGroup}
	 */
	public ViewGroup getLayout();
}
