/*
 * Holds every style value for popup views and pushes each change to the views that follow it. Each
 * setter stores its value and then notifies one STYLE_ELEMENT. Registered views report which
 * elements they follow, and in applyStyle they read the current values back through this object's
 * getters. Getters never notify. getColorRamp hands out two-color pairs for charts, taken from
 * chartColors when that array holds the requested pair and from the built-in hex list otherwise.
 */
package com.esri.android.map.popup;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class ArcGISPopupStyle implements PopupStyle {

	/**
	 * Each setter notifies exactly one of these elements. MEDIA_VALUES covers the chart value font
	 * as well as both chart color arrays, so a view following it is restyled for any of those
	 * changes.
	 */
	public static enum STYLE_ELEMENT {
		POPUP_BACKGROUND, 
		POPUP_TITLE, 
		FIELD_LABEL,
		SEPARATOR, 
		FIELD_VALUE, 
		MEDIA_CAPTION, 
		MEDIA_VALUES, 
		MEDIA_FULLSCREEN_CAPTION, 
		MEDIA_FULLSCREEN_TITLE, 
		MEDIA_FULLSCREEN_VALUES;
	}

	/**
	 * Views to notify, in registration order. Nothing stops a view being added twice; it is then
	 * restyled twice per change, and one unregister call removes only one entry. The list keeps
	 * each view reachable until it is unregistered.
	 */
	private ArrayList<IPopupStylable> stylables = new ArrayList<IPopupStylable>();

	/**
	 * The argument must not be null, because notifyStylables calls getRegisteredStyle on every
	 * entry.
	 */
	public void registerStylable(IPopupStylable _IPopupStylable) {
		stylables.add(_IPopupStylable);
	}

	/**
	 * Removes only the first matching entry, and a view not in the list is ignored; a removed view
	 * gets no further applyStyle calls.
	 */
	public void unregisterStylable(IPopupStylable StyleableView) {
		if (stylables.contains(StyleableView))
			stylables.remove(StyleableView);
	}

	/**
	 * Only views registered for this element are restyled. A copy of the list is walked, so
	 * applyStyle may register or unregister views, as a separator swapped for the custom one does.
	 */
	private void notifyStylables(STYLE_ELEMENT element) {
		Iterator<IPopupStylable> iterator = new ArrayList<IPopupStylable>(stylables).iterator();
		while (iterator.hasNext()) {
			IPopupStylable stylable = iterator.next();
			// getRegisteredStyle is asked afresh on each notification, so a view can change which
			// elements it follows while registered.
			if (stylable.getRegisteredStyle().contains(element))
				stylable.applyStyle(this, element);
		}
	}

	/**
	 * Thirty entries read as fifteen two-color pairs: pair k is entries 2k and 2k+1, so pair 2 is
	 * entries 4 and 5. The array also seeds pieChartColors.
	 */
	private static final String[] defaultColors = { "#FFB9D6F7", "#FF284B70",
			"#FFFBB7B5", "#FF702828", "#FFB8C0AC", "#FF5F7143", "#FFFDE79C",
			"#FFF6BC0C", "#FFA9A3BD", "#FF382C6C", "#FFB1A1B1", "#FF50224F",
			"#FF9DC2B3", "#FF1D7554", "#FFB5B5B5", "#FF4C4C4C", "#FF98C1DC",
			"#FF0271AE", "#FFC1C0AE", "#FF706E41", "#FFADBDC0", "#FF446A73",
			"#FF2F8CE2", "#FF0C3E69", "#FFDCDCDC", "#FF757575", "#FFF4F4F4",
			"#FFB7B7B7", "#FFF4F4F4", "#FFA3A3A3" };

	/**
	 * Colors in this class are ARGB ints, as the constructor's 0xFFFFFFFF white and 0xFF000000
	 * black show.
	 */
	private int popupBackgroundColor;
	/**
	 * Font sizes are plain numbers; FieldValueView applies its size as density-independent pixels.
	 */
	private int popupTitleFontSize;
	private Typeface popupTitleFontType;
	/**
	 * The constructor fills the style fields with Typeface constants such as BOLD and ITALIC.
	 */
	private int popupTitleFontStyle;
	private int popupTitleColor;
	private int fieldLabelFontSize;
	private Typeface fieldLabelFontType;
	private int fieldLabelFontStyle;
	private int fieldLabelColor;
	private boolean showFieldSeparator;
	private int fieldSeparatorColor;
	private int fieldSeparatorWidth;
	/**
	 * A single view instance, not a factory. ArcGISReadOnlyAttributesAdapter places it only while
	 * it has no parent and otherwise falls back to a default separator; null means the default
	 * separator is always used.
	 */
	private View customFieldSeparator;
	private int fieldValueFontSize;
	private Typeface fieldValueFontType;
	private int fieldValueFontStyle;
	private int fieldValueColor;
	private int mediaCaptionFontSize;
	private Typeface mediaCaptionFontType;
	private int mediaCaptionFontStyle;
	private int mediaCaptionColor;
	private int mediaFullScreenCaptionFontSize;
	private Typeface mediaFullScreenCaptionFontType;
	private int mediaFullScreenCaptionFontStyle;
	private int mediaFullScreenCaptionColor;
	private int mediaFullScreenTitleFontSize;
	private Typeface mediaFullScreenTitleFontType;
	private int mediaFullScreenTitleFontStyle;
	private int mediaFullScreenTitleColor;
	private int mediaChartValuesFontSize;
	private Typeface mediaChartValuesFontType;
	private int mediaChartValuesFontStyle;
	private int mediaChartValuesColor;
	/**
	 * Hex color strings, initially the defaultColors array object itself; getColorRamp does not
	 * read this field.
	 */
	private String[] pieChartColors;
	/**
	 * ARGB ints read in pairs by getColorRamp; null means every pair comes from defaultColors.
	 */
	private int[] chartColors;

	/**
	 * Defaults are an opaque white background and black sans-serif text, size 16 for the title and
	 * 14 elsewhere. The title, labels and full-screen title are bold, the full-screen caption
	 * italic and the rest normal, with the separator shown at width 2. No views are notified,
	 * since none can be registered yet.
	 */
	public ArcGISPopupStyle() {
		popupBackgroundColor = 0xFFFFFFFF;
		popupTitleFontSize = 16;
		popupTitleFontType = Typeface.SANS_SERIF;
		popupTitleFontStyle = Typeface.BOLD;
		popupTitleColor = 0xFF000000;
		fieldLabelFontSize = 14;
		fieldLabelFontType = Typeface.SANS_SERIF;
		fieldLabelFontStyle = Typeface.BOLD;
		fieldLabelColor = 0xFF000000;
		showFieldSeparator = true;
		fieldSeparatorColor = 0xFF000000;
		fieldSeparatorWidth = 2;
		customFieldSeparator = null;
		fieldValueFontSize = 14;
		fieldValueFontType = Typeface.SANS_SERIF;
		fieldValueFontStyle = Typeface.NORMAL;
		fieldValueColor = 0xFF000000;
		mediaCaptionFontSize = 14;
		mediaCaptionFontType = Typeface.SANS_SERIF;
		mediaCaptionFontStyle = Typeface.NORMAL;
		mediaCaptionColor = 0xFF000000;
		mediaFullScreenCaptionFontSize = 14;
		mediaFullScreenCaptionFontType = Typeface.SANS_SERIF;
		mediaFullScreenCaptionFontStyle = Typeface.ITALIC;
		mediaFullScreenCaptionColor = 0xFF000000;
		mediaFullScreenTitleFontSize = 14;
		mediaFullScreenTitleFontType = Typeface.SANS_SERIF;
		mediaFullScreenTitleFontStyle = Typeface.BOLD;
		mediaFullScreenTitleColor = 0xFF000000;
		mediaChartValuesFontSize = 14;
		mediaChartValuesFontType = Typeface.SANS_SERIF;
		mediaChartValuesFontStyle = Typeface.NORMAL;
		mediaChartValuesColor = 0xFF000000;
		pieChartColors = defaultColors;
		chartColors = null;
	}

	@Override
	public int getPopupBackgroundColor() {
		return popupBackgroundColor;
	}

	@Override
	public void setPopupBackgroundColor(int popupBackgroundColor) {
		this.popupBackgroundColor = popupBackgroundColor;
		// Notification calls applyStyle on the calling thread, and the shown applyStyle changes
		// TextView state, so setters belong on the UI thread.
		notifyStylables(STYLE_ELEMENT.POPUP_BACKGROUND);
	}

	public int getPopupTitleFontSize() {
		return popupTitleFontSize;
	}

	public void setPopupTitleFontSize(int popupHeaderTextFontSize) {
		this.popupTitleFontSize = popupHeaderTextFontSize;
		notifyStylables(STYLE_ELEMENT.POPUP_TITLE);
	}

	public Typeface getPopupTitleFontType() {
		return popupTitleFontType;
	}

	public int getPopupTitleFontStyle() {
		return popupTitleFontStyle;
	}

	public void setPopupTitleFontType(Typeface popupHeaderTextFontType) {
		this.popupTitleFontType = popupHeaderTextFontType;
		notifyStylables(STYLE_ELEMENT.POPUP_TITLE);
	}

	/**
	 * Both fields are set before one notification, so views restyle once with the matching
	 * typeface and style rather than with an intermediate pair.
	 */
	public void setPopupTitleFontTypeAndStyle(Typeface popupHeaderTextFontType,
			int popupHeaderTextFontStyle) {
		this.popupTitleFontType = popupHeaderTextFontType;
		this.popupTitleFontStyle = popupHeaderTextFontStyle;
		notifyStylables(STYLE_ELEMENT.POPUP_TITLE);
	}

	public int getPopupTitleColor() {
		return popupTitleColor;
	}

	public void setPopupTitleColor(int popupHeaderTextColor) {
		this.popupTitleColor = popupHeaderTextColor;
		notifyStylables(STYLE_ELEMENT.POPUP_TITLE);
	}

	public int getFieldLabelFontSize() {
		return fieldLabelFontSize;
	}

	public void setFieldLabelFontSize(int fieldLabelFontSize) {
		this.fieldLabelFontSize = fieldLabelFontSize;
		notifyStylables(STYLE_ELEMENT.FIELD_LABEL);
	}

	public Typeface getFieldLabelFontType() {
		return fieldLabelFontType;
	}

	public int getFieldLabelFontStyle() {
		return fieldLabelFontStyle;
	}

	public void setFieldLabelFontType(Typeface fieldLabelFontType) {
		this.fieldLabelFontType = fieldLabelFontType;
		notifyStylables(STYLE_ELEMENT.FIELD_LABEL);
	}

	public void setFieldLabelFontTypeAndStyle(Typeface fieldLabelFontType,
			int fieldLabelFontStyle) {
		this.fieldLabelFontType = fieldLabelFontType;
		this.fieldLabelFontStyle = fieldLabelFontStyle;
		notifyStylables(STYLE_ELEMENT.FIELD_LABEL);
	}

	public int getFieldLabelColor() {
		return fieldLabelColor;
	}

	public void setFieldLabelColor(int fieldLabelColor) {
		this.fieldLabelColor = fieldLabelColor;
		notifyStylables(STYLE_ELEMENT.FIELD_LABEL);
	}

	public boolean isShowFieldSeparator() {
		return showFieldSeparator;
	}

	public void setShowFieldSeparator(boolean showFieldSeperator) {
		this.showFieldSeparator = showFieldSeperator;
		notifyStylables(STYLE_ELEMENT.SEPARATOR);
	}

	public int getFieldSeparatorColor() {
		return fieldSeparatorColor;
	}

	public void setFieldSeparatorColor(int fieldSeperatorColor) {
		this.fieldSeparatorColor = fieldSeperatorColor;
		notifyStylables(STYLE_ELEMENT.SEPARATOR);
	}

	public int getFieldSeparatorWidth() {
		return fieldSeparatorWidth;
	}

	public void setFieldSeparatorWidth(int fieldSeperatorWidth) {
		this.fieldSeparatorWidth = fieldSeperatorWidth;
		notifyStylables(STYLE_ELEMENT.SEPARATOR);
	}

	public View getCustomFieldSeparator() {
		return customFieldSeparator;
	}

	/**
	 * Null returns rows built later to the default separator. The view is stored as given and
	 * handed out unchanged by getCustomFieldSeparator.
	 */
	public void setCustomFieldSeparator(View customFieldSeparator) {
		this.customFieldSeparator = customFieldSeparator;
		notifyStylables(STYLE_ELEMENT.SEPARATOR);
	}

	public int getFieldValueFontSize() {
		return fieldValueFontSize;
	}

	public void setFieldValueFontSize(int fieldValueFontSize) {
		this.fieldValueFontSize = fieldValueFontSize;
		notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
	}

	public Typeface getFieldValueFontType() {
		return fieldValueFontType;
	}

	public void setFieldValueFontType(Typeface fieldValueFontType) {
		this.fieldValueFontType = fieldValueFontType;
		notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
	}

	public void setFieldValueFontTypeAndStyle(Typeface fieldValueFontType,
			int fieldValueFontStyle) {
		this.fieldValueFontType = fieldValueFontType;
		this.fieldValueFontStyle = fieldValueFontStyle;
		notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
	}

	public int getFieldValueFontStyle() {
		return fieldValueFontStyle;
	}

	/**
	 * Changes only the style; FieldValueView combines it with the current fieldValueFontType when
	 * it calls setTypeface.
	 */
	public void setFieldValueFontStyle(int fieldValueFontStyle) {
		this.fieldValueFontStyle = fieldValueFontStyle;
		notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
	}

	public int getFieldValueColor() {
		return fieldValueColor;
	}

	public void setFieldValueColor(int fieldValueColor) {
		this.fieldValueColor = fieldValueColor;
		notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
	}

	public int getMediaCaptionFontSize() {
		return mediaCaptionFontSize;
	}

	public void setMediaCaptionFontSize(int mediaCaptionFontSize) {
		this.mediaCaptionFontSize = mediaCaptionFontSize;
		notifyStylables(STYLE_ELEMENT.MEDIA_CAPTION);
	}

	public Typeface getMediaCaptionFontType() {
		return mediaCaptionFontType;
	}

	public void setMediaCaptionFontType(Typeface mediaCaptionFontType) {
		this.mediaCaptionFontType = mediaCaptionFontType;
		notifyStylables(STYLE_ELEMENT.MEDIA_CAPTION);
	}

	public void setMediaCaptionFontTypeAndStyle(Typeface mediaCaptionFontType,
			int mediaCaptionFontStyle) {
		this.mediaCaptionFontType = mediaCaptionFontType;
		this.mediaCaptionFontStyle = mediaCaptionFontStyle;
		notifyStylables(STYLE_ELEMENT.MEDIA_CAPTION);
	}

	public int getMediaCaptionFontStyle() {
		return mediaCaptionFontStyle;
	}

	public void setMediaCaptionFontStyle(int mediaCaptionFontStyle) {
		this.mediaCaptionFontStyle = mediaCaptionFontStyle;
		notifyStylables(STYLE_ELEMENT.MEDIA_CAPTION);
	}

	public int getMediaCaptionColor() {
		return mediaCaptionColor;
	}

	public void setMediaCaptionColor(int mediaCaptionColor) {
		this.mediaCaptionColor = mediaCaptionColor;
		notifyStylables(STYLE_ELEMENT.MEDIA_CAPTION);
	}

	public int getMediaFullScreenCaptionFontSize() {
		return mediaFullScreenCaptionFontSize;
	}

	public void setMediaFullScreenCaptionFontSize(
			int mediaFullScreenCaptionFontSize) {
		this.mediaFullScreenCaptionFontSize = mediaFullScreenCaptionFontSize;
		notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION);
	}

	public Typeface getMediaFullScreenCaptionFontType() {
		return mediaFullScreenCaptionFontType;
	}

	public void setMediaFullScreenCaptionFontType(
			Typeface mediaFullScreenCaptionFontType) {
		this.mediaFullScreenCaptionFontType = mediaFullScreenCaptionFontType;
		notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION);
	}

	public void setMediaFullScreenCaptionFontTypeAndStyle(
			Typeface mediaFullScreenCaptionFontType,
			int mediaFullScreenCaptionFontStyle) {
		this.mediaFullScreenCaptionFontType = mediaFullScreenCaptionFontType;
		this.mediaFullScreenCaptionFontStyle = mediaFullScreenCaptionFontStyle;
		notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION);
	}

	public int getMediaFullScreenCaptionFontStyle() {
		return mediaFullScreenCaptionFontStyle;
	}

	public void setMediaFullScreenCaptionFontStyle(
			int mediaFullScreenCaptionFontStyle) {
		this.mediaFullScreenCaptionFontStyle = mediaFullScreenCaptionFontStyle;
		notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION);
	}

	public int getMediaFullScreenCaptionColor() {
		return mediaFullScreenCaptionColor;
	}

	public void setMediaFullScreenCaptionColor(int mediaFullScreenCaptionColor) {
		this.mediaFullScreenCaptionColor = mediaFullScreenCaptionColor;
		notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION);
	}

	public int getMediaFullScreenTitleFontSize() {
		return mediaFullScreenTitleFontSize;
	}

	public void setMediaFullScreenTitleFontSize(
			int mediaFullScreenTitleFontSize) {
		this.mediaFullScreenTitleFontSize = mediaFullScreenTitleFontSize;
		notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE);
	}

	public Typeface getMediaFullScreenTitleFontType() {
		return mediaFullScreenTitleFontType;
	}

	public void setMediaFullScreenTitleFontType(
			Typeface mediaFullScreenTitleFontType) {
		this.mediaFullScreenTitleFontType = mediaFullScreenTitleFontType;
		notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE);
	}

	public void setMediaFullScreenTitleFontTypeAndStyle(
			Typeface mediaFullScreenTitleFontType,
			int mediaFullScreenTitleFontStyle) {
		this.mediaFullScreenTitleFontType = mediaFullScreenTitleFontType;
		this.mediaFullScreenTitleFontStyle = mediaFullScreenTitleFontStyle;
		notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE);
	}

	public int getMediaFullScreenTitleFontStyle() {
		return mediaFullScreenTitleFontStyle;
	}

	public void setMediaFullScreenTitleFontStyle(
			int mediaFullScreenTitleFontStyle) {
		this.mediaFullScreenTitleFontStyle = mediaFullScreenTitleFontStyle;
		notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE);
	}

	public int getMediaFullScreenTitleColor() {
		return mediaFullScreenTitleColor;
	}

	public void setMediaFullScreenTitleColor(int mediaFullScreenTitleColor) {
		this.mediaFullScreenTitleColor = mediaFullScreenTitleColor;
		notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE);
	}

	public int getMediaChartValuesFontSize() {
		return mediaChartValuesFontSize;
	}

	public void setMediaChartValuesFontSize(int mediaChartValuesFontSize) {
		this.mediaChartValuesFontSize = mediaChartValuesFontSize;
		notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
	}

	public Typeface getMediaChartValuesFontType() {
		return mediaChartValuesFontType;
	}

	public void setMediaChartValuesFontType(Typeface mediaChartValuesFontType) {
		this.mediaChartValuesFontType = mediaChartValuesFontType;
		notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
	}

	public void setMediaChartValuesFontTypeAndStyle(
			Typeface mediaChartValuesFontType, int mediaChartValuesFontStyle) {
		this.mediaChartValuesFontType = mediaChartValuesFontType;
		this.mediaChartValuesFontStyle = mediaChartValuesFontStyle;
		notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
	}

	public int getMediaChartValuesFontStyle() {
		return mediaChartValuesFontStyle;
	}

	public void setMediaChartValuesFontStyle(int mediaChartValuesFontStyle) {
		this.mediaChartValuesFontStyle = mediaChartValuesFontStyle;
		notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
	}

	public int getMediaChartValuesColor() {
		return mediaChartValuesColor;
	}

	public void setMediaChartValuesColor(int mediaChartValuesColor) {
		this.mediaChartValuesColor = mediaChartValuesColor;
		notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
	}

	public String[] getPieChartColors() {
		return pieChartColors;
	}

	/**
	 * Stored as given, with no parsing or copying, so later writes into the caller's array are
	 * seen through getPieChartColors.
	 */
	public void setPieChartColors(String[] pieChartColors) {
		this.pieChartColors = pieChartColors;
		notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
	}

	public int[] getChartColors() {
		return chartColors;
	}

	/**
	 * Entries are used in pairs. With an odd length the last entry is never read, since
	 * getColorRamp compares against length / 2; null returns every pair to the defaults.
	 */
	public void setChartColors(int[] chartColors) {
		this.chartColors = chartColors;
		notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
	}

	/**
	 * Returns a fresh two-element array for ramp id. An id of 15 or more wraps modulo 15, the
	 * default pair count, even when chartColors holds more pairs, so only custom pairs 0 to 14 are
	 * reachable; id 17 becomes 2. A negative id indexes below zero and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int[] getColorRamp(int id) {
		if (id >= defaultColors.length / 2)
			id %= defaultColors.length / 2;
		int[] colors = new int[2];
		// The fallback is decided per pair: with six chartColors entries, ids 0 to 2 use them and
		// id 3 uses default entries 6 and 7.
		if ((this.chartColors == null) || (id >= this.chartColors.length / 2)) {
			// Default strings are parsed again on each call.
			colors[0] = Color.parseColor(defaultColors[(id * 2)]);
			colors[1] = Color.parseColor(defaultColors[(id * 2 + 1)]);
		} else {
			colors[0] = this.chartColors[(id * 2)];
			colors[1] = this.chartColors[(id * 2 + 1)];
		}
		return colors;
	}

	/**
	 * Contract for styled views: getRegisteredStyle names the elements a view follows. applyStyle
	 * is called with the style and the element that changed, once per matching registration.
	 */
	interface IPopupStylable {
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle();

		public void applyStyle(ArcGISPopupStyle popupStyle,
				ArcGISPopupStyle.STYLE_ELEMENT element);
	}
}
