/*
 * Keeps a symbol as the JSON text of the node it was built from and returns that text unchanged
 * from toJson; copy shares the same string, and a null node leaves json null.
 */
package com.esri.core.symbol;

import org.codehaus.jackson.JsonNode;

public class MultiLayerSymbol implements Symbol 
{
	public static String TYPE_PREFIX = "CIM";

	private static final long serialVersionUID = 1L;

	private String json;

	MultiLayerSymbol ()
	{
	}
	
	public MultiLayerSymbol(JsonNode jsonNode)
	{
		if(jsonNode != null)
		{
			json = jsonNode.toString();
		}
	}

	@Override
	public String toJson() throws Exception
	{
		return json;
	}

	@Override
	public MultiLayerSymbol copy() throws Exception
	{
		MultiLayerSymbol sym = new MultiLayerSymbol();
		sym.json = this.json;
		return sym;
	}
}
