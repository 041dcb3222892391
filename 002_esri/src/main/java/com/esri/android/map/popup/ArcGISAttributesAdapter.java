/*
 * An abstract adapter over one feature's attributes for popup views: reset builds the ordered list
 * of attribute names, taken from the popup's field infos when there are any and from the feature's
 * own attributes otherwise, plus a shadow map holding a value for each name. Subclasses implement
 * refresh and view building; observers registered here are told of changes when
 * notifyDataSetChanged is called. getEditedAttributes and hasUpdatedAttributes compare the shadow
 * map with the feature to find editable, visible fields whose values differ. Two nested views, a
 * field label and a separator, take their look from the popup style and register with it.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.FeatureType;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class ArcGISAttributesAdapter implements Adapter {

	protected Context mContext;
	protected Popup mPopup;
	/**
	 * Shadow copy of attribute values keyed by name, in name-list order; compared against the
	 * feature's values to detect edits.
	 */
	protected Map<String, Object> mAttributes;
	protected ArcGISValueFormat mValueFormat;
	/**
	 * Adapter positions index into this list.
	 */
	private ArrayList<String> attributeNames;
	/**
	 * Padding in dp, converted on each call to getPaddingInPixels.
	 */
	private int paddingDp = 48;
	/**
	 * Set from the type id field only when the popup info is an ArcGIS one; otherwise stays null.
	 */
	protected FeatureType mFeatureType;

	/**
	 * Backs the register, unregister and notify methods, since Adapter alone supplies no observer
	 * list.
	 */
	private final DataSetObservable observable = new DataSetObservable();

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}

	public void notifyDataSetInvalidated() {
		observable.notifyInvalidated();
	}

	/**
	 * reset runs here, so names and values exist before any subclass code reads them.
	 */
	ArcGISAttributesAdapter(Context context, Popup popup) {
		mContext = context;
		mPopup = popup;
		mValueFormat = new ArcGISValueFormat(popup);
		reset();
	}

	int getPaddingInPixels() {
		return PopupUtil.convertDpInPixels(mContext, paddingDp);
	};

	public abstract void refresh();

	public void reset() {
		/*
		 * initialize the attribute names if possible
		 */
		if (mPopup.popupInfo != null) {
			// The cast expects field infos as a LinkedHashMap; its key order becomes the row
			// order.
			Map<String, PopupFieldInfo> m = (LinkedHashMap<String, PopupFieldInfo>) mPopup.popupInfo.getFieldInfos();
			if (m != null && !m.isEmpty())
				attributeNames = new ArrayList<String>(m.keySet());
		}
		// Values are copied only when a feature with attributes exists; otherwise mAttributes
		// keeps its earlier contents, null on the first call.
		if (mPopup.feature != null && mPopup.feature.getAttributes() != null) {
			if (attributeNames == null)
				attributeNames = new ArrayList<String>(mPopup.feature
						.getAttributes().keySet());

			if (attributeNames != null) {
				mAttributes = new LinkedHashMap<String, Object>(
						attributeNames.size());
				for (String key : attributeNames) {
					// Each name gets the feature's value at reset time, so the shadow map starts
					// equal to the feature.
					mAttributes.put(key, mPopup.feature.getAttributeValue(key));
				}
			} else {
				mAttributes = new LinkedHashMap<String, Object>(0);
			}
		}

		if (mPopup.popupInfo != null
				&& mPopup.popupInfo instanceof ArcGISPopupInfo) {
			ArcGISPopupInfo agspu = (ArcGISPopupInfo) mPopup.popupInfo;
			String typeIdField = agspu.getTypeIdField();
			if (typeIdField != null && !typeIdField.isEmpty()) {
				// Reads the shadow map filled just above; String.valueOf turns a null value into
				// the text "null". Example: a type id field holding 2 looks up type "2".
				mFeatureType = agspu.getType(
						String
								.valueOf(getAttributeValue(typeIdField)));
			}
		}
	}

	/**
	 * Ids are positions, so they stay stable while the name list is unchanged.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public int getCount() {
		return (attributeNames == null ? 0 : attributeNames.size());
	}

	public String getAttributeName(int position) {
		// Positions at or past the end give null, which getItem then turns into a null value.
		return (position >= getCount() ? null : attributeNames.get(position));
	}

	/**
	 * Null both for an unknown name and before any values have been copied.
	 */
	public Object getAttributeValue(String attributeName) {
		return (mAttributes == null ? null : mAttributes.get(attributeName));
	}

	@Override
	public Object getItem(int position) {
		return getAttributeValue(getAttributeName(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class FieldLabelView extends TextView implements
			ArcGISPopupStyle.IPopupStylable {
		public FieldLabelView(Context context, String l, ArcGISPopupStyle style) {
			super(context);
			// 15 dp on top and 5 dp below; the right padding of 10 is in raw pixels.
			this.setPadding(0,PopupUtil.convertDpInPixels(context, 15), 10,PopupUtil.convertDpInPixels(context, 5));
			this.applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_LABEL);
			this.setText(l);
			// Registering lets the style reach this view later; getRegisteredStyle names
			// FIELD_LABEL as its only element.
			style.registerStylable(this);
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_LABEL);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT type) {
			// The font size from the style is applied in dp.
			this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style
					.getFieldLabelFontSize());
			this.setTypeface(style.getFieldLabelFontType(), style
					.getFieldLabelFontStyle());
			this.setTextColor(style.getFieldLabelColor());
		}
	}

	public static class SeparatorView extends View implements ArcGISPopupStyle.IPopupStylable {
		public SeparatorView(Context context, ArcGISPopupStyle style) {
			super(context);
			applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.SEPARATOR);
			style.registerStylable(this);
		}

		@Override
		public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.SEPARATOR);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT type) {
			// Hidden whenever the style turns separators off, whichever branch below runs.
			this.setVisibility((style.isShowFieldSeparator() ? View.VISIBLE
					: View.GONE));
			// if custom separator option is set
			if (style.getCustomFieldSeparator() != null) {
				// unregister from styler
				style.unregisterStylable(this);
				// get parent layout
				ViewGroup div = (ViewGroup) this.getParent();
				// Unregistering happens even when not yet attached. In that case, or when the custom
				// separator already has a parent, no swap is made and this view stays in place.
				if (div != null && style.getCustomFieldSeparator().getParent() == null) {
					// find index of current view
					int index = div.indexOfChild(this);
					// remove current view from parent
					div.removeView(this);
					// update parent with a custom separator
					div.addView(style.getCustomFieldSeparator(), index);
					// refresh
					div.postInvalidate();
				}
			} else {
				this.setBackgroundColor(style.getFieldSeparatorColor());
				// The style's separator width becomes the line's height, spanning the full parent
				// width.
				this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						style.getFieldSeparatorWidth()));
			}
		}
	}

	/**
	 * Returns only editable, visible fields whose non-null shadow value differs from the feature's
	 * current value; a field set to null is not reported. Example: feature NAME "A" with shadow
	 * NAME "B" gives {NAME=B}; shadow "A" gives an empty map. The result is a HashMap, so its
	 * order is not the row order.
	 */
	Map<String, Object> getEditedAttributes() {
		Map<String, Object> attributes = new HashMap<String, Object>();
		// get popup information
		PopupInfo pi = mPopup.popupInfo;

		// Before any values are copied there are no edits, so an empty map comes back.
		if (mAttributes == null)
			return attributes;

		// for each field in your shadow copy identify which fields are valid to
		// be added to edited attributes
		for (String name : mAttributes.keySet()) {
			// If the attribute is editable and visible; it qualifies as a field part of edited attributes.
			PopupFieldInfo fieldInfo = pi.getFieldInfo(name);
			if (fieldInfo.isEditable() && fieldInfo.isVisible()) {
				Object editValue = mAttributes.get(name);
				Object attrValue = mPopup.feature.getAttributeValue(name);
				if (editValue != null && !editValue.equals(attrValue)) {
					attributes.put(name, editValue);
				}
			}
		}
		return attributes;
	}

	/**
	 * Walks the feature's own attribute names rather than the adapter's list, and stops at the
	 * first editable, visible field whose non-null shadow value differs, under the same rule as
	 * getEditedAttributes.
	 */
	boolean hasUpdatedAttributes() {
		Map<String,Object> attributes = mPopup.feature.getAttributes();
		PopupInfo pi = mPopup.popupInfo;
		
		// Identify if any of the editable and visible attribute values have changed
		for(String fieldName: attributes.keySet()){
			PopupFieldInfo fieldInfo = pi.getFieldInfo(fieldName);
			if(fieldInfo.isEditable() && fieldInfo.isVisible()){ 
				// get the current edit value
				Object editValue = mAttributes.get(fieldName);
				Object attrValue = attributes.get(fieldName);
				// if it is editable, visible and not same as the feature attribute value, then we have updates
				// return true; don't look further
				if (editValue != null && !editValue.equals(attrValue)) {
					return true;
				}
			}
		}
		return false;
	}

}
