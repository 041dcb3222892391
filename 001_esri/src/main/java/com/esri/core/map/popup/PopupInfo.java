package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.value.Layer;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PopupInfo defines how a feature's attributes appear in a popup. It holds the
 * title, description, field infos, media infos and scale range of the popup,
 * and allows you to control the order, visibility, and format of fields.
 */
public class PopupInfo {
	String title;
	String description;
	/**
	 * The LinkedHashMap keeps field infos in JSON order for getFieldInfos. Keys are field names,
	 * so a duplicate name replaces the earlier value but keeps its original position.
	 */
	HashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
	boolean showAttachments;
	PopupMediaInfo[] mediaInfos;

	// Fields of the layer, keyed by field name.
	Map<String, Field> fields = new HashMap<String, Field>();
	LinkedHashMap<String, FeatureType> types = new LinkedHashMap<String, FeatureType>();
	String typeIdField;

	Layer layer;
	/**
	 * fromJson never reads the scale values, so after parsing minScale and maxScale stay 0.
	 */
	double minScale;
	UserCredentials credential;
	double maxScale;
	boolean isWebMapFeatureCollection = false;

	/**
	 * Get the minimum scale value for which the PopupInfo can be shown.
	 * 
	 * @return minScale - minimum scale.
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * Set the minimum scale value for which PopupInfo can be shown.
	 * 
	 * @param minScale
	 *            minimum scale.
	 */
	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	/**
	 * Get the maximum scale value for which PopupInfo can be shown.
	 * 
	 * @return maxScale - maximum scale.
	 */
	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * Set the maximum scale value for which PopupInfo can be shown.
	 * 
	 * @param maxScale
	 *            maximum scale.
	 */
	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Get the title of the PopupInfo
	 * 
	 * @return the title of PopupInfo
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the title of the PopupInfo.
	 * 
	 * @param title
	 *            the title of PopupInfo.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get the description of the PopupInfo.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the PopupInfo.
	 * 
	 * @param description
	 *            the description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the fieldInfos of PopupInfo.
	 * 
	 * @return an array of PopupFieldInfo. If no PopupFieldInfo found, return an
	 *         empty array.
	 */
	public PopupFieldInfo[] getFieldInfos() {
		// Builds a new array on each call, so changing the array leaves the map untouched. An
		// empty map gives an empty array.
		return fieldInfos.values().toArray(new PopupFieldInfo[0]);
	}

	/**
	 * Get the PopupFieldInfo for a field.
	 * 
	 * @param field
	 *            String
	 * @return PopupFieldInfo if no PopupFieldInfo found, return null
	 */
	public PopupFieldInfo getFieldInfo(String field) {
		return fieldInfos.get(field);
	}

	/**
	 * Set the PopupFieldInfo of PopupInfo.
	 * 
	 * @param fieldInfos
	 *            PopupFieldInfo array.
	 */
	public void setFieldInfos(PopupFieldInfo[] fieldInfos) {
		// This replaces the map with a new LinkedHashMap, so after this call the array order is
		// kept. When two entries share a fieldName, the later one wins.
		this.fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();

		for (PopupFieldInfo fInfo : fieldInfos) {
			this.fieldInfos.put(fInfo.fieldName, fInfo);
		}
	}

	/**
	 * Get the boolean value of whether the attachments of feature will be shows
	 * or not.
	 * 
	 * @return true if attachments will be shown; otherwise false.
	 */
	public boolean isShowAttachments() {
		return showAttachments;
	}

	/**
	 * Set the boolean value of whether the attachments of feature will be shows
	 * or not.
	 * 
	 * @param showAttachments
	 *            boolean.
	 */
	public void setShowAttachments(boolean showAttachments) {
		this.showAttachments = showAttachments;
	}

	/**
	 * Get the media content assigned to PopupInfo.
	 * 
	 * @return mediaInfo.
	 */
	public PopupMediaInfo[] getMediaInfos() {
		return mediaInfos;
	}

	/**
	 * Set the media content assigned to PopupInfo.
	 * 
	 * @param mediaInfos
	 *            mediaInfo array.
	 */
	public void setMediaInfos(PopupMediaInfo[] mediaInfos) {
		this.mediaInfos = mediaInfos;
	}

	/**
	 * Returns the live map, so changes made by callers go straight into this PopupInfo.
	 */
	Map<String, Field> getFields()
	{
		return this.fields;
	}

