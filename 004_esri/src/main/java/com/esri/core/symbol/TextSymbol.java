package com.esri.core.symbol;

import com.esri.core.internal.util.JsonHelper;

import java.awt.Color;
import java.io.StringWriter;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Use text symbols to label geographic locations with text.
 */
public class TextSymbol extends MarkerSymbol {
	private static final String VERTICAL_ALIGNMENT_KEY = "verticalAlignment";
	private static final String HORIZONTAL_ALIGNMENT_KEY = "horizontalAlignment";
	private static final long serialVersionUID = 1L;
	/**
	 * An enumeration describing text's horizontal orientation relative to its anchor point.
	 */
	public static enum HorizontalAlignment{
		LEFT, 	// 	Place the text to the right of its start point.
		RIGHT,	// Place the text to the left of its start point.
		CENTER	//Horizontally center the text at its start point.
	}

	/**
	 * An enumeration describing text's vertical orientation relative to its anchor point.
	 */
	public static enum VerticalAlignment {
		TOP,	// Place the text above its start point.
		MIDDLE,	// Place the text vertically centered to its start point.
		BOTTOM	// Place the text below its start point.
	}

	public static final String	TYPE		= "esriTS";

	private TextFont			font		= new TextFont();
	private String text = null;
	private TextSymbol.HorizontalAlignment horizontalAlignment;
	private TextSymbol.VerticalAlignment verticalAlignment;    
	private Color color;
	
	public TextSymbol(JsonNode node) {

		super(node);

		// A null node leaves every field at its default: a new TextFont, null text, null
		// alignments and null color.
		if(node == null)
			return;

		this.font = new TextFont(node);
		// A missing color reads as 0, which is black with alpha 0, meaning fully transparent.
		this.color = new Color(JsonHelper.getInt(node, "color", 0),true);

		String s = JsonHelper.getString(node,HORIZONTAL_ALIGNMENT_KEY);	

		try {

			// Upper-casing with Locale.ENGLISH keeps "center" mapping to CENTER regardless of the
			// default locale. An unknown value throws inside valueOf, is ignored, and leaves the
			// alignment null.
			if(s != null)
				this.horizontalAlignment = TextSymbol.HorizontalAlignment.valueOf(s.toUpperCase(Locale.ENGLISH));

		} catch (Exception e) {

		}

		s = JsonHelper.getString(node,VERTICAL_ALIGNMENT_KEY);	

		try {

			// Same rules as the horizontal alignment above: case-insensitive, and unknown values
			// leave the field null.
			if(s != null)
				this.verticalAlignment = TextSymbol.VerticalAlignment.valueOf(s.toUpperCase(Locale.ENGLISH));

		} catch (Exception e) {

		}
		
		this.text = JsonHelper.getString(node, "text");
	}


	/**
	 * TextSymbol constructor.
	 * 
	 * @param size
	 *            The text size.
	 * @param text
	 *            The text displayed.
	 * @param color
	 *            The symbol color.
	 */
	public TextSymbol(float size, String text, Color color) {
		// Only the size is set, and the rest of the font keeps its defaults.
		this.font.setSize(size);        	
		this.text = text;
		this.color = color;			
	}

	/**
	 * Get the text displayed by the TextSymbol.
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * Sets the text displayed by the TextSymbol.
	 */
	public void setText(String value) {
		this.text = value;
	}

	/**
	 * Get the color assigned to a text symbol.
	 */
	public java.awt.Color getColor() {
		return this.color;
	}

	/**
	 * Set the color assigned to a text symbol.
	 */
	public void setColor(java.awt.Color value) {
		this.color = value;
	}


	/**
	 * 
	 * @return the font size.
	 */
	public float getSize(){
		return font.getSize();
	}

	/**
	 * 
	 * @param fontSize the font size
	 */
	public void setSize(float fontSize){		
		// Same effect as setFontSize. Both change the font's size.
		font.setSize(fontSize);
	}

	/**
	 * @param fontSize the font size
	 */
	public void setFontSize(float fontSize){
		font.setSize(fontSize);
	}

	/**
	 * @return the font size.
	 */
	public float getFontSize()
	{
		return font.getSize();
	}

	/**
	 * @param fontFamily  the font family (Arial, etc.)
	 */
	public void setFontFamily(String fontFamily) {
		font.setFamily(fontFamily);
	}

	/**
	 * @return The font family (Arial, etc.)
	 */
	public String getFontFamily()
	{
		return this.font.getFamily();
	}

	/**
	 * @param fontWeight the font weight.
	 */
	public void setFontWeight(FontWeight fontWeight) 
	{
		font.setWeight(fontWeight);
	}

	/**
	 * @return The font weight.
	 */
	public FontWeight getFontWeight() {
		return this.font.getWeight();
	}

