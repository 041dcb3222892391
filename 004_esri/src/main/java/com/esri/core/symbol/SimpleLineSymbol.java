package com.esri.core.symbol;

import com.esri.core.internal.util.JsonHelper;

import java.awt.Color;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * An outline symbol used to show a line.
 */
public class SimpleLineSymbol extends LineSymbol {
	private static final long serialVersionUID = 1L;

	// carried over to copies as it is
	Object properties;
	
	public static enum Style {
		NULL("esriSLSNull"),	// Transparent line
		DASH("esriSLSDash"),	// A dash line.
		DASH_DOT("esriSLSDashDot"),	// A dash-dot line.
		DASH_DOT_DOT("esriSLSDashDotDot"),	// A dash-dot-dot line.
		DOT("esriSLSDot"),	// A dot line.
		SOLID("esriSLSSolid");	// A solid line.

		String value;

		private Style(String type) {
			value = type;
		}

		public String getValue() {
			return value;
		}
		
		/**
		 * Maps a wire value back to its constant. Null or unrecognised input returns null.
		 */
		public static Style fromString(String v){
			Style rv = null;
			
			if("esriSLSDash".equals(v)){
				rv=DASH;
			}
			else if("esriSLSDashDot".equals(v)){
				rv=DASH_DOT;
			}
			else if("esriSLSDashDotDot".equals(v)){
				rv=DASH_DOT_DOT;
			}
			else if("esriSLSDot".equals(v)){
				rv=DOT;
			}
			else if("esriSLSSolid".equals(v)){
				rv=SOLID;
			}
			else if("esriSLSNull".equals(v)){
				rv=NULL;
			}
		
			return rv;
		}

		@Override
		public String toString(){
			return value;
		}
	}

	/**
	 * The line's style.
	 */
	private Style style = Style.SOLID;
	
	public static final String TYPE = "esriSLS";

	public SimpleLineSymbol(JsonNode node) throws Exception {

		super(node);

		String s = JsonHelper.getString(node, "style");

		// A missing style keeps the SOLID default. A present but unrecognised style sets style to
		// null.
		if (s != null)
			this.style = Style.fromString(s);

	}

	
	/** From an Android ARGB colour int. */
	public SimpleLineSymbol(int argb, float width) {
		this(new Color(argb, true), width);
	}

	public SimpleLineSymbol(Color color, float width) {

		this.setColor(color);
		this.setWidth(width);
	}

	/**
	 * Constructs a SimpleLineSymbol with the given color, width and style.
	 * 
	 * @param color
	 *            Color of the line.
	 * @param width
	 *            Width of the line to be drawn.
	 * @param style
	 *            Symbol style applied to the line.
	 */
	public SimpleLineSymbol(Color color, float width, SimpleLineSymbol.Style style) {
		this(color, width);
		this.setStyle(style);
	}

	public SimpleLineSymbol.Style getStyle() {
		return this.style;
	}

	public void setStyle(SimpleLineSymbol.Style style) {
		this.style = style;
	}

	@Override
	public String toJson() throws Exception {

		StringWriter writer = new StringWriter();		
		JsonGenerator generator = JsonHelper.createGenerator(writer);
		
		generator.writeStartObject();	    		
		JsonHelper.writeString(generator, "type", TYPE);	    	
		super.writeProperties(generator);
		// toString returns the wire value (for example "esriSLSDash"), which fromString reads
		// back.
		if (this.style != null)
			JsonHelper.writeString(generator, "style", this.style.toString());
		generator.writeEndObject();
		generator.close();
		
		return writer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((this.style == null) ? 0 : this.style.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleLineSymbol other = (SimpleLineSymbol) obj;
		// The only field this class adds to the base comparison is style.
		if (this.style != other.style)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SimpleLineSymbol [Style=" + this.style + ", Color="
				+ this.color + ", Width=" + this.width + "]";
	}

	@Override
	public Symbol copy() throws Exception {
		// Color and width go through the setters, just as in normal construction.
		SimpleLineSymbol symbol = new SimpleLineSymbol(this.color, this.width);
		// This assigns the same properties reference, so both symbols refer to one properties
		// object.
		symbol.properties = this.properties;
		symbol.setStyle(this.style);
		
		return symbol;
	}
}
