/*
 * Supplies a list of a feature's attributes as adapter rows, one row per attribute name. Names
 * come from the popup's field infos or, failing that, from the feature's own attributes. reset
 * copies the feature's values into a working map, which subclasses read and edit. Per-row lookups
 * combine the name, its popup field info, the layer field and domain, and the value; these decide
 * which of four layout kinds builds the row. The getEditedAttributes and hasEditedAttributes
 * methods compare the working map against the feature to find changed, editable, visible fields.
 */
package com.esri.android.map.popup;

import android.app.Activity;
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
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.RangeDomain;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An Adapter which allows viewing and/or editing of attributes of a feature.
 */
public abstract class ArcGISAttributesAdapter implements Adapter {

  // resources
  protected Context mContext;
  /**
   * Working copy of attribute values keyed by name, filled in attributeNames order. Edit
   * comparisons read it against the feature's current values.
   */
  protected Map<String,Object> mAttributes;
  /**
   * Row order: the position passed to the adapter methods indexes this list, and a null list gives
   * a count of zero.
   */
  private ArrayList<String> attributeNames;
  
  /**
   * Set in reset from the type id field's value and passed to the value format when looking up a
   * field's domain.
   */
  protected FeatureType mFeatureType;

  private int defaultWidthDp = 48;
  /**
   * Backs the observer registration and notify methods below.
   */
  private final DataSetObservable dataSetObservable = new DataSetObservable();

  protected Popup mPopup;
  protected ArcGISValueFormat mValueFormat;

  // data
  protected enum FIELD_TYPE {
    CODED_VALUE_DOMAIN, RANGE_DOMAIN, DATE, TEXT
  }

  // layout resource ids
  protected static final int DEFAULT_CODED_VALUE_LAYOUT = -2;
  protected static final int DEFAULT_RANGE_VALUE_LAYOUT = -3;
  protected static final int DEFAULT_DATE_LAYOUT = -4;
  protected static final int DEFAULT_EDIT_TEXT_LAYOUT = -5;

  /**
   * Child view ids given to every default layout resource for the label and value views.
   */
  protected static final int FIELD_LABEL_ID = 1;
  protected static final int FIELD_VALUE_ID = 2;

  protected LayoutResource mCodedValueResource;
  protected LayoutResource mRangeValueResource;
  protected LayoutResource mDateResource;
  /**
   * Only stored here; the layout lookups below never read it.
   */
  protected int mDatePickerResourceId;
  protected LayoutResource mEditTextResource;
  
  protected class LayoutResource {
    public int mId;
    public int mLabelViewId;
    public int mValueViewId;
    
    public LayoutResource(int id, int labelViewId, int valueViewId) {
      this.mId = id;
      this.mLabelViewId = labelViewId;
      this.mValueViewId = valueViewId;
    }

    public ViewGroup createLayout() {
      ViewGroup fieldLayout = null;
      
      // Inflating requires mContext to be an Activity, because of the cast. The view is inflated
      // with no parent.
      if (this.mId > 0) {
        fieldLayout = (ViewGroup) ((Activity) mContext).getLayoutInflater().inflate(this.mId, null);
      } else {
        // A zero id, DEFAULT_EDIT_TEXT_LAYOUT, or any other unmatched non-positive id falls
        // through to the TEXT default.
        switch (this.mId) {
          case DEFAULT_DATE_LAYOUT:
            fieldLayout = createDefaultLayout(FIELD_TYPE.DATE);
            break;
          case DEFAULT_RANGE_VALUE_LAYOUT:
            fieldLayout = createDefaultLayout(FIELD_TYPE.RANGE_DOMAIN);
            break;
          case DEFAULT_CODED_VALUE_LAYOUT:
            fieldLayout = createDefaultLayout(FIELD_TYPE.CODED_VALUE_DOMAIN);
            break;
          default:
            fieldLayout = createDefaultLayout(FIELD_TYPE.TEXT);
            break;
        }
      }

      return fieldLayout;

    }
  }

