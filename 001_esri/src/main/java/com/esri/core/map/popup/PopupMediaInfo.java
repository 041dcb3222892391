package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.StringWriter;

/**
 * Describes one media item in a popup: its title, caption, media type and value.
 */
public class PopupMediaInfo {
	public static enum MEDIA_TYPE{IMAGE, PIECHART, BARCHART, COLUMNCHART, LINECHART};
	String title;
	String caption;
	MEDIA_TYPE type;
	PopupMediaValue value;
	
	/**
	 * Get the title of PopupMediaInfo.
	 * @return title String
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Set the title of PopupMediaInfo.
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Get the caption of PopupMediaInfo.
	 * @return
	 */
	public String getCaption() {
		return caption;
	}
	
	/**
	 * Set the caption of PopupMediaInfo.
	 * @param caption
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}
	
	/**
	 * Get the media type of PopupInfo.
	 * @return MEDIA_TYPE
	 */
	public MEDIA_TYPE getType() {
		return type;
	}
	
	/**
	 * Set the media type of PopupInfo.
	 * @param type MEDIA_TYPE.
	 */
	public void setType(MEDIA_TYPE type) {
		this.type = type;
	}
	
	/**
	 * Get PopupMediaValue of PopupInfo. 
	 * @return
	 */
	public PopupMediaValue getValue() {
		return value;
	}
	
	/**
	 * Set PopupMediaValue of PopupInfo.
	 * @param value
	 */
	public void setValue(PopupMediaValue value) {
		this.value = value;
	}
	
	/**
	 * The parser must sit on an object start. Unknown keys are skipped, and missing keys leave
	 * their members null.
	 */
	public static PopupMediaInfo fromJson(JsonParser jp) throws Exception {
		if (!JsonUtil.isObjectStart(jp)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		
		PopupMediaInfo popupMediaInfo = new PopupMediaInfo();
		
	    while (jp.nextToken() != JsonToken.END_OBJECT) {

	      String name = jp.getCurrentName();
	      jp.nextToken();
	      if ("title".equals(name)) {
	        popupMediaInfo.title = jp.getText();
	      }
	      else if ("caption".equals(name)) {
	        popupMediaInfo.caption = jp.getText();
	      }
	      else if ("type".equals(name)) {
	    	// A JSON null yields null text and leaves type null. Other text is upper-cased and
	    	// must equal a MEDIA_TYPE name, for example "pieChart" becomes PIECHART, or valueOf
	    	// throws IllegalArgumentException.
	    	String txt= jp.getText();
	    	if (null != txt){
	    		popupMediaInfo.type = MEDIA_TYPE.valueOf(txt.toUpperCase());
	    	}
	      }
	      else if ("value".equals(name)) {
	        // PopupMediaValue.fromJson expects an object here and may return null when it finds no
	        // recognized key.
	        popupMediaInfo.value = PopupMediaValue.fromJson(jp);
	      } else {
	    	  jp.skipChildren();
	      }
	    }
	    
	    return popupMediaInfo;
	  }

	/**
	 * The media info as JSON, in the form fromJson reads: the type as the REST JSON names it
	 * ("image", "pieChart", ...).
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtil.getJsonGenerator(writer);
		g.writeStartObject();
		if (title != null) {
			g.writeStringField("title", title);
		}
		if (caption != null) {
			g.writeStringField("caption", caption);
		}
		if (type != null) {
			String name = type.name().toLowerCase();
			g.writeStringField("type", type == MEDIA_TYPE.IMAGE ? name : name.replace("chart", "Chart"));
		}
		if (value instanceof PopupImageMediaValue) {
			PopupImageMediaValue image = (PopupImageMediaValue) value;
			g.writeObjectFieldStart("value");
			if (image.sourceURL != null) {
				g.writeStringField("sourceURL", image.sourceURL);
			}
			if (image.linkURL != null) {
				g.writeStringField("linkURL", image.linkURL);
			}
			g.writeEndObject();
		} else if (value instanceof PopupChartMediaValue) {
			PopupChartMediaValue chart = (PopupChartMediaValue) value;
			g.writeObjectFieldStart("value");
			if (chart.fields != null) {
				g.writeArrayFieldStart("fields");
				for (String field : chart.fields) {
					g.writeString(field);
				}
				g.writeEndArray();
			}
			if (chart.normalizeField != null) {
				g.writeStringField("normalizeField", chart.normalizeField);
			}
			g.writeEndObject();
		}
		g.writeEndObject();
		g.close();
		return writer.toString();
	}
}
