package com.esri.core.internal.io.handler;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMapLayer;

/**
 * Finds the layers of a web map whose server the portal signs in to (here: on the portal's host),
 * and hands them the portal's credentials.
 */
public class FederatedServerHandler {

  private final Map<String, UserCredentials> credentials = new ConcurrentHashMap<String, UserCredentials>();

  public void checkFederatedServer(Portal portal, WebMapLayer layer) throws Exception {
    String url = layer.getUrl();
    if (url != null && url.startsWith("http") && portal.getCredentials() != null
        && new URL(url).getHost().equalsIgnoreCase(new URL(portal.getUrl()).getHost())) {
      credentials.put(url, portal.getCredentials());
    }
  }

  /** The portal's credentials for a federated layer's URL, else null. */
  public UserCredentials getCredentials(String url) {
    return url == null ? null : credentials.get(url);
  }
}