  /**
   * Creates the default resource for a type only when none is set. A setter therefore replaces the
   * layout for all later lookups, whether it runs before or after the first one.
   */
  protected LayoutResource getLayoutResource(FIELD_TYPE fieldType) {
    LayoutResource result = null;
    
    switch (fieldType) {
    case CODED_VALUE_DOMAIN:
      if(this.mCodedValueResource == null)
        this.mCodedValueResource = new LayoutResource(DEFAULT_CODED_VALUE_LAYOUT, FIELD_LABEL_ID, FIELD_VALUE_ID);
      result = this.mCodedValueResource;
      break;
    case DATE:
      if(this.mDateResource == null)
        this.mDateResource = new LayoutResource(DEFAULT_DATE_LAYOUT, FIELD_LABEL_ID, FIELD_VALUE_ID);
      result = this.mDateResource;
      break;
    case RANGE_DOMAIN:
      if(this.mRangeValueResource == null)
        this.mRangeValueResource = new LayoutResource(DEFAULT_RANGE_VALUE_LAYOUT, FIELD_LABEL_ID, FIELD_VALUE_ID);
      result = this.mRangeValueResource;
      break;
    default:
      if(this.mEditTextResource == null)
        this.mEditTextResource = new LayoutResource(DEFAULT_EDIT_TEXT_LAYOUT, FIELD_LABEL_ID, FIELD_VALUE_ID);
      result = this.mEditTextResource;
    }

    return result;
  }

  protected abstract ViewGroup createDefaultLayout(FIELD_TYPE fieldType);

  /**
   * Ids are checked only when the layout is built. For example, passing 0 here makes coded-value
   * rows use the TEXT default layout.
   */
  public void setCodedValueLayoutResourceId(int resourceId, int labelId, int valueId) {
    this.mCodedValueResource = new LayoutResource(resourceId,labelId,valueId);
  }

  public void setRangeValueLayoutResourceId(int resourceId, int labelId, int valueId) {
    this.mRangeValueResource = new LayoutResource(resourceId,labelId,valueId);
  }

  public void setDateLayoutResourceId(int resourceId, int labelId, int valueId) {
    this.mDateResource = new LayoutResource(resourceId,labelId,valueId);
  }

  public void setDatePickerLayoutResourceId(int resourceId) {
    this.mDatePickerResourceId = resourceId;
  }

  public void setEditTextLayoutResourceId(int resourceId, int labelId, int valueId) {
    this.mEditTextResource = new LayoutResource(resourceId,labelId,valueId);
  }


  protected class AttributeInfo {
    Domain domain;
    PopupFieldInfo fieldInfo;
    Object value;
    Field field;
  }

  /**
   * Precedence is: a coded-value domain on any field type; then a range domain, only on field
   * types 10 or 20; then field type 50 as DATE; otherwise TEXT. Example: a range domain on a type
   * 50 field gives DATE, and on any other type it gives TEXT.
   */
  protected FIELD_TYPE determineFieldType(AttributeInfo attributeInfo) {
    
    if (attributeInfo.field == null) {
      // no field
      return FIELD_TYPE.TEXT;
    }
    FIELD_TYPE fieldType = null;
    
    // determine type of field
    int type = attributeInfo.field.getFieldType();
    if ((attributeInfo.domain != null) && (attributeInfo.domain instanceof CodedValueDomain)) {
      fieldType = FIELD_TYPE.CODED_VALUE_DOMAIN;
    } else if ((attributeInfo.domain != null) && (attributeInfo.domain instanceof RangeDomain) && 
        ((type == 10) || (type == 20))) {
      fieldType = FIELD_TYPE.RANGE_DOMAIN;
    } else if (type == 50) {
      fieldType = FIELD_TYPE.DATE;
    } else {
      fieldType = FIELD_TYPE.TEXT;
    }
    
    return fieldType;
  }

  /**
   * Only an ArcGIS popup info supplies the layer field and domain. The domain stays null when the
   * name has no popup field info.
   */
  protected AttributeInfo getAttributeInfo(int position) {
    PopupInfo popupInfo = this.mPopup.popupInfo;
    AttributeInfo info = new AttributeInfo();

    String name = getAttributeName(position);
    
    if (popupInfo != null) {
      // get popup field info
      info.fieldInfo = popupInfo.getFieldInfo(name);
      
      // get layer field and domain
      if (popupInfo instanceof ArcGISPopupInfo) {  
        info.field = ((ArcGISPopupInfo)popupInfo).getField(name);
        info.domain = (info.fieldInfo == null ? null : this.mValueFormat.getDomain(mFeatureType, info.fieldInfo, info.field));
      } 
    }
    
    // get attribute value
    info.value = getAttributeValue(name);
    return info;
  }

