/*
 * Attaches user credentials to a normalized service URL and registers them with HttpHandler as the
 * credential provider for that URL. During construction the URL is cut back to its base MapServer,
 * FeatureServer or ImageServer endpoint and upgraded to https when SSL is required, and an https
 * URL in turn marks the credentials as SSL-required. A small static table of at most five entries
 * remembers token service URLs per normalized service URL, so later instances for the same service
 * can pick them up.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceCredentials {

	public String serviceURL;
	public final UserCredentials userCredentials;

	
	/**
	 * Normalization runs before registration, so the provider is stored under the trimmed,
	 * possibly https, URL and not the raw one.
	 */
	ServiceCredentials(String serviceURL, UserCredentials usrCred) throws EsriSecurityException{
		this.userCredentials = usrCred;
		StringBuilder buffer = new StringBuilder(serviceURL);
		verify(buffer, userCredentials);
		this.serviceURL = buffer.toString();
		HttpHandler.setCredentialProvider(this.serviceURL, userCredentials);
		
	}

    public static ServiceCredentials getInstance(
            String serviceURL, UserCredentials usrCred) throws EsriSecurityException {

        // A null or blank URL yields null without clearing anything.
        if (serviceURL == null || (serviceURL.trim().length() <= 0)) {
            return null;
        }

        ServiceCredentials serviceCred = null;
        
        if (usrCred != null && !usrCred.isEmpty()) {
            // create a new instance;
            serviceCred = new ServiceCredentials(serviceURL, usrCred);
        }
        
        if(serviceCred == null){
            // Null or empty credentials clear any provider cached for the URL as passed, without
            // normalizing it, and return null.
            clearCachedCredentials(serviceURL);
        }

        return serviceCred;
    }

    public static void clearCachedCredentials(String serviceURL) throws EsriSecurityException {
        HttpHandler.setCredentialProvider(serviceURL, null);
    }
	
	
	private final static String[] ServerType = new String[]{
		
		"/MapServer",
		"/FeatureServer",
		"/ImageServer"
	};
	
	/**
	 * Only the first server type found in the URL is considered. For example,
	 * ".../FeatureServer/0/query" matches the layer pattern and is cut after the last
	 * "/FeatureServer". A bare ".../FeatureServer", with no layer number after it, returns
	 * unchanged.
	 */
	private final static void lookupServiceURL(StringBuilder buffer){
		String url = buffer.toString();
		for(String type:  ServerType){
			int[] indices = new int[]{url.indexOf(type)};
 		
			if(indices[0] == -1)
				continue;
			
			if(!url.matches(".+" + type + "/\\d+.*"))
				return;
			
			indices[0] = buffer.lastIndexOf(type);
			if(indices[0] > -1){
				buffer.delete(indices[0]+type.length(), buffer.length());
				break;
			}	
		}
	}
	
	private final static void changeToHTTPSIfNeeded(StringBuilder buffer, UserCredentials usrCreds){
		// Replaces the five characters "http:" with "https:". The check after it then sees https
		// either way and sets the flag.
		if(usrCreds.isSSLRequired() && buffer.indexOf("http:") == 0)
			buffer.replace(0, 5, "https:");
		
		// Side effect: any https URL passing through here marks the credentials as SSL-required,
		// so later http URLs are upgraded too.
		if(buffer.indexOf("https:") == 0){
			usrCreds.setSSLRequired(true);
		}
	}
	
	public final String changeToHTTPSIfNeeded(String requestURL){
		if(requestURL == null)
			return requestURL;
		
		StringBuilder buffer = new StringBuilder(requestURL);
		changeToHTTPSIfNeeded(buffer, userCredentials);
		return buffer.toString();
	}
	
	/**
	 * Passing false does not downgrade the URL. If serviceURL already starts with https:, the flag
	 * is set back to true by the helper.
	 */
	final void setSSLRequired(boolean ssl){
		userCredentials.setSSLRequired(ssl);
		StringBuilder buffer = new StringBuilder(serviceURL);
		changeToHTTPSIfNeeded(buffer, userCredentials);
		serviceURL = buffer.toString();
	}
	
	private final static void verify(StringBuilder buffer, UserCredentials usrCreds){
		lookupServiceURL(buffer);
		changeToHTTPSIfNeeded(buffer, usrCreds);
		usrCreds.verifyAuthenticationType();
		
	}
	

	/**
	 * Insertion-ordered map that drops its oldest entry as soon as a sixth is added, so it never
	 * holds more than five.
	 */
	static class FixedSizeMap<K,V> extends LinkedHashMap<K,V>{
	    private static final long serialVersionUID = 1L;
	    private final static int MAX_ENTRIES = 5;
	    @Override
	    protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
	       return size() > MAX_ENTRIES;
	    }
	 }
	
	
	private final static Map<String,String> tokenServicesTable = 
			Collections.synchronizedMap(new FixedSizeMap<String,String>());	 
	

    void setTokenServiceUrl(String tokenServiceUrl) {
        if (tokenServiceUrl != null) {
            this.userCredentials.setTokenServiceUrl(tokenServiceUrl);
            // Keyed by the normalized service URL and shared by every instance, so a later
            // instance for the same service can recover the URL.
            tokenServicesTable.put(serviceURL, tokenServiceUrl);
            this.userCredentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
        }
    }

	final String getTokenServiceUrl() {
		String tokenServiceUrl = this.userCredentials.getTokenServiceUrl();
		String _tmp_tokenServiceUrl = tokenServicesTable.get(serviceURL);
		// The cached value is used only when the credentials have no token service URL of their
		// own. Adopting it also switches authentication to TOKEN.
		if(_tmp_tokenServiceUrl != null && tokenServiceUrl == null){
			this.userCredentials.setTokenServiceUrl(_tmp_tokenServiceUrl);
			this.userCredentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
		}
		return this.userCredentials.getTokenServiceUrl();
	}
}
