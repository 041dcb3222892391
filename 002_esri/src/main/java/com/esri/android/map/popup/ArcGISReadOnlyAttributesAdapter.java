/*
 * Lays out a read-only popup's attributes: for each field it appends a label, a separator and a
 * formatted value view straight to the parent, styled by the popup layout's ArcGISPopupStyle.
 * Fields marked invisible in the popup info add nothing. FieldValueView applies the current field
 * value style when built and registers with the style, so later FIELD_VALUE changes restyle it.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.EnumSet;
import java.util.Set;

public class ArcGISReadOnlyAttributesAdapter extends
		ArcGISAttributesAdapter {
	public ArcGISReadOnlyAttributesAdapter(Context context, Popup popup) {
		super(context, popup);
	}

	// adds label, separator and value views to the parent directly instead of returning a row view
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PopupFieldInfo fi = null;
		PopupInfo popupInfo = mPopup.popupInfo;
		String fieldname = getAttributeName(position);
		// Without popup info every field is shown, labelled by its raw name and formatted with a
		// null field info.
		if (popupInfo != null) {
			fi = popupInfo.getFieldInfo(fieldname);
			if ((fi != null) && (!fi.isVisible()))
				return null;
		}

		Object value = getAttributeValue(fieldname);
		String val = mValueFormat.formatValue(mFeatureType, value, fi);

		// The layout's style must be an ArcGISPopupStyle, or this cast throws ClassCastException.
		ArcGISPopupStyle popupStyle = (ArcGISPopupStyle) mPopup.getLayout()
				.getStyle();

		String fieldLabel = fi == null ? fieldname : fi.getLabel();
		parent.addView(new FieldLabelView(mContext, fieldLabel, popupStyle));
		// The custom separator view itself is added, not a copy; a view can have only one parent,
		// so once it is in use the default separator is added instead.
		View customSeparator = popupStyle.getCustomFieldSeparator();
		View fieldSeperator = customSeparator != null && customSeparator.getParent() == null ? customSeparator
				: new SeparatorView(mContext, popupStyle);
		parent.addView(fieldSeperator);
		parent.addView(new FieldValueView(mContext, val, popupStyle));

		// Always null. Every call appends three more views, so calling it twice for one position
		// shows that field twice.
		return null;
	}

	@Override
	public void refresh() {

	}

	public static class FieldValueView extends TextView implements
	ArcGISPopupStyle.IPopupStylable {
		public FieldValueView(Context context, String strVal,
		ArcGISPopupStyle popupStyle) {
			super(context);
			setPadding(0, 13, 10, 5);
			// Styled directly first, then registered, so later changes reach it through
			// applyStyle.
			applyStyle(popupStyle, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
			setText(strVal);
			setGravity(16);

			Linkify.addLinks(this, 1);

			popupStyle.registerStylable(this);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style,
				ArcGISPopupStyle.STYLE_ELEMENT element) {
			// The size is read as density-independent pixels.
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getFieldValueFontSize());
			setTypeface(style.getFieldValueFontType(), style.getFieldValueFontStyle());
			setTextColor(style.getFieldValueColor());
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
			// Only FIELD_VALUE changes restyle this view; a new set is built on each call.
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
		}
	}
}
