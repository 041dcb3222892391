package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.popup.PopupFieldInfo;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns attribute values into display text, using coded value domains, feature type names, field
 * formats and date formatting.
 */
public class ArcGISValueFormat {

	 /*
	  * convert pattern in the following format {fieldname} to 
	  *    attributes value.
	  */
	private Popup popup;
    /**
     * Locale is taken once, when the class loads.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
    static final DateFormat dateFormat = DateFormat.getDateInstance();
	
    public ArcGISValueFormat(Popup popup){
		this.popup = popup;
	}
    
    /**
     * Formats field values on this view. 
     * 
     * @param value the object to format
     * @param fieldInfo the fieldInfo for formatting
     * @return the formatted object or a String representation if that object.
     */
	public String formatValue(Object value, PopupFieldInfo fieldInfo) {
		return formatValue(this.popup.mFeatureType, value, fieldInfo);
	}
	
	/**
     * Formats field values on this view. 
     * 
     * @param featureType the featureType associated with the value
     * @param value the object to format
     * @param fieldInfo the fieldInfo for formatting
     * @return the formatted object or a String representation if that object.
     */
	public String formatValue(FeatureType featureType, Object value, PopupFieldInfo fieldInfo) {
		String result = "";
		if (value == null)
			return result;
		
		// Without field info, the value is treated as a template with {field} placeholders.
		if (fieldInfo == null)
    		result = replaceFieldPlaceholders(featureType, String.valueOf(value));
    	else 
			result = getCodedValueAndFormat(featureType, value, fieldInfo);
		return result;
	}
	
	
	

	/**
	 * Returns the display value of a field value, using the coded value domain,
	 * the feature type names, the field's format or date formatting.
	 * @param featureType the feature type associated with the value
	 * @param value the value of the field
	 * @param fieldInfo the fieldInfo of the field
	 * @return the display value
	 */
	protected String getCodedValueAndFormat(FeatureType featureType, Object value,
			PopupFieldInfo fieldInfo) {
		if (value == null)
			return "";
		ArcGISPopupInfo arcGISPopupInfo;
		if (!(popup.popupInfo instanceof ArcGISPopupInfo)) {
			// Popup info of another kind is wrapped so fields and types can be looked up in the
			// same way.
			arcGISPopupInfo = new ArcGISPopupInfo(popup.popupInfo);
		} else {
			arcGISPopupInfo = (ArcGISPopupInfo) popup.popupInfo;
		}
		
		String result = value.toString();
		Field field = arcGISPopupInfo.getField(fieldInfo.getFieldName());
		// first, check the coded value domain
		Domain domain = getDomain(featureType, fieldInfo, field);

		if (domain != null && domain instanceof CodedValueDomain) {
			// Codes are looked up by their string form. An unknown code shows the raw value.
			result = ((CodedValueDomain) domain).getCodedValues().get(String.valueOf(value));
			if (result == null)
				result = String.valueOf(value);
		} else if (fieldInfo.getFieldName().equals(arcGISPopupInfo.getTypeIdField())) {
			FeatureType[] ftypes = arcGISPopupInfo.getTypes();
			if (ftypes != null) {
				for (FeatureType fType : ftypes) {
					// get the template default value.
					//
					if(fType.getTemplates() == null){
						// A type without templates is matched by id. A template is matched by its
						// prototype value for this field, or by the type id when the prototype has
						// none. The match uses equals, so the value type must match too.
						if(fType.getId().equals(String.valueOf(value)))
							return fType.getName();
					} else {
						for (FeatureTemplate template : fType.getTemplates()) {
							// compare the value with the feature type's template prototype value
							if (template.getPrototype() != null) {
								Object fTypeID = template.getPrototype().get(fieldInfo.getFieldName());
								if (fTypeID == null)
									fTypeID = fType.getId();
								if (fTypeID.equals(value)) {
									result = template.getName();
									break;
								}
							}
						} // end for
					}
				} // end for
			} // end if
		} else {
			boolean formatted = false;
			try{
				if(fieldInfo.getFormat() != null)
				{
					result =  fieldInfo.getFormat().formattedValue(value);
					formatted = true;
				}
			} catch(ParseException e){
				e.printStackTrace();
			}
			if(!formatted){
				// 50 is the date field type
				if (field != null && field.getFieldType() == Field.esriFieldTypeDate)
		        {
		            if(value instanceof Number)
		                result = formatValue(new java.util.Date( ((Number) value).longValue()));
		            else
		            	try {
		            		result = formatValue(DateFormat.getDateInstance().format(value));
		            	} catch (IllegalArgumentException e){
		            		result = value.toString();
		            	}
		        } 
			}
		}
		
		return result;
	}

