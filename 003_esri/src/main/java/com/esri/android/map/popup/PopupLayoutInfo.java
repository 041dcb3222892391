/*
 * Holds a popup's container view group, the four section views and an optional place-holder group
 * for each section. Setting a section view stores it and, if that section's place holder is
 * already set, shows the view there. A place holder set after its view stays empty until the view
 * is set again. The style starts as an ArcGISPopupStyle, and setStyle never leaves it null.
 */
package com.esri.android.map.popup;

import android.view.View;
import android.view.ViewGroup;

public class PopupLayoutInfo implements PopupLayout {

	/**
	 * Returned by getLayout; kept apart from the place holders, which are separate groups inside
	 * it.
	 */
	protected ViewGroup mLayout;

	/**
	 * Each place holder may stay null, and then the matching view setter only stores the view.
	 */
	private ViewGroup titleViewPlaceHolder;
	private ViewGroup attributesViewPlaceHolder;
	private ViewGroup mediaViewPlaceHolder;
	private ViewGroup attachmentsViewPlaceHolder;

	private View attachmentsView;
	private View mediaView;
	private View attributesView;
	private View titleView;
	private PopupStyle style = new ArcGISPopupStyle();

	@Override
	public ViewGroup getLayout() {
		return mLayout;
	}

	public void setLayout(ViewGroup layout) {
		this.mLayout = layout;
	}

	public ViewGroup getTitleViewPlaceHolder() {
		return titleViewPlaceHolder;
	}

	public ViewGroup getAttributesViewPlaceHolder() {
		return attributesViewPlaceHolder;
	}

	public ViewGroup getMediaViewPlaceHolder() {
		return mediaViewPlaceHolder;
	}

	public ViewGroup getAttachmentsViewPlaceHolder() {
		return attachmentsViewPlaceHolder;
	}

	@Override
	public View getAttachmentsView() {
		return attachmentsView;
	}

	@Override
	public View getMediaView() {
		return mediaView;
	}

	@Override
	public View getAttributesView() {
		return attributesView;
	}

	@Override
	public View getTitleView() {
		return titleView;
	}

	public void setTitleViewPlaceHolder(ViewGroup titleViewPlaceHolder) {
		this.titleViewPlaceHolder = titleViewPlaceHolder;
	}

	public void setAttributesViewPlaceHolder(
			ViewGroup attributesViewPlaceHolder) {
		this.attributesViewPlaceHolder = attributesViewPlaceHolder;
	}

	public void setMediaViewPlaceHolder(ViewGroup mediaViewPlaceHolder) {
		this.mediaViewPlaceHolder = mediaViewPlaceHolder;
	}

	public void setAttachmentsViewPlaceHolder(
			ViewGroup attachmentsViewPlaceHolder) {
		this.attachmentsViewPlaceHolder = attachmentsViewPlaceHolder;
	}

	/**
	 * Clearing the place holder first keeps one view per section, so setting a new view replaces
	 * the old one instead of stacking. Android's addView throws if the view already has another
	 * parent.
	 */
	@Override
	public void setAttachmentsView(View attachmentsView) {
		this.attachmentsView = attachmentsView;
		if (attachmentsViewPlaceHolder != null) {
			attachmentsViewPlaceHolder.removeAllViews();
			attachmentsViewPlaceHolder.addView(attachmentsView);
		}
	}

	@Override
	public void setMediaView(View mediaView) {
		this.mediaView = mediaView;
		if (mediaViewPlaceHolder != null) {
			mediaViewPlaceHolder.removeAllViews();
			mediaViewPlaceHolder.addView(mediaView);
		}
	}

	@Override
	public void setAttributesView(View attributesView) {
		this.attributesView = attributesView;
		if (attributesViewPlaceHolder != null) {
			attributesViewPlaceHolder.removeAllViews();
			attributesViewPlaceHolder.addView(attributesView);
		}
	}

	@Override
	public void setTitleView(View titleView) {
		this.titleView = titleView;
		if (titleViewPlaceHolder != null) {
			titleViewPlaceHolder.removeAllViews();
			titleViewPlaceHolder.addView(titleView);
		}
	}

	@Override
	public PopupStyle getStyle() {
		return style;
	}

	public void setStyle(PopupStyle style) {
		// A null argument resets the style to a fresh default, so getStyle never returns null.
		this.style = style == null ? new ArcGISPopupStyle() : style;
	}
}
