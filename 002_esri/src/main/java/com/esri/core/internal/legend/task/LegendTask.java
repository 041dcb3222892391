/*
 * Fetches the legend JSON of a map service URL with cached credentials and reads it as a stream.
 * Each object in the top-level "layers" array is parsed into a layer info, and its legend is
 * copied onto every given layer info with the same id. execute reports whether any legend entry
 * appeared.
 */
package com.esri.core.internal.legend.task;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.io.UserCredentials;

/** Reads a map service's legend (…/MapServer/legend) into the infos of its layers. */
public class LegendTask {

  private final ArcGISLayerInfo[] layers;

  private final String url;

  private final UserCredentials credentials;

  public LegendTask(ArcGISLayerInfo[] layers, String url, UserCredentials credentials) {
    this.layers = layers;
    this.url = url;
    this.credentials = credentials;
  }

  /** True when the service gave a legend; each layer of the service's answer gets its part. */
  public boolean execute() throws Exception {
    Map<String, String> params = new HashMap<String, String>();
    params.put("f", "json");
    JsonParser parser = JsonRequestHandler.fetchJson(url + "/legend", params,
        CredentialCache.forService(url, credentials));
    boolean found = false;
    // A reply that does not open with an object returns false without reading further.
    if (parser.nextToken() == JsonToken.START_OBJECT) {
      while (parser.nextToken() == JsonToken.FIELD_NAME) {
        String name = parser.getCurrentName();
        // Other fields, and a "layers" value that is not an array, are passed over whole by
        // skipChildren.
        if (parser.nextToken() == JsonToken.START_ARRAY && "layers".equals(name)) {
          while (parser.nextToken() == JsonToken.START_OBJECT) {
            ArcGISLayerInfo legend = ArcGISLayerInfo.fromJson(parser);
            // A null layers array still lets every entry be parsed, so the result can be true
            // although nothing was set.
            for (ArcGISLayerInfo layer : layers == null ? new ArcGISLayerInfo[0] : layers) {
              if (layer.getId() == legend.getId()) {
                layer.setLegend(legend.getLegend());
              }
            }
            // Any entry sets found, matched or not: an answer holding only layer id 7, with no
            // given layer of id 7, still returns true.
            found = true;
          }
        } else {
          parser.skipChildren();
        }
      }
    }
    return found;
  }
}
