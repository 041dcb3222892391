package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.StringWriter;

/**
 * Holds one field's popup settings. visible and isEditable stay false when the JSON omits them.
 */
public class PopupFieldInfo {
	String fieldName;
	String label;
	PopupFormatValue format;
	boolean visible;
	boolean isEditable;
	String tooltip;
	String stringFieldOption;

	/**
	 * Get the field name of PopupFieldInfo.
	 * 
	 * @return field name.
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Set the field name of PopupFieldInfo.
	 * 
	 * @param fieldName
	 *            String.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Get the field label of PopupFieldInfo.
	 * 
	 * @return field label.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set the field label of PopupFieldInfo.
	 * 
	 * @param label
	 *            String.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Get the PopupFormatValue object of PopupFieldInfo, which specifies the
	 * format for one field.
	 * 
	 * @return PopupFormatValue
	 */
	public PopupFormatValue getFormat() {
		return format;
	}

	/**
	 * Set the PopupFormatValue object of PopupFieldInfo.
	 * 
	 * @param format
	 *            PopupFormatValue.
	 */
	public void setFormat(PopupFormatValue format) {
		this.format = format;
	}

	/**
	 * Get the visibility of PopupFieldInfo.
	 * 
	 * @return true if visible and false otherwise.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Set the visibility of PopupFieldInfo. Set true to show the field
	 * otherwise set false.
	 * 
	 * @param visible
	 *            boolean visible.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Get the editable value of PopupFieldInfo.
	 * 
	 * @return true if field is editable; false if the field is not editable.
	 */
	public boolean isEditable() {
		return isEditable;
	}

	/**
	 * Set the editable value of PopupFieldInfo. Set false if a field is not
	 * editable; otherwise set true.
	 * 
	 * @param isEditable
	 *            boolean indicate if field is editable.
	 */
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	/**
	 * Get the tool tip of PopupFieldInfo.
	 * 
	 * @return tool tip of PopupFieldInfo.
	 */
	public String getTooltip() {
		return tooltip;
	}

	/**
	 * Set the tool tip of PopupFieldInfo.
	 * 
	 * @param tooltip
	 *            The tool tip of PopupFieldInfo.
	 */
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * The parser must sit on the field info's opening object, or EsriServiceException is thrown.
	 * The loop consumes tokens up to and including that object's END_OBJECT.
	 */
	public static PopupFieldInfo fromJson(JsonParser jp) throws Exception {
		if (!JsonUtil.isObjectStart(jp)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		
	    PopupFieldInfo popFieldInfo = new PopupFieldInfo();
	    
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
	    
	      // The key name is read before advancing, and t is the token of its value. Each branch
	      // must consume exactly that value so the next loop step lands on a key.
	      String name = jp.getCurrentName();
	      JsonToken t = jp.nextToken();
	
	      if ("fieldName".equals(name)) {
	    	  popFieldInfo.fieldName = jp.getText();
	      }
	      else if ("label".equals(name)) {
	    	  popFieldInfo.label = jp.getText();
	      }
	      else if ("format".equals(name) && !t.equals(JsonToken.VALUE_NULL)) {
	    	  popFieldInfo.format = PopupFormatValue.fromJson(jp);
	      }
	      else if ("visible".equals(name)) {
	    	  popFieldInfo.visible = jp.getBooleanValue();	        
	      }
	      else if ("isEditable".equals(name)) {
	    	  popFieldInfo.isEditable = jp.getBooleanValue();
	      } 
	      else if ("tooltip".equals(name)) {
	    	  popFieldInfo.tooltip = jp.getText();
	      } 
	      else if ("stringFieldOption".equals(name)){
	    	  popFieldInfo.stringFieldOption = jp.getText();
	      }
	      else {
	    	  // Unknown keys skip their whole value, including nested objects or arrays, so the
	    	  // parser stays aligned on the next key.
	    	  jp.skipChildren();
	      }
	    }
	    
	    return popFieldInfo;
    }


	/**
	 * The field info as JSON, in the form fromJson reads.
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtil.getJsonGenerator(writer);
		g.writeStartObject();
		if (fieldName != null) {
			g.writeStringField("fieldName", fieldName);
		}
		if (label != null) {
			g.writeStringField("label", label);
		}
		if (format instanceof PopupNumberFormatValue) {
			g.writeObjectFieldStart("format");
			g.writeNumberField("places", ((PopupNumberFormatValue) format).getPlaces());
			g.writeBooleanField("digitSeparator", ((PopupNumberFormatValue) format).getDigitSeparator());
			g.writeEndObject();
		} else if (format instanceof PopupDateFormatValue && ((PopupDateFormatValue) format).getJsonName() != null) {
			g.writeObjectFieldStart("format");
			g.writeStringField("dateFormat", ((PopupDateFormatValue) format).getJsonName());
			g.writeEndObject();
		}
		g.writeBooleanField("visible", visible);
		g.writeBooleanField("isEditable", isEditable);
		if (tooltip != null) {
			g.writeStringField("tooltip", tooltip);
		}
		if (stringFieldOption != null) {
			g.writeStringField("stringFieldOption", stringFieldOption);
		}
		g.writeEndObject();
		g.close();
		return writer.toString();
	}
}
