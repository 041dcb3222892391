/*
 * Holds the font settings of a text symbol and converts them to and from the symbol JSON's "font"
 * object. It starts from Arial, size 10 and the normal, none-decorated constants. The JSON
 * constructor overrides only the keys it can read. The copy, equals and hashCode methods all cover
 * the same five fields, so a copy compares equal to its source.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonHelper;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Objects;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The font of a text symbol, as the symbol JSON's "font" object holds it: family, size, weight,
 * style and decoration.
 */
class TextFont implements Serializable {
	private static final long serialVersionUID = 1L;

	private String family = "Arial";
	private float size = 10;
	private FontWeight weight = FontWeight.NORMAL;
	private FontStyle style = FontStyle.NORMAL;
	private FontDecoration decoration = FontDecoration.NONE;

	TextFont() {
	}

	/**
	 * Reads the "font" object of a text symbol's JSON; keys it lacks keep their defaults.
	 */
	TextFont(JsonNode symbol) {
		// A null symbol, or a symbol without a "font" object, leaves every default in place.
		JsonNode font = symbol == null ? null : symbol.get("font");
		if (font == null || !font.isObject())
			return;
		family = JsonHelper.getString(font, "family", family);
		size = JsonHelper.getFloat(font, "size", size);
		// An absent or unrecognised weight name makes fromString return null, so the current value
		// is kept; the same applies to style and decoration below.
		FontWeight w = FontWeight.fromString(JsonHelper.getString(font, "weight"));
		weight = w == null ? weight : w;
		FontStyle s = FontStyle.fromString(JsonHelper.getString(font, "style"));
		style = s == null ? style : s;
		FontDecoration d = FontDecoration.fromString(JsonHelper.getString(font, "decoration"));
		decoration = d == null ? decoration : d;
	}

	String getFamily() {
		return family;
	}

	void setFamily(String family) {
		this.family = family;
	}

	float getSize() {
		return size;
	}

	void setSize(float size) {
		this.size = size;
	}

	FontWeight getWeight() {
		return weight;
	}

	void setWeight(FontWeight weight) {
		this.weight = weight;
	}

	FontStyle getStyle() {
		return style;
	}

	void setStyle(FontStyle style) {
		this.style = style;
	}

	FontDecoration getDecoration() {
		return decoration;
	}

	void setDecoration(FontDecoration decoration) {
		this.decoration = decoration;
	}

	String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonHelper.createGenerator(writer);
		g.writeStartObject();
		JsonHelper.writeString(g, "family", family);
		g.writeNumberField("size", size);
		// A constant set to null through its setter is passed to writeString as null rather than
		// as a name.
		JsonHelper.writeString(g, "weight", weight == null ? null : weight.getValue());
		JsonHelper.writeString(g, "style", style == null ? null : style.getValue());
		JsonHelper.writeString(g, "decoration", decoration == null ? null : decoration.getValue());
		g.writeEndObject();
		g.close();
		return writer.toString();
	}

	TextFont copy() {
		// Strings and enum constants are immutable, so copying the references gives a fully
		// independent font.
		TextFont font = new TextFont();
		font.family = family;
		font.size = size;
		font.weight = weight;
		font.style = style;
		font.decoration = decoration;
		return font;
	}

	@Override
	public int hashCode() {
		return Objects.hash(family, size, weight, style, decoration);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TextFont))
			return false;
		TextFont other = (TextFont) obj;
		// Enum fields are compared by identity, which is correct for constants. The size is
		// compared as a primitive float.
		return Objects.equals(family, other.family) && size == other.size && weight == other.weight
				&& style == other.style && decoration == other.decoration;
	}
}