	/**
	 * Returns the domain of a field, looked up in the feature type, then in the
	 * field, and for the type id field built from the feature types.
	 * @param featureType
	 * @param fieldInfo
	 * @param field
	 * @return the domain or null
	 */
	Domain getDomain(FeatureType featureType, PopupFieldInfo fieldInfo, Field field) {
		Domain result = null; 
		ArcGISPopupInfo arcGISPopupInfo;
		if (!(popup.popupInfo instanceof ArcGISPopupInfo))
			arcGISPopupInfo = new ArcGISPopupInfo(popup.popupInfo);
		else 
			arcGISPopupInfo = (ArcGISPopupInfo) popup.popupInfo;
		
		String typeIDField = arcGISPopupInfo.getTypeIdField();
		if (featureType != null){
			//get It from Feature Type.
			if (featureType.getDomains() != null)
				result = featureType.getDomains().get(fieldInfo.getFieldName());
			
			if (result instanceof InheritedDomain)
				result = null;
		}
		
		if (result == null && field != null)
			result = field.getDomain();
		
		if (result == null && typeIDField != null && typeIDField.equals(fieldInfo.getFieldName())){
			// create a fake coded domain.
			LinkedHashMap codedValues = new LinkedHashMap();
			
			FeatureType[] ftypes = arcGISPopupInfo.getTypes();
			if (ftypes != null) {
				for (FeatureType fType : ftypes) {
					if (fType != null && fType.getName() != null)
						codedValues.put(fType.getId(), fType.getName());
				}
			}
			if (codedValues.size() > 0)
				result = new CodedValueDomain(fieldInfo.getFieldName(), codedValues);
		}
		return result;
	}
	
	 /* (non-Javadoc)
     * Replaces {field name} in the text string with the field value.
     */
    String replaceFieldPlaceholders(FeatureType featureType, String text) 
    {
        String textToParse = text;
        if(textToParse != null)
        {
        	Pattern p =  Pattern.compile("\\{[^\\}]*\\}");
    		Matcher m = p.matcher(textToParse);
    		boolean result = false;
            // With no attributes, the text is returned unchanged.
            if(popup.feature != null && !popup.feature.getAttributes().isEmpty())
            {
            	while (m.find()) {
            		result = true;
            		int beginIndex = 1;
                    int endIndex = m.group().indexOf("}");
                    // The field name is the text between the braces, e.g. "{NAME}" gives "NAME".
                    String fieldName = m.group().substring(beginIndex, endIndex);
                    Object value = popup.feature.getAttributeValue(fieldName);
                    
                    if (value != null){
                    	// format the value if required
                    	ArcGISPopupInfo arcGISPopupInfo;
            			if (popup.popupInfo instanceof ArcGISPopupInfo){
            				arcGISPopupInfo= ((ArcGISPopupInfo) popup.popupInfo);
            				for (PopupFieldInfo fieldInfo : arcGISPopupInfo.getFieldInfos().values()){
            					// Field infos are matched ignoring case. Attribute lookup above
            					// uses the name as written.
            					if (fieldInfo.getFieldName().equalsIgnoreCase(fieldName)){
            						value = getCodedValueAndFormat(featureType, value, fieldInfo);
            						break;
            					}
            				}
            			} 
            		}
                    p =  Pattern.compile(String.format("\\{%1$s\\}", Pattern.quote(fieldName)) );
            		
            		textToParse = p.matcher(textToParse).replaceAll(
            				value == null ? "" : Matcher.quoteReplacement(value.toString()));
            		
                    
            	} // end while
                if (!result)
                	textToParse = text;
            } // end if
            return textToParse;
        }else
        {
            return null;
        }
    }
    
    /**
     * Returns a formatted string for the given value of any type. 
     * @param value the object to format
     * @return the formatted object or a String representation if that object.
     */
    public String formatValue(Object value) {
    	if(value == null) return null;
    	if(value instanceof Double) return numberFormat.format(((Double)value).doubleValue());
    	if(value instanceof Long) return numberFormat.format(((Long)value).longValue());
    	// Integer is widened to long and Float to double before number formatting, which uses the
    	// default locale's grouping and decimals.
    	if(value instanceof Integer) return numberFormat.format(new Long(((Integer)value).intValue()).longValue());
    	if(value instanceof Float) return numberFormat.format(new Double(((Float)value).floatValue()).doubleValue());
    	if(value instanceof Date) return dateFormat.format(value);
    	return value.toString();
    }
    	
}
