package com.esri.core.internal.value;

import com.esri.core.internal.io.handler.JsonHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RestInfo implements Serializable {	
	private static final long serialVersionUID = 1L;
	
	String owningSystemURL = null;
	String owningTenant = null;
	String currentVersion = null;
	boolean isTokenBasedSecurity = false;
	String tokenServicesUrl = null;
		
	/**
	 * The cache is keyed by REST root URL and shared by all callers. Insertion order is kept.
	 * Nothing in this class removes entries.
	 */
	private static Map<String, RestInfo> restInfos =
			Collections.synchronizedMap(new LinkedHashMap<String, RestInfo>());		

	/**
	 * Get the owningSystemUrl from the restinfo object
	 */
	public String getOwningSystemURL() {
		return owningSystemURL;
	}
	
	public void setOwningSystemURL(String owningSystemURL) {
		this.owningSystemURL = owningSystemURL;
	}

	public String getTokenServicesUrl() {
		return tokenServicesUrl;
	}
	
	public void setTokenServicesUrl(String tokenServicesUrl) {
		this.tokenServicesUrl = tokenServicesUrl;
	}
	
	public String getOwningTenant() {
		return owningTenant;
	}
	
	/**
	 * Get RestInfo for the REST root of the given service URL; results are cached per root.
	 * @param serviceUrl
	 *            URL of a service below the REST root
	 * @throws Exception
	 */
	public static RestInfo getRestInfo(String serviceUrl) throws Exception {
		// Cuts the URL just after the first "/rest/" past the host; 6 is the length of "/rest/".
		// For example, ".../arcgis/rest/services/Map/MapServer" becomes ".../arcgis/rest/".
		String restUrl = serviceUrl.substring(0, serviceUrl.indexOf("/rest/", serviceUrl.indexOf("//") + 2) + 6);
		RestInfo ri = restInfos.get(restUrl);
		// get and put are separate calls. Two threads that miss at the same time both fetch, and
		// the later put replaces the earlier one. A stored null counts as a miss, so it is fetched
		// again.
		if (ri == null) {
			ri = RestInfo.fromJson(JsonHandler.request(restUrl + "info", new HashMap<String, String>()));
			restInfos.put(restUrl, ri);
		}
		return ri;
	}
	
	/**
	 * Creates the REST Endpoint Metadata usually associated with a ArcGIS REST mapsServer..
	 * 
	 * @param jp
	 *            JSON parser
	 * @throws Exception
	 */
	public static RestInfo fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}
		String fieldname;
		RestInfo info = new RestInfo();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				fieldname = jp.getCurrentName();
				jp.nextToken();
				// The JSON key "owningSystemUrl" fills the field spelled owningSystemURL.
				if (fieldname.equals("owningSystemUrl")){
					info.owningSystemURL = jp.getText();
				}else if (fieldname.equals("owningTenant")){
					info.owningTenant = jp.getText();
				}else if (fieldname.equals("currentVersion")){
					info.currentVersion  = jp.getText();
				}else if (fieldname.equals("authInfo")){
					// Only token settings are read from authInfo, and only when its value is an
					// object. Other keys inside it are skipped.
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							fieldname = jp.getCurrentName();
							jp.nextToken();
							if (fieldname.equals("tokenServicesUrl")){
								info.tokenServicesUrl = jp.getText();
							}else if (fieldname.equals("isTokenBasedSecurity")){
								info.isTokenBasedSecurity = jp.getBooleanValue();
							}else {
								jp.skipChildren();
							}
						}
					}
				}else {
					jp.skipChildren();
				}
			}
		
		return info;
	}
}