	/**
	 * @param fontStyle the font style.
	 */
	public void setFontStyle(FontStyle fontStyle) 
	{
		font.setStyle(fontStyle);
	}

	/**
	 * @return The font style.
	 */
	public FontStyle getFontStyle()
	{
		return font.getStyle();	
	}

	/**
	 * @param fontDecoration The font decoration.
	 */
	public void setFontDecoration(FontDecoration fontDecoration)
	{
		font.setDecoration(fontDecoration);
	}

	/**
	 * @return The font decoration.
	 */
	public FontDecoration getFontDecoration() 
	{
		return font.getDecoration();
	}

	@Override
	public String toJson() throws Exception {

		StringWriter writer = new StringWriter();		
		JsonGenerator generator = JsonHelper.createGenerator(writer);

		generator.writeStartObject();
		JsonHelper.writeString(generator, "type", TYPE);		

		generator.writeFieldName("font");
		// writeRawValue inserts the font JSON as a field value and handles the separator itself,
		// unlike writeRaw.
		generator.writeRawValue(this.font.toJson());
		JsonHelper.writeString(generator, "text", this.text);
		JsonHelper.writeInt(generator, "color", this.color.getRGB());		

		// Alignments are written in lower case, which the JSON constructor upper-cases back. A
		// null alignment omits the key entirely.
		if(this.verticalAlignment != null ){

			switch(verticalAlignment){

			case TOP:                			
				JsonHelper.writeString(generator, VERTICAL_ALIGNMENT_KEY, "top");
				break;

			case MIDDLE:
				JsonHelper.writeString(generator, VERTICAL_ALIGNMENT_KEY, "middle");
				break;

			case BOTTOM:
				JsonHelper.writeString(generator, VERTICAL_ALIGNMENT_KEY, "bottom");
				break;
			}

		}

		if(this.horizontalAlignment != null ){

			switch(horizontalAlignment){

			case LEFT:				
				JsonHelper.writeString(generator, HORIZONTAL_ALIGNMENT_KEY, "left");
				break;

			case RIGHT:
				JsonHelper.writeString(generator, HORIZONTAL_ALIGNMENT_KEY, "right");
				break;

			case CENTER:
				JsonHelper.writeString(generator, HORIZONTAL_ALIGNMENT_KEY, "center");
				break;
			}

		}
		
		// Base-class properties follow the text-specific keys in the same object.
		super.writeProperties(generator);
		generator.writeEndObject();
		generator.close();

		return writer.toString();
	}

	@Override
	public Symbol copy() throws Exception {

		// The constructor builds a font from the size alone. The line after next replaces it with
		// this.font.copy(), so all the font's settings carry over.
		TextSymbol symbol = new TextSymbol(this.font.getSize(), this.text, this.color);
		symbol.horizontalAlignment = this.horizontalAlignment;
		symbol.verticalAlignment = this.verticalAlignment;  
		symbol.font = this.font.copy();
		symbol.copyFrom(this);
		
		return symbol;
	}

	
	/**
	 * The horizontal alignment of this text symbol.
	 * 
	 * @return the horizontal alignment of this text symbol.
	 */
	public HorizontalAlignment getHorizontalAlignment() 
	{
		return horizontalAlignment;
	}

	/**
	 * Set the horizontal alignment of this text symbol.
	 */
	public void setHorizontalAlignment(TextSymbol.HorizontalAlignment horizontalAlignment) 
	{
		this.horizontalAlignment = horizontalAlignment;
	}

	/**
	 * The vertical alignment of this text symbol.
	 * 
	 * @return The vertical alignment of this text symbol.
	 */
	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	/**
	 * Set the vertical alignment of this text symbol.
	 * 
	 * @param value the vertical alignment
	 */
	public void setVerticalAlignment(TextSymbol.VerticalAlignment value) {
		this.verticalAlignment = value;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Null checks are needed because color and text can be null, for example after
		// construction from a null node.
		result = prime * result + ((color == null) ? 0 : color.hashCode());
		result = prime * result + ((font == null) ? 0 : font.hashCode());
		result = prime
				* result
				+ ((horizontalAlignment == null) ? 0 : horizontalAlignment
						.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime
				* result
				+ ((verticalAlignment == null) ? 0 : verticalAlignment
						.hashCode());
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
		TextSymbol other = (TextSymbol) obj;
		if (color == null) {
			if (other.color != null)
				return false;
		} else if (!color.equals(other.color))
			return false;
		if (font == null) {
			if (other.font != null)
				return false;
		} else if (!font.equals(other.font))
			return false;
		// Enum constants are singletons, so identity comparison is correct here and for the
		// vertical alignment.
		if (horizontalAlignment != other.horizontalAlignment)
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (verticalAlignment != other.verticalAlignment)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "TextSymbol [Text=" + this.text
				+ ", Font=" + this.font + ", Color="
				+ this.color + ", Angle=" + this.angle + "]";
	}	
}