  public void registerDataSetObserver(DataSetObserver observer) {
    dataSetObservable.registerObserver(observer);
  }

  public void unregisterDataSetObserver(DataSetObserver observer) {
    dataSetObservable.unregisterObserver(observer);
  }

  public void notifyDataSetChanged() {
    dataSetObservable.notifyChanged();
  }

  public void notifyDataSetInvalidated() {
    dataSetObservable.notifyInvalidated();
  }

  // construct and link to source
  /*package*/ ArcGISAttributesAdapter(Context context, Popup popup) {
    mContext = context;
    mPopup = popup;
    mValueFormat = new ArcGISValueFormat(popup);
    // reset runs last because it reads mPopup and the fields set just above.
    reset();
  }

  // default width converted from dp to pixels
  int getDefaultWidthPixels() {
    return PopupUtil.convertDpInPixels(mContext, defaultWidthDp);
  }

  public abstract void refresh();

  /**
   * Field info names win over the feature's attribute names and keep the field info map's order.
   * The field infos are cast to LinkedHashMap, so that is the type expected here. Names are only
   * replaced, never cleared here, so a later reset with no field infos keeps the earlier list. If
   * the feature or its attributes are null, mAttributes is not touched.
   */
  public void reset() {    
    // Options for attribute list
    // 1) fieldInfo
    // 2) feature only

    if (mPopup.popupInfo != null) {
      // if fieldInfo exists, use it
      LinkedHashMap fieldInfos = (LinkedHashMap) mPopup.popupInfo.getFieldInfos();
      if ((fieldInfos != null) && (!fieldInfos.isEmpty())) {
        attributeNames = new ArrayList<String>(fieldInfos.keySet());
      }
    } 
    if (mPopup.feature != null && mPopup.feature.getAttributes()!=null) {
      if (attributeNames == null) {
        attributeNames = new ArrayList<String>(mPopup.feature.getAttributes().keySet());
      }
      if(attributeNames != null){
        // collect the feature's values for the listed attributes
        mAttributes = new LinkedHashMap<String,Object>(attributeNames.size());
        for (String attrName : attributeNames) {
          mAttributes.put(attrName, mPopup.feature.getAttributeValue(attrName));
        }
      }else{
          mAttributes = new LinkedHashMap<String,Object>(0);
      }
    }

    // This runs after mAttributes is filled because getAttributeValue reads that map. A null type
    // id value becomes the string "null" through String.valueOf.
    if (mPopup.popupInfo != null && mPopup.popupInfo instanceof ArcGISPopupInfo){
      ArcGISPopupInfo aInfo = (ArcGISPopupInfo)mPopup.popupInfo;

      // get feature type
      String typeIdField = aInfo.getTypeIdField();
      if ((typeIdField != null) && (!typeIdField.isEmpty())) {
        mFeatureType = aInfo.getType(String.valueOf(getAttributeValue(typeIdField)));
      }
    }
  }

  /**
   * True if the implementation is considered to be empty, false otherwise.
   */
  public boolean isEmpty() {
    return getCount() == 0;
  }

  /**
   * Number of views used in the implementation.
   */
  public int getViewTypeCount() {
    return 1;
  }

  /**
   * Type of view used in row.
   */
  public int getItemViewType(int position) {
    return 0;
  }

  public boolean hasStableIds() {
    // Stable because each id is simply the row's position.
    return true;
  }

  public boolean areAllItemsEnabled() {
    return true;
  }

  public boolean isEnabled(int position) {
    return true;
  }

  public int getCount() {
    return attributeNames == null ? 0 : attributeNames.size();
  }

  public String getAttributeName(int position) {
    // A position at or past the end gives a null name. A negative position reaches ArrayList.get,
    // which throws.
    return position >= getCount() ? null : attributeNames.get(position);
  }

  public Object getAttributeValue(String name) {
    return (mAttributes == null) ? null : mAttributes.get(name);
  }

  public Object getItem(int position) {
    return getAttributeValue(getAttributeName(position));
  }

  public long getItemId(int position) {
    return position;
  }

