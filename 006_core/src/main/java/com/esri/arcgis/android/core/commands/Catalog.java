/*
 * Parses a JSON catalog listing into its version string, folder names and services, and turns each
 * service name into a URL under the given server. The parser must already be on the object's
 * START_OBJECT token. fromJson then walks the fields, and an "error" field becomes a thrown
 * Exception carrying its code and message.
 */
package com.esri.arcgis.android.core.commands;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents an ArcGIS/REST living catalog.
 */
public class Catalog implements Serializable {
	private static final long serialVersionUID = 1L;
	private String url;
	private String currentVersion;
	/**
	 * folder and service stay null unless the JSON contains the matching array.
	 */
	private List<String> folder;
	private List<Service> service;

	public Catalog(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public List<String> getFolder() {
		return folder;
	}

	public List<Service> getService() {
		return service;
	}

	public static Catalog fromJson(JsonParser jp, String server) throws Exception {
		
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}
		
		String fieldName;
		Catalog ret = new Catalog(server);
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();

			// fetch the next token since we have field name by now
			jp.nextToken();
			// Nothing parsed so far is returned. The code and message stay empty when the error
			// value is not an object.
			if ("error".equals(fieldName)) { //$NON-NLS-1$
				String code = ""; //$NON-NLS-1$
				String message = ""; //$NON-NLS-1$
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						if ("code".equals(jp.getCurrentName())) { //$NON-NLS-1$
							code = jp.getText();
						}
						if ("message".equals(jp.getCurrentName())) { //$NON-NLS-1$
							message = jp.getText();
						}
					}
				}
				throw new Exception("Code = " + code + "\nMessage = " + message); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("currentVersion".equals(fieldName)) { //$NON-NLS-1$
				ret.currentVersion = jp.getText();
			} else if ("folders".equals(fieldName)) { //$NON-NLS-1$
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					ret.folder = new ArrayList<String>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						ret.folder.add(jp.getText());
					}
				}
			} else if ("services".equals(fieldName)) { //$NON-NLS-1$
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					ret.service = new ArrayList<Service>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Service service = Service.fromJson(jp);
						String name = service.getName();
						// Only the part after the last slash is kept, so a name "Base/Roads" with
						// server S gives the URL "S/Roads".
						int index = name.lastIndexOf('/');
						if (index > -1)
							name = name.substring(index+1, name.length());
						service.setUrl(server + "/" + name); //$NON-NLS-1$
						ret.service.add(service);
					}
				}
			} else {
				// ignore fields that you are not interested in, that way you can
				// be forwards compatible with changes to the json schema!
				jp.skipChildren();
			}
		}
		// Reached once the loop sees the catalog's END_OBJECT, which leaves the parser on that
		// token.
		return ret;
	}
}
