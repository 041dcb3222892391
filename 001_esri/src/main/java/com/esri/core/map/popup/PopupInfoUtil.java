/*
 * Static helpers that let callers outside this package read and set a PopupInfo's package-private
 * layer, fields, feature types, type id field, feature-collection flag and credentials. Every
 * method accepts a null PopupInfo: getters then return null or false, and setters do nothing.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.value.Layer;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

import java.util.Map;

public class PopupInfoUtil {
		
	public final static Layer getLayer(PopupInfo popupInfo){
		return popupInfo == null ? null : popupInfo.getLayer();
	}
	
	public final static void setLayer(PopupInfo popupInfo, Layer layer){
		if (popupInfo != null){
			// Besides storing the layer, this copies its fields, subtypes and type id field into
			// the PopupInfo. Entries are added to the existing maps, not replaced, and a null
			// layer copies nothing.
			popupInfo.setLayer(layer);
		}
	}
	
	public final static boolean isWebMapFeatureCollection(PopupInfo popupInfo){
		if (popupInfo != null){
			return popupInfo.isWebMapFeatureCollection();
		}
		return false;
	}
	
	public final static void setWebMapFeatureCollection(PopupInfo popupInfo, boolean collection){
		if (popupInfo != null){
			popupInfo.setWebMapFeatureCollection(collection);
		}
	}
	
	public final static Map<String, Field> getFields(PopupInfo popupInfo){
		return popupInfo == null ? null : popupInfo.getFields();
	}
	
	public final static String getTypeIdField(PopupInfo popupInfo){
		return popupInfo == null ? null : popupInfo.getTypeIdField();
	}
	
	public final static Map<String, FeatureType> getTypes(PopupInfo popupInfo){
		return popupInfo == null ? null : popupInfo.getTypes();
	}
	
	/*
	 * Set UserCredentials to PopupInfo
	 */
	public final static void setCredential(PopupInfo popupInfo, UserCredentials credential)
	{
		if (popupInfo != null) {
			// PopupInfo has no setter for credential, so the field is written directly.
			popupInfo.credential = credential;
		}
	}
	
	/*
	 * Get UserCredentials from PopupInfo
	 */
	public final static UserCredentials getCredential(PopupInfo popupInfo)
	{
		return (popupInfo == null) ? null : popupInfo.credential;
	}

}
