package com.esri.core.symbol;

import com.esri.core.internal.util.JsonHelper;

import java.awt.Color;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * 
 * Abstract class for all 2D line symbols.
 *
 * @see com.esri.core.symbol.SimpleLineSymbol
 */
public abstract class LineSymbol implements Symbol 
{
    private static final String WIDTH = "width";

	private static final String COLOR = "color";

	private static final long serialVersionUID = 1L;
	
	/**
	 * Default is magenta with alpha 0, i.e. fully transparent. Its packed ARGB value is the
	 * fallback when the JSON has no "color".
	 */
	Color color = new Color (255, 0, 255, 0);
	float width;
	boolean enabled = true;
	
	public LineSymbol(JsonNode rootNode) throws Exception
	{
		// The JSON color is a packed ARGB int. The true flag keeps its top byte as alpha; without
		// it every parsed color would come out opaque.
		color = new Color (JsonHelper.getInt(rootNode, COLOR, color.getRGB()), true);
		// Width is held in pixels. The JSON carries points, converted back in writeProperties. A
		// missing width converts the current 0.
		width = SymbolHelper.pointsToPixels(JsonHelper.getFloat(rootNode, WIDTH, width));
	}
	
	public LineSymbol() 
	{
	}

	/**
	 * Gets the line color.
	 *
	 * @return the color
	 * @see #setColor(Color)
	 */
	public Color getColor() 
	{
		return color;
	}
	
	/**
	 * Sets the line color.
	 *
	 * @param color the new color
	 * @see #getColor()
	 */
	public void setColor (Color color) 
	{
		this.color = color;
	}
	
	/**
	 * Gets the symbol width.
	 *
	 * @return the symbol width
	 * @see #setWidth(float)
	 */
	public float getWidth () 
	{
		return width;
	}

	/**
	 * Sets the symbol width.
	 *
	 * @param width the new symbol width
	 * @see #getWidth()
	 */
	public void setWidth(float width) 
	{
		this.width = width;
	}

	/**
	 * Gets the alpha value of the line color.
	 *
	 * @return the alpha
	 * @see #setAlpha(int)
	 */
	public int getAlpha() 
	{
		return color.getAlpha();
	}

	/**
	 * Sets the alpha value of the line color:
	 * 0 indicates transparent and 255 indicates opaque.
	 *
	 * @param alpha the new alpha
	 * @see #getAlpha()
	 */
	public void setAlpha(int alpha) 
	{
		// 16777215 is 0xFFFFFF and keeps only RGB. For example, alpha 128 over 0xFF112233 gives
		// 0x80112233. Only the low 8 bits of alpha survive the shift, so 256 becomes 0.
		int colorWithoutAlpha = 16777215&color.getRGB();
		int newColor = (alpha<<24)|colorWithoutAlpha;
		this.color = new Color(newColor, true);    
	}

	void writeProperties(JsonGenerator writer) throws Exception
	{
		JsonHelper.writeInt(writer, COLOR, color.getRGB());
		JsonHelper.writeFloat(writer, WIDTH, (float) SymbolHelper.pixelsToPoints(width));
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + color.getRGB();
		result = (int) (prime * result + width);
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		LineSymbol other = (LineSymbol) obj;
		if (enabled != other.enabled)
		{
			return false;
		}
		if (!color.equals(other.color))
		{
			return false;
		}
		if (width != other.width)
		{
			return false;
		}
		return true;
	}
}
