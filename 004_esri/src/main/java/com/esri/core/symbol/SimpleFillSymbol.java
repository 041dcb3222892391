package com.esri.core.symbol;

import com.esri.core.internal.util.JsonHelper;

import java.awt.Color;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A simple fill symbol that draws an area with a fill color and a
 * simple outline symbol.
 */
public class SimpleFillSymbol extends FillSymbol
{
	private static final long	serialVersionUID	= 1L;

	public static enum Style
	{
		
		NULL("esriSFSNull"), 		// Transparent fill.
		SOLID("esriSFSSolid"), 		// A solid fill pattern.
		HORIZONTAL("esriSFSHorizontal"), // A fill pattern of horizontal bars.
		VERTICAL("esriSFSVertical"), // A fill pattern of vertical bars.
		FORWARD_DIAGONAL("esriSFSForwardDiagonal"), // A fill pattern of lines going from the upper-left to the lower-
													// right.
		BACKWARD_DIAGONAL("esriSFSBackwardDiagonal"), // A fill pattern of lines going from the upper-right to the
														// lower-left.
		CROSS("esriSFSCross"), // A fill pattern of cross-hatches.
		DIAGONAL_CROSS("esriSFSDiagonalCross"); // A fill pattern of diagonal cross-hatches.

		private String value;

		private Style(String type)
		{
			this.value = type;
		}

		public String getValue()
		{
			return this.value;
		}
		
		/**
		 * Matches the exact wire value, case-sensitively. Unknown or null input returns null
		 * rather than throwing.
		 */
		public static Style fromString(String v){			
			for(Style style : Style.values()){
				if(style.getValue().equals(v))
					return style;
			}
			return null;
		}

		@Override 
		public String toString()
		{
			return this.value;
		}
	}

	private static final String	STYLE_KEY = "style";
	private static final String TYPE_KEY = "type";
	public static final String	TYPE	= "esriSFS";

	private Style				style	= Style.SOLID;
	/**
	 * The default is black with alpha 0, so the fill is fully transparent until a color is given.
	 */
	private java.awt.Color		color = new Color(0,0,0,0);

	public SimpleFillSymbol(JsonNode node) throws Exception {
		super(node);
		// The JSON color is a packed ARGB int, and hasAlpha keeps its top byte as alpha. If the
		// key is missing, the transparent default's bits are reused.
		this.color = new Color(JsonHelper.getInt(node, "color", this.color.getRGB()),true);
		Style parsedStyle = Style.fromString(node.path(STYLE_KEY).getTextValue());
		if (parsedStyle != null)
			this.style = parsedStyle;
	}
	
	/** From an Android ARGB colour int. */
	public SimpleFillSymbol(int argb) {
		this(new java.awt.Color(argb, true));
	}

	/**
	 * Constructs a SimpleFillSymbol with the given fill color.
	 */
	public SimpleFillSymbol(java.awt.Color color)
	{
		this.setColor(color);
	}
	
	/**
	 * Constructs a solid SimpleFillSymbol with simple outline.
	 */
	public SimpleFillSymbol(java.awt.Color color, SimpleLineSymbol simpleLineSymbol)
	{
		this(color);
		this.setOutline(simpleLineSymbol);
	}

	/**
	 * Constructs a SimpleFillSymbol with the given fill color, outline and style.
	 */
	public SimpleFillSymbol(java.awt.Color color, SimpleLineSymbol simpleLineSymbol, SimpleFillSymbol.Style style)
	{
		this(color, simpleLineSymbol);
		this.setStyle(style);
	}

	/**
	 * Sets the pattern used when drawing the fill.
	 * @param style the fill pattern
	 */
	public void setStyle(SimpleFillSymbol.Style style)
	{
		this.style = style;
	}

	/**
	 * Gets the pattern used when drawing the fill.
	 */
	public SimpleFillSymbol.Style getStyle()
	{
		return this.style;
	}
		
	@Override
	public String toJson() throws Exception{
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonHelper.createGenerator(writer);
	    		
		generator.writeStartObject();
		// getRGB packs ARGB into a signed int, so opaque colors come out negative. For example,
		// opaque red 0xFFFF0000 is written as -65536.
		JsonHelper.writeInt(generator, "color", this.color.getRGB());
		JsonHelper.writeString(generator, TYPE_KEY, SimpleFillSymbol.TYPE);
		JsonHelper.writeString(generator, STYLE_KEY, this.style.getValue());	 
		super.writeProperties(generator);
		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + this.color.getRGB();
		result = prime * result + ((this.style == null) ? 0 : this.style.hashCode());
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
		SimpleFillSymbol other = (SimpleFillSymbol) obj;
		// Enum constants are singletons, so identity is enough for style. Color is compared by
		// value.
		if (this.style != other.style)
			return false;
		if (!this.color.equals(other.color))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SimpleFillSymbol [Style=" + this.style + ", Color=" + color + ", Outline=" + this.outline + "]";
	}

	@Override
	public Symbol copy() throws Exception {
		// The outline is copied separately when present, so the new symbol does not hold this
		// symbol's outline object.
		SimpleFillSymbol symbol = new SimpleFillSymbol(this.color);
		if (this.outline != null)
			symbol.outline = (LineSymbol) this.outline.copy();
		symbol.setStyle(this.style);		
		return symbol;
	}	
	
	
	/**
	 * @return the color
	 */
	public java.awt.Color getColor() {
		return color;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(java.awt.Color color) {
		this.color = color;
	}
	/**
	 * @return Alpha image mask of color, 0 - 255
	 */
	public int getAlpha(){
		return this.color.getAlpha();
	}
	
	/**
	 * @param alpha Alpha image mask of color, 0 - 255
	 */
	public void setAlpha(int alpha){		
		// Keeps the RGB bits and replaces only the top byte. Only the low 8 bits of alpha survive
		// the shift, so 256 yields 0 and -1 yields 255. For example, alpha 128 on 0x00FF0000 gives
		// 0x80FF0000.
		color = new Color((alpha << 24) | (0xFFFFFF & color.getRGB()), true);
	}
}
