/*
 * Reads a popup media value from a JSON object and builds the subclass that matches its keys:
 * "sourceURL" or "linkURL" gives an image value, and "fields" or "normalizeField" gives a chart
 * value. The first recognized key fixes the class, and later keys fill in that same instance.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;

public abstract class PopupMediaValue
{
	public static enum VALUE_TYPE{IMAGE, CHART};
	public abstract VALUE_TYPE getType();
	
	public static PopupMediaValue fromJson(JsonParser jp) throws Exception {
	    PopupMediaValue mediaValue = null;
	    
	    if (!JsonUtil.isObjectStart(jp)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
	    
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
	    	String name = jp.getCurrentName();
	    	// This moves onto the value token, so getText reads the value and skipChildren steps
	    	// over a nested object or array.
	    	jp.nextToken();
	      if ("sourceURL".equals(name)) {
	    	if (mediaValue == null) {
	    		mediaValue = new PopupImageMediaValue();
	    	}
	        
	        ((PopupImageMediaValue)mediaValue).sourceURL = jp.getText();
	      }
	      else if ("linkURL".equals(name)) {
	    	  if (mediaValue == null) {
		    		mediaValue = new PopupImageMediaValue();
		    	}
		        
		        ((PopupImageMediaValue)mediaValue).linkURL = jp.getText();
	      }
	      else if ("fields".equals(name)) {
	    	 if (null == mediaValue) {
	    		 mediaValue = new PopupChartMediaValue();
	    	 }
	    	 
	    	 ArrayList<String> fields = new ArrayList<String>();
	    	 // The parser is on START_ARRAY, so each nextToken reads one element. For example,
	    	 // ["POP","AREA"] becomes {"POP","AREA"}.
	    	 while(jp.nextToken() != JsonToken.END_ARRAY) {
	    		 fields.add(jp.getText());
	    	 }
	    	 ((PopupChartMediaValue)mediaValue).fields = fields.toArray(new String[0]);
	      }
	      else if ("normalizeField".equals(name)) {
	    	  if (null == mediaValue) {
		    		 mediaValue = new PopupChartMediaValue();
		    	 }
	    	 
	    	 ((PopupChartMediaValue)mediaValue).normalizeField = jp.getText();
	      }else {
	    	  jp.skipChildren();
	      }
	    }
	    
	    // Null when the object is empty or has only unrecognized keys.
	    return mediaValue;
	  }
}
