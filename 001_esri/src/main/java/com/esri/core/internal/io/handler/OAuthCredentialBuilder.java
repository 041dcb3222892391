package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMapLayer;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the credentials that the layers of a web map opened with, by layer URL, and hands a
 * portal's credentials on to the layers on the portal's own server or on a server federated with
 * it.
 */
public class OAuthCredentialBuilder {

	private final Map<String, UserCredentials> credentials = new HashMap<String, UserCredentials>();

	private final Map<String, Portal> portals = new HashMap<String, Portal>();

	private final Map<String, WebMapLayer> layers = new HashMap<String, WebMapLayer>();

	/**
	 * Notes the portal of the web map that holds the layer, for a later {@link #findCredentials}.
	 */
	public synchronized void prepareLayer(Portal portal, WebMapLayer layer) {
		if (portal != null && layer != null && layer.getUrl() != null) {
			portals.put(layer.getUrl(), portal);
			layers.put(layer.getUrl(), layer);
		}
	}

	/**
	 * The credentials kept for the URL; else, for a layer prepared with a portal that has
	 * credentials, the portal's credentials when the layer is on the portal's server or on a
	 * server federated with the portal (which asks the layer's server); else null.
	 */
	public UserCredentials findCredentials(String url) throws Exception {
		Portal portal;
		WebMapLayer layer;
		synchronized (this) {
			if (credentials.get(url) != null)
				return credentials.get(url);
			portal = portals.get(url);
			layer = layers.get(url);
		}
		if (portal == null || portal.getCredentials() == null)
			return null;
		if (!isSameServer(portal.getUrl(), url) && (layer.fetchOwningSystemURL() == null
				|| !layer.isFederated(portal.getUrl())))
			return null;
		putCredentials(url, portal.getCredentials());
		return portal.getCredentials();
	}

	public synchronized boolean hasCredentials(String url) {
		return credentials.get(url) != null;
	}

	public synchronized void putCredentials(String url, UserCredentials userCredentials) {
		credentials.put(url, userCredentials);
	}

	/**
	 * Whether both URLs name the same host (case and protocol aside); false when either cannot be
	 * read.
	 */
	public static boolean isSameServer(String url1, String url2) {
		try {
			String host = new URI(url1.trim()).getHost();
			return host != null && host.equalsIgnoreCase(new URI(url2.trim()).getHost());
		} catch (Exception e) {
			return false;
		}
	}
}
