package com.esri.map.popup;

import com.esri.core.map.Feature;
import com.esri.core.map.popup.PopupFormatValue;
import com.esri.core.map.popup.PopupFieldInfo;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Replaces {field} placeholders in a template with the formatted attribute
 * values of a feature.
 */
class TemplateFormatter
{
    private HashMap<String, PopupFieldInfo> fieldInfos = new HashMap<String, PopupFieldInfo>();
    
    /**
     * Copies the entries, so later changes to the caller's map have no effect here.
     */
    public TemplateFormatter(Map<String, PopupFieldInfo> fieldInfoMap)
    {
    	fieldInfos.putAll(fieldInfoMap);
    }//end TemplateFormatter(Map<String, PopupFieldInfo>)
    
    public String applyTemplate(Feature feature, String template)
    {
        String text = template;
        
        if (template != null)
        {
            // Matches a brace pair with no closing brace inside, e.g. "{NAME}".
            Pattern pattern = Pattern.compile("\\{[^\\}]*\\}");
            Matcher matcher = pattern.matcher(text);
            
            //If there's no feature or no attributes exit.
            if (feature != null && !feature.getAttributes().isEmpty())
            {
            	while (matcher.find())
            	{
            		//Read the next {Field} found in the matching text
                    String fieldName = matcher.group().substring(1, matcher.group().indexOf("}"));

                    Object attr = feature.getAttributeValue(fieldName);
                    
                    //Removes any fields that have no data value.
                    text = Pattern.compile(String.format("\\{%1$s\\}", Pattern.quote(fieldName))).matcher(text)
                            .replaceAll(attr == null ? "" : Matcher.quoteReplacement(formatAttribute(fieldName, attr)));
                }//end while
            }//end if
        }//end if
    
        return text;
    }//end applyTemplate(Feature, String)

    //Format a popupfield value if possible. Otherwise simply return the value.
    private String formatAttribute(String attributeName, Object attributeValue)
    {
        String value = attributeValue.toString();
        PopupFieldInfo fieldInfo = fieldInfos.get(attributeName);
        
        try
        {
        	if(fieldInfo != null)
        	{
                PopupFormatValue format = fieldInfo.getFormat();
                value = format != null ? format.formattedValue(attributeValue) : attributeValue.toString();
        	}//end if
        }//end try
        catch (ParseException e)
        {
            //field value remains unformatted
            e.printStackTrace();
        }//end catch
        
        return value;
    }//end formatAttribute(String, Object)
}//end class