	void setFields(Map<String, Field> fields)
	{
		this.fields = fields;
	}

	/**
	 * Merges into the existing map rather than replacing it, and fields with the same name are
	 * overwritten. A null array changes nothing.
	 */
	void setFields(Field[] fields)
	{
		if (null != fields) {
			for (Field field : fields) {
				this.fields.put(field.getName(), field);
			}
		}
	}

	Map<String, FeatureType> getTypes()
	{
		return this.types;
	}

	void setTypes(LinkedHashMap<String, FeatureType> types)
	{
		this.types = types;
	}

	/**
	 * Merges subtypes by name into the insertion-ordered map. A null array changes nothing.
	 */
	void setTypes(FeatureType[] types)
	{
		if (null != types) {
			for (FeatureType type : types) {
				this.types.put(type.getName(), type);
			}
		}
	}

	String getTypeIdField()
	{
		return typeIdField;
	}

	void setTypeIdField(String typeIdField)
	{
		this.typeIdField = typeIdField;
	}

	Layer getLayer()
	{
		return this.layer;
	}

	/**
	 * Setting a layer copies its fields, subtypes and typeIdField at once. A second layer merges
	 * into the earlier values, and a null layer leaves them unchanged.
	 */
	void setLayer(Layer layer)
	{
		this.layer = layer;
		this.fillPopupInfo();
	}

	private void fillPopupInfo()
	{
		if (layer != null) {
			this.setFields(layer.getFields());
			this.setTypes(layer.getSubTypes());
			this.setTypeIdField(layer.getTypeIdField());
		}
	}

	/**
	 * The parser must sit on an object start. A fieldInfos value of JSON null is skipped, while
	 * any other value is read as an array of objects.
	 */
	public static PopupInfo fromJson(JsonParser jp) throws Exception {
		
		if (!JsonUtil.isObjectStart(jp)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		
		PopupInfo popupInfo = new PopupInfo();
		
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
	    String name = jp.getCurrentName();
	    JsonToken t = jp.nextToken();
	
	    if ("title".equals(name)) {
	    	popupInfo.title = jp.getText();
	    }
	    else if ("description".equals(name)) {
	    	popupInfo.description = jp.getText();
	    }
	    else if ("fieldInfos".equals(name)&& !t.equals(JsonToken.VALUE_NULL)) {
	    	// Each step puts the parser on an element's START_OBJECT for PopupFieldInfo.fromJson,
	    	// and the loop stops at END_ARRAY.
	    	while (jp.nextToken() != JsonToken.END_ARRAY) {
	    		PopupFieldInfo fieldInfo  = PopupFieldInfo.fromJson(jp);
	    		popupInfo.fieldInfos.put(fieldInfo.fieldName, fieldInfo);
	    	}
	    }
	    else if ("showAttachments".equals(name)) {
	    	popupInfo.showAttachments = jp.getBooleanValue();
	    }
	    else if ("mediaInfos".equals(name) && !t.equals(JsonToken.VALUE_NULL)) {
	    	// Media infos are kept in array order. Parsing replaces any earlier mediaInfos array
	    	// rather than merging into it.
	    	ArrayList<PopupMediaInfo> mediaInfos = new ArrayList<PopupMediaInfo>();
	    	while (jp.nextToken() != JsonToken.END_ARRAY) {
	    		mediaInfos.add(PopupMediaInfo.fromJson(jp));
	    	}
	    	popupInfo.mediaInfos = mediaInfos.toArray(new PopupMediaInfo[0]);
	    } else {
	    	jp.skipChildren();
	    }
	    }
	      
	    return popupInfo;
      
    }
	
	boolean isWebMapFeatureCollection() {
		return isWebMapFeatureCollection;
	}

	void setWebMapFeatureCollection(boolean isWebMapFeatureCollection) {
		this.isWebMapFeatureCollection = isWebMapFeatureCollection;
	}

	/**
	 * Check if a PopupInfo is initialized.
	 * 
	 * @return true if a layer has been set on this PopupInfo; otherwise false.
	 */
	public boolean isInitialized()
	{
		// Only setLayer sets the layer, so a PopupInfo built by fromJson alone reports false here.
		if (null != this.layer) {
			return true;
		}

		return false;
	}

}
