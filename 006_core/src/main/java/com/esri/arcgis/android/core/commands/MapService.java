/*
 * Holds two facts read from a map service's JSON description: whether it has a tileInfo member,
 * and the wkid of its spatial reference. fromJson streams the tokens of one object and stops as
 * soon as both facts are found.
 */
package com.esri.arcgis.android.core.commands;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Map service description: tiling and spatial reference
 * 
 */
public class MapService implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean tile;
	private String wkid;
	
	public boolean isTile() {
		return tile;
	}

	public void setTile(boolean tile) {
		this.tile = tile;
	}

	/**
	 * parse a json string to map service item
	 *
	 * @param parser the json parser
	 * @throws Exception 
	 */
	public static MapService fromJson(JsonParser parser) throws Exception{
		// The caller must already have advanced the parser onto the object's opening brace, or the
		// result is null.
		if(parser.getCurrentToken()!=JsonToken.START_OBJECT)
			return null;
		
		MapService ret = new MapService();
		// Set by whichever of the two facts is found first, so the second one returns at once; for
		// example, in an object with a spatialReference wkid of 4326 followed by tileInfo, the
		// wkid sets this flag and tileInfo returns with the parser still on tileInfo's opening
		// brace.
		boolean adjudicated = false;
		ret.tile = false;
		while(parser.nextToken()!=JsonToken.END_OBJECT){
			String lastToken= parser.getCurrentName();
			parser.nextToken();
			if("tileInfo".equals(lastToken)){
				ret.tile = true;
				if(adjudicated)return ret;
				adjudicated = true;
				parser.skipChildren();
			}else if("spatialReference".equals(lastToken)){
				while(parser.nextToken()!=JsonToken.END_OBJECT){
					// The loop's nextToken lands on a field name and this call moves to its value,
					// so getCurrentName and getText then describe the same field.
					parser.nextToken();
					if("wkid".equals(parser.getCurrentName())){
						ret.setWkid(parser.getText());	
						if(adjudicated)return ret;
						adjudicated = true;
					}
				}
			}else{
				parser.skipChildren();
			}
		}
		return ret;
	}

	public void setWkid(String wkid) {
		this.wkid = wkid;
	}

	public String getWkid() {
		return wkid;
	}

}
