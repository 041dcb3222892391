package com.esri.core.symbol;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * 
 * 
 * Abstract class for all 2D fill symbols
 *
 */
public abstract class FillSymbol implements Symbol
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the "outline" key is read here. When it is absent the outline stays null, and when
	 * present it is always parsed as a SimpleLineSymbol.
	 */
	public FillSymbol(JsonNode jsonNode) throws Exception
	{
		JsonNode outlineNode = jsonNode.get("outline");
		if (outlineNode != null)
			outline = new SimpleLineSymbol(outlineNode);
	}

	public FillSymbol() 
	{}

	LineSymbol outline = null;

	/**
	 * Gets the outline.
	 *
	 * @return the outline
	 * @see #setOutline(LineSymbol)
	 */
	public LineSymbol getOutline() 
	{
		return outline;
	}

	/**
	 * Sets the outline.
	 *
	 * @param outline the new {@link LineSymbol} object
	 * @see #getOutline()
	 */
	public void setOutline(LineSymbol outline)
	{
		this.outline = outline;
	}

	void writeProperties(JsonGenerator writer) throws Exception 
	{
		if (outline != null) 
		{
			writer.writeFieldName("outline");
			//we are done with the property name
			writer.writeRaw(':');
			//write in raw format, otherwise it will convert it to string type
			writer.writeRaw(outline.toJson());
		}
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((outline == null) ? 0 : outline.hashCode());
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
		// Equality requires the exact same runtime class. A null outline equals only another null
		// outline.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		FillSymbol other = (FillSymbol) obj;
		if (outline == null) 
		{
			if (other.outline != null)
			{
				return false;
			}
		} 
		else if (!outline.equals(other.outline))
		{
			return false;
		}
		return true;
	}
}
