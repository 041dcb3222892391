package com.esri.core.symbol;

import com.esri.core.internal.util.JsonHelper;

import java.awt.Color;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A marker symbol shown as a geometric shape.
 */
public class SimpleMarkerSymbol extends MarkerSymbol {

	private static final long serialVersionUID = 1L;
	private static final String OUTLINE_KEY = "outline";
	private static final String STYLE_KEY = "style";
	private static final String SIZE_KEY = "size";
	private static final String COLOR_KEY = "color";
	private static final String TYPE_KEY = "type";

	/**
	 * Style of the marker symbol.
	 */
	public static enum Style {
		CIRCLE("esriSMSCircle"),	// The symbol is displayed using a circle shape.
		CROSS("esriSMSCross"),	// The symbol is displayed using a cross shape.
		DIAMOND("esriSMSDiamond"),	// The symbol is a geometric representation of a diamond.
		SQUARE("esriSMSSquare"),	// The symbol is a geometric representation of a square.
		TRIANGLE("esriSMSTriangle"),	// The symbol is displayed using a triangle shape.
		X("esriSMSX");	// The symbol is displayed using an X shape.

		String value;

		private Style(String type) {
			value = type;
		}

		public String getValue() {
			return value;
		}
		
		public static Style fromString(String v){
			Style rv = null;
			if("esriSMSCircle".equals(v)){
				rv=CIRCLE;
			}
			else if("esriSMSCross".equals(v)){
				rv=CROSS;
			}
			else if("esriSMSDiamond".equals(v)){
				rv=DIAMOND;
			}
			else if("esriSMSSquare".equals(v)){
				rv=SQUARE;
			}
			else if("esriSMSTriangle".equals(v)){
				rv=TRIANGLE;
			}
			else if("esriSMSX".equals(v)){
				rv=X;
			}
			
			return rv;
		}

		@Override
		public String toString(){
			return value;
		}
	}

	public static final String TYPE = "esriSMS";
	/**
	 * The default is yellow with alpha 0, so the marker is transparent unless JSON or a setter
	 * supplies a color.
	 */
	private Color color = new Color(255, 255, 0, 0);
	private SimpleLineSymbol outline;
	/**
	 * Stored in pixels. It stays 0 until set, and 0 also serves as the JSON default.
	 */
	private float size;
	private SimpleMarkerSymbol.Style style;

	public SimpleMarkerSymbol(JsonNode node) throws Exception {

		super(node);

		this.color = new Color(JsonHelper.getInt(node, COLOR_KEY, color.getRGB()),true);

		// JSON carries size in points, while the field holds pixels. For example, at 96 dpi 12 pt
		// becomes 16 px.
		this.size = SymbolHelper.pointsToPixels(JsonHelper.getFloat(node, SIZE_KEY, (float) (int) this.size));

		String s = JsonHelper.getString(node,STYLE_KEY);		

		// The outline is always parsed as a SimpleLineSymbol, whatever its own type says.
		JsonNode n2 = node.get(OUTLINE_KEY);

		if (n2 != null)
			this.outline = new SimpleLineSymbol(n2);

		// Style has no default, so it stays null when the key is missing or the value is
		// unrecognised.
		if (s != null)
			this.style = SimpleMarkerSymbol.Style.fromString(s);

	}

	/** From an Android ARGB colour int. */
	public SimpleMarkerSymbol(int argb, int size, SimpleMarkerSymbol.Style style) {
		this(new Color(argb, true), size, style);
	}

	/**
	 * Constructs a SimpleMarkerSymbol with specified color, size and style.
	 */
	public SimpleMarkerSymbol(Color color, int size,SimpleMarkerSymbol.Style style) {
		this.setColor(color);
		this.setSize(size);
		this.setStyle(style);
	}

	/**
	 * Gets the symbol's layer color.
	 * 
	 * @return Symbol's layer color.
	 */
	public Color getColor() {
		return this.color;
	}

	/**
	 * Sets the symbol's layer color.
	 * 
	 * @param color
	 *            Symbol's layer color.
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Returns size of symbol in device-independent pixels.
	 * 
	 * @return Symbol size.
	 */
	public float getSize() {
		return this.size;
	}

	/**
	 * Set size of symbol in device-independent pixels
	 * 
	 * @param size
	 *            Symbol size.
	 */
	public void setSize(float size) {
		// Width and height track size, which keeps the marker's box square.
		this.size = size;
		this.setWidth(size);
		this.setHeight(size);
	}

	/**
	 * Gets style of marker symbol.
	 */
	public Style getStyle() {
		return this.style;
	}

	/**
	 * Sets style of marker symbol.
	 */
	public void setStyle(Style style) {
		this.style = style;
	}

	/**
	 * Gets the marker symbol's outline symbol. Null if no outline defined.
	 */
	public SimpleLineSymbol getOutline() {
		return this.outline;
	}

	/**
	 * Sets an outline symbol that defines the marker symbol's outline.
	 */
	public void setOutline(SimpleLineSymbol value) {
		this.outline = value;
	}

	@Override
	public String toJson() throws Exception {

		StringWriter writer = new StringWriter();		
		JsonGenerator generator = JsonHelper.createGenerator(writer);

		generator.writeStartObject();
		JsonHelper.writeString(generator, TYPE_KEY, TYPE);		
		super.writeProperties(generator);
		JsonHelper.writeInt(generator, COLOR_KEY, this.color.getRGB());
		// Pixels are converted back to points, reversing the constructor. At 96 dpi, 16 px is
		// written as 12.
		JsonHelper.writeFloat(generator, SIZE_KEY, (float) SymbolHelper.pixelsToPoints(this.size));
		if (this.style != null)
			JsonHelper.writeString(generator, STYLE_KEY, this.style.getValue());
		if(this.outline != null){ 
			// The outline is already serialised JSON. writeRaw bypasses the generator's value
			// handling, so the ':' separator has to be written by hand.
			generator.writeFieldName(OUTLINE_KEY);
			generator.writeRaw(':');			
			generator.writeRaw(this.outline.toJson());
		}    				
		generator.writeEndObject();
		generator.close();

		return writer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + this.color.getRGB();
		result = prime * result
				+ ((this.outline == null) ? 0 : this.outline.hashCode());
		result = prime * result + Float.floatToIntBits(this.size);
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
		SimpleMarkerSymbol other = (SimpleMarkerSymbol) obj;
		if (!this.color.equals(other.color))
			return false;
		if (this.outline == null) {
			if (other.outline != null)
				return false;
		} else if (!this.outline.equals(other.outline))
			return false;
		// Floats are compared by bit pattern, matching hashCode: NaN equals NaN, while 0.0 and
		// -0.0 differ.
		if (Float.floatToIntBits(this.size) != Float.floatToIntBits(other.size))
			return false;
		if (this.style != other.style)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SimpleMarkerSymbol [Style=" + this.style + ", Color="
				+ this.color + ", Outline=" + this.outline
				+ ", Size=" + this.size + ", Angle=" + this.angle + "]";
	}

	@Override
	public Symbol copy() throws Exception {
		// The constructor takes an int, so the size is rounded. A size of 12.6 copies as 13.
		SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(this.color,
				Math.round(this.size), this.style);
		if (this.outline != null)
			symbol.outline = (SimpleLineSymbol) this.outline.copy();
		symbol.copyFrom(this);		
		return symbol;
	}

}
