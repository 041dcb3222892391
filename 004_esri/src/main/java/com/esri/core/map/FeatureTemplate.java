/*
 * Describes a feature template: a name, a description, a drawing tool and a prototype attribute
 * map, set either through the constructor or by reading a JSON object with fromJson. Drawing tools
 * map to fixed string values through DRAWING_TOOL, whose fromString turns the JSON text back into
 * a constant during parsing. The prototype is the attribute map of a graphic parsed from the
 * "prototype" member.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonHelper;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FeatureTemplate implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static enum DRAWING_TOOL {
		NONE("esriFeatureEditToolNone"),
		POINT("esriFeatureEditToolPoint"),
		LINE("esriFeatureEditToolLine"),
		POLYGON("esriFeatureEditToolPolygon"),
		AUTO_COMPLETE_POLYGON("esriFeatureEditToolAutoCompletePolygon"),
		CIRCLE("esriFeatureEditToolCircle"),
		ELLIPSE("esriFeatureEditToolEllipse"),
		RECTANGLE("esriFeatureEditToolRectangle"),
		FREEHAND("esriFeatureEditToolFreehand"),
		TRIANGLE("esriFeatureEditToolTriangle"),
		LEFT_ARROW("esriFeatureEditToolLeftArrow"),
		RIGHT_ARROW("esriFeatureEditToolRightArrow"),
		UP_ARROW("esriFeatureEditToolUpArrow"),
		DOWN_ARROW("esriFeatureEditToolDownArrow"),
		TEXT("esriFeatureEditToolText");
	
		String value;
		
		private DRAWING_TOOL(String value){
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
		/**
		 * Scans every constant and returns the one whose value equals the input exactly, case
		 * included; null and unmatched strings both give null, so an unknown tool in JSON leaves
		 * the template's tool null.
		 */
		public static DRAWING_TOOL fromString(String value) {
			if (value == null)
				return null;
			
			EnumSet<DRAWING_TOOL> set = EnumSet.allOf(DRAWING_TOOL.class);
			for (DRAWING_TOOL dt : set) {
				if (dt.value.equals(value))
					return dt;
			}
			
			return null;
		}
	}
	
	private String name;
	private String description;
	private Map<String, Object> prototype;
	private DRAWING_TOOL drawingTool;
	
	public FeatureTemplate(String name, String description, Map<String, Object> prototype, DRAWING_TOOL drawingTool) {
		this.name = name;
		this.description = description;
		this.prototype = prototype;
		this.drawingTool = drawingTool;
	}
	
	/**
	 * Used by fromJson, which assigns the fields directly; each field stays null until it is set.
	 */
	public FeatureTemplate() {
		
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Returns the stored map itself, so changes the caller makes are visible through this
	 * template.
	 */
	public Map<String, Object> getPrototype() {
		return this.prototype;
	}
	
	public DRAWING_TOOL getDrawingTool() {
		return this.drawingTool;
	}
	
	public static FeatureTemplate fromJson(JsonParser jp) throws Exception {
		// The parser must already be on the object's START_OBJECT; otherwise null is returned and
		// the parser is not advanced.
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		FeatureTemplate template = new FeatureTemplate();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			// Moves from the field name onto its value, so each branch below reads the value
			// token.
			jp.nextToken();
			if ("name".equals(name)) {
				template.name = jp.getText();
				continue;
			}

			if ("description".equals(name)) {
				template.description = jp.getText();
				continue;
			}

			if ("drawingTool".equals(name)) {
				String drawingTool = jp.getText();
				if (drawingTool != null)
					template.drawingTool = DRAWING_TOOL.fromString(drawingTool);
				continue;
			}

			if ("prototype".equals(name)) {
				Graphic g = JsonHelper.parseGraphic(jp);
				if (g != null)
					template.prototype = g.getAttributes();
				continue;
			}

			// Unknown members are passed over; skipChildren skips a nested object or array whole
			// and does nothing on a scalar.
			jp.skipChildren();
		}

		return template;
	}
}
