package com.esri.arcgis.android.core.commands;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One service of a catalog: its name and type as the catalog lists them, the URL the catalog
 * gives it, and the map service description once fetched.
 */
public class Service implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String type;
	private String url;
	private MapService mapService;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public MapService getMapService() {
		return mapService;
	}

	public void setMapService(MapService mapService) {
		this.mapService = mapService;
	}

	/**
	 * Reads a {"name":..,"type":..} object, the parser on its START_OBJECT, up to its END_OBJECT.
	 */
	public static Service fromJson(JsonParser jp) throws Exception {
		Service ret = new Service();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();
			if ("name".equals(fieldName)) { //$NON-NLS-1$
				ret.name = jp.getText();
			} else if ("type".equals(fieldName)) { //$NON-NLS-1$
				ret.type = jp.getText();
			} else {
				jp.skipChildren();
			}
		}
		return ret;
	}
}
