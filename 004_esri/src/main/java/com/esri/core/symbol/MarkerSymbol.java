package com.esri.core.symbol;

import com.esri.core.internal.util.JsonHelper;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * 
 * MarkerSymbol is the base object for marker symbols such as PictureMarkerSymbol.
 * 
 */
public abstract class MarkerSymbol implements Symbol 
{
	private static final String ANGLE = "angle";
	private static final String ANGLE_ALIGNMENT = "angleAlignment";
	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";
	private static final String YOFFSET = "yoffset";
	private static final String XOFFSET = "xoffset";
	private static final long serialVersionUID = 1L;
	
	/**
	 * Offsets, width and height are held in pixels and converted from and to points at the JSON
	 * boundary. Angle is never converted.
	 */
	float offsetX;
	float offsetY;
	float width;
	float height;
	/**
	 * Alpha is neither read from nor written to JSON. It only takes part in equals, hashCode and
	 * copyFrom.
	 */
	int alpha = 255;
	float angle = 0;
	SymbolAlignment alignment = SymbolAlignment.SCREEN;

	/**
	 * Each key falls back to the field's current value, which here is the initializer default: 0
	 * for sizes, offsets and angle, and SCREEN for alignment.
	 */
	public MarkerSymbol(JsonNode jsonNode)
	{
		offsetX = SymbolHelper.pointsToPixels(JsonHelper.getFloat(jsonNode, XOFFSET, offsetX));
		offsetY = SymbolHelper.pointsToPixels(JsonHelper.getFloat(jsonNode, YOFFSET, offsetY));
		width = SymbolHelper.pointsToPixels(JsonHelper.getFloat(jsonNode, WIDTH, width));
		height = SymbolHelper.pointsToPixels(JsonHelper.getFloat(jsonNode, HEIGHT, height));
		angle = JsonHelper.getFloat(jsonNode,ANGLE,angle);
		alignment = SymbolAlignment.fromString(JsonHelper.getString(jsonNode, ANGLE_ALIGNMENT, alignment.toString()));
	}
	
	public MarkerSymbol()
	{

	}

	/**
	 * Gets the rotate angle.
	 *
	 * @return the angle
	 * @see #setAngle(float)
	 */
	public float getAngle() 
	{
		return angle;
	}

	/**
	 * Sets the rotate angle of the symbol.
	 *
	 * @param angle the new angle
	 * @see #getAngle()
	 */
	public void setAngle(float angle)
	{
		this.angle = angle;
	}

	/**
	 * Gets the angle alignment.
	 *
	 * @return the {@link SymbolAlignment} value of the marker angle
	 * @see #setAlignment(SymbolAlignment)
	 */
	public SymbolAlignment getAlignment() 
	{
		return alignment;
	}

	/**
	 * Sets the symbol alignment that will affect the angle of the symbol. 
	 * The default is {@link SymbolAlignment#SCREEN}.
	 *
	 * @param alignment the new angle alignment
	 * @throws RuntimeException if the alignment is null
	 * @see #getAlignment()
	 */
	public void setAlignment(SymbolAlignment alignment) 
	{
		// Keeping alignment non-null lets writeProperties call alignment.toString() without a
		// check.
		if (alignment == null)
			throw new RuntimeException("Alignment cannot be null");
		this.alignment = alignment;
	}

	/**
	 * Gets the width of the symbol bounding box.
	 *
	 * @return the width
	 * @see #setWidth(float)
	 */
	public float getWidth() 
	{
		return width;
	}

	/**
	 * Sets the width of the MarkerSymbol bounding box.
	 */
	protected void setWidth(float width)
	{
		this.width = width;
	}

	/**
	 * Gets the height of the symbol bounding box.
	 *
	 * @return the height
	 * @see #setHeight(float)
	 */
	public float getHeight() 
	{
		return height;
	}

	/**
	 * Sets the height of the MarkerSymbol bounding box.
	 */
	protected void setHeight(float height)
	{
		this.height = height;
	}

	/**
	 * Gets the x-offset that the symbol is displaced from the anchor position.
	 *
	 * @return the x-offset
	 * @see #setOffsetX(float)
	 */
	public float getOffsetX()
	{
		return offsetX;
	}

	/**
	 * Sets the x-offset that the symbol is displaced from the anchor position.
	 * The offset can be used to align the marker with its anchor.
	 *
	 * @param offsetX the new x-offset
	 * @see #getOffsetX()
	 */
	public void setOffsetX (float offsetX)
	{
		this.offsetX = offsetX;
	}

	/**
	 * Gets the y-offset that the symbol is displaced from the anchor position.
	 *
	 * @return the y-offset
	 * @see #setOffsetY(float)
	 */
	public float getOffsetY ()
	{
		return offsetY;
	}

	/**
	 * Sets the y-offset that the symbol is displaced from the anchor position.
	 * The offset can be used to align the marker with its anchor.
	 *
	 * @param offsetY the new y-offset
	 * @see #getOffsetY()
	 */
	public void setOffsetY(float offsetY)
	{
		this.offsetY = offsetY;
	}

	void writeProperties(JsonGenerator writer) throws Exception 
	{
		JsonHelper.writeFloat(writer, XOFFSET, (float) SymbolHelper.pixelsToPoints(offsetX));
		JsonHelper.writeFloat(writer, YOFFSET, (float) SymbolHelper.pixelsToPoints(offsetY));
		JsonHelper.writeFloat(writer, WIDTH, (float) SymbolHelper.pixelsToPoints(width));
		JsonHelper.writeFloat(writer, HEIGHT, (float) SymbolHelper.pixelsToPoints(height));
		JsonHelper.writeFloat(writer, ANGLE, angle);
		// Angle is written exactly as stored, with no point conversion, matching how the
		// constructor reads it.
		JsonHelper.writeString(writer, ANGLE_ALIGNMENT, alignment.toString());
	}

    @Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alignment == null) ? 0 : alignment.hashCode());
		result = prime * result + alpha;
		// floatToIntBits keeps hashCode consistent with equals: NaN matches NaN, while 0.0f and
		// -0.0f differ.
		result = prime * result + Float.floatToIntBits(angle);
		result = prime * result + Float.floatToIntBits(height);
		result = prime * result + Float.floatToIntBits(offsetX);
		result = prime * result + Float.floatToIntBits(offsetY);
		result = prime * result + Float.floatToIntBits(width);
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
		MarkerSymbol other = (MarkerSymbol) obj;
		if (alignment != other.alignment)
		{
			return false;
		}
		if (alpha != other.alpha)
		{
			return false;
		}
		if (Float.floatToIntBits(angle) != Float.floatToIntBits(other.angle))
		{
			return false;
		}
		if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
		{
			return false;
		}
		if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX))
		{
			return false;
		}
		if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY))
		{
			return false;
		}
		if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
		{
			return false;
		}
		return true;
	}

    /**
     * This copies every field that equals compares, so a copy of the same class compares equal to
     * its source. The alignment reference is shared.
     */
    void copyFrom(MarkerSymbol other)
    {
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.width = other.width;
        this.height = other.height;
        this.alpha = other.alpha;
        this.angle = other.angle;
        this.alignment = other.alignment;
    }
}