  /**
   * Pads the label by 15 dp on top, 10 dp on the right and 5 dp at the bottom. It registers with
   * the style so that later style changes are applied to it again.
   */
  static public class FieldLabelView extends TextView implements ArcGISPopupStyle.IPopupStylable {
    public FieldLabelView(Context context, String text, ArcGISPopupStyle style) {
      super(context);
      
      this.setPadding(0, PopupUtil.convertDpInPixels(context, 15), 
          PopupUtil.convertDpInPixels(context, 10),
          PopupUtil.convertDpInPixels(context, 5));
      
      applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_LABEL);
      setText(text);
     
      style.registerStylable(this);
    }

    @Override
    public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
      return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_LABEL);
    }
    
    @Override
    public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
      this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getFieldLabelFontSize());
      this.setTypeface(style.getFieldLabelFontType(), style.getFieldLabelFontStyle());
      this.setTextColor(style.getFieldLabelColor());
    }
  }

  /**
   * Draws a separator line from the style. It is hidden when the style turns field separators off.
   */
  static public class SeparatorView extends View implements ArcGISPopupStyle.IPopupStylable {
    public SeparatorView(Context context, ArcGISPopupStyle style) {
      super(context);
      
      this.applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.SEPARATOR);
      
      style.registerStylable(this);
    }

    @Override
    public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
      return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.SEPARATOR);
    }

    @Override
    public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
      setVisibility(style.isShowFieldSeparator() ? VISIBLE : GONE);

      // Here the separator unregisters itself and, if it has a parent, swaps in the custom view at
      // its own index. When this is called from the constructor there is no parent yet, so only
      // the unregister happens, and the registration that follows in the constructor adds it back.
      if (style.getCustomFieldSeparator() != null) {
        
        // Display the custom split line instead
        style.unregisterStylable(this);
        ViewGroup vg = (ViewGroup)this.getParent();
        if (vg != null) {
          int index = vg.indexOfChild(this);
          vg.removeView(this);
          vg.addView(style.getCustomFieldSeparator(), index);
          vg.postInvalidate();
        }
      } else {
     
        this.setBackgroundColor(style.getFieldSeparatorColor());
        // The style's separator width is used as the line's height, across the full parent width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.MATCH_PARENT, style.getFieldSeparatorWidth());
        this.setLayoutParams(lp);
      }
    }
    
  }

  /**
   * Expects popupInfo to be set; without mAttributes the map is empty. Only fields with field info that are both
   * editable and visible are reported. A value changed to null is never reported.
   */
  Map<String, Object> getEditedAttributes() {
    Map<String, Object> map = new HashMap<String, Object>();

    PopupInfo popupInfo = mPopup.popupInfo;

    if (mAttributes == null)
      return map;

    for (String name : mAttributes.keySet()) {
      PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(name);

      if (fieldInfo == null || !fieldInfo.isEditable()
          || !fieldInfo.isVisible()) {
        continue;
      }

      Object newAttributeVal = mAttributes.get(name);
      Object oldAttributeValue = mPopup.feature.getAttributeValue(name);

      // Example: if the feature holds NAME = "A" and the working map holds "B", the result is
      // {NAME: "B"}. An equal value, or a field that is hidden or not editable, is skipped.
      if (newAttributeVal != null && !newAttributeVal.equals(oldAttributeValue)) {
        map.put(name, newAttributeVal);
      }      
    }

    return map;
  }

  /**
   * Iterates the feature's attribute names, not mAttributes, so a listed name absent from the
   * feature is never checked. It needs the feature's attributes, popupInfo and mAttributes to be
   * non-null, and it returns true at the first changed value.
   */
  boolean hasEditedAttributes() {  
    Map<String, Object> attributes = mPopup.feature.getAttributes();
    // test to see if any attributes have been edited
    PopupInfo popupInfo = mPopup.popupInfo;

    for (String name : attributes.keySet()) {
      PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(name);

      if (fieldInfo == null || !fieldInfo.isEditable() || !fieldInfo.isVisible()) {
        continue;
      }
      
      Object newAttributeVal = mAttributes.get(name);
      Object oldAttributeValue = attributes.get(name);

      if (newAttributeVal != null && !newAttributeVal.equals(oldAttributeValue)) {
        return true;
      }      
    }
    return false;
  }

}
