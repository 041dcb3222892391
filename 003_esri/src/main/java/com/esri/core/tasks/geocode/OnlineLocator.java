/*
 * Runs geocoding operations against one geocode service URL. getInfo fetches the URL itself.
 * geocode and find both call "/findAddressCandidates" through FindParameters and read the answer's
 * "candidates" array into results. Reverse and batch geocoding are handed to their own tasks with
 * the raw credentials. The JSON requests instead go through a CredentialCache built for the URL
 * and credentials.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.geocode.BatchGeocodeParameters;
import com.esri.core.internal.tasks.geocode.BatchGeocodeTask;
import com.esri.core.internal.tasks.geocode.FindParameters;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeParameters;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeTask;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A locator on a geocode service (…/GeocodeServer). Without a URL it uses the one that the system
 * property "esri.locator.url" names.
 */
class OnlineLocator extends Locator {
  private final String url;
  private final UserCredentials credentials;

  OnlineLocator() {
    // The system property is read once, when the locator is made. Changing it later does not
    // affect this locator.
    this(System.getProperty("esri.locator.url"));
  }

  OnlineLocator(String url) {
    this(url, null);
  }

  OnlineLocator(String url, UserCredentials credentials) {
    this.url = url;
    this.credentials = credentials;
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public LocatorServiceInfo getInfo() throws Exception {
    return LocatorServiceInfo.fromJson(JsonRequestHandler.fetchJson(url, null, credentials()));
  }

  @Override
  public List<LocatorGeocodeResult> geocode(Map<String, String> address, List<String> outFields)
      throws Exception {
    // The cast decides which three-argument overload receives the null spatial reference.
    return geocode(address, outFields, (SpatialReference) null);
  }

  @Override
  public List<LocatorGeocodeResult> geocode(Map<String, String> address, List<String> outFields,
      SpatialReference outSR) throws Exception {
    FindParameters params = new FindParameters();
    // The address fields are copied into a new LinkedHashMap that keeps the caller's map's
    // iteration order. The caller's map itself is not stored.
    params.extraParams = new LinkedHashMap<String, String>(address);
    params.outFieldNames = outFields;
    params.outSpatialReference = outSR;
    return candidates(JsonRequestHandler.fetchJson(url + "/findAddressCandidates",
        params.generateRequestParams(), credentials()), "candidates");
  }

  @Override
  public List<LocatorGeocodeResult> find(LocatorFindParameters findParams) throws Exception {
    FindParameters params = new FindParameters();
    params.extraParams = new HashMap<String, String>();
    params.extraParams.put("SingleLine", findParams.getText());
    // Only a positive maximum is sent. For example, 5 is sent as "5", while the default 0 sends
    // nothing.
    if (findParams.getMaxLocations() > 0) {
      params.extraParams.put("maxLocations", String.valueOf(findParams.getMaxLocations()));
    }
    params.outFieldNames = findParams.getOutFields();
    params.outSpatialReference = findParams.getOutSR();
    // instanceof is false for null and for any other geometry type. In those cases both the extent
    // and its inSR are left out.
    if (findParams.getSearchExtent() instanceof Envelope) {
      params.searchExtent = (Envelope) findParams.getSearchExtent();
      params.extentSpatialReference = findParams.getInSR();
    }
    return candidates(JsonRequestHandler.fetchJson(url + "/findAddressCandidates",
        params.generateRequestParams(), credentials()), "candidates");
  }

  @Override
  public LocatorReverseGeocodeResult reverseGeocode(Point location, double distance)
      throws Exception {
    // With null spatial references, the location's and the answer's spatial references are left to
    // ReverseGeocodeTask and the service.
    return reverseGeocode(location, distance, null, null);
  }

  @Override
  public LocatorReverseGeocodeResult reverseGeocode(Point location, double distance,
      SpatialReference inSR, SpatialReference outSR) throws Exception {
    ReverseGeocodeParameters params = new ReverseGeocodeParameters();
    params.location = location;
    params.distance = distance;
    params.locationSpatialReference = inSR;
    params.outSpatialReference = outSR;
    return new ReverseGeocodeTask(params, url, credentials).reverseGeocode();
  }

  @Override
  public BatchGeocodeResult batchGeocode(List<Map<String, String>> address,
      SpatialReference outSR) throws Exception {
    BatchGeocodeParameters params = new BatchGeocodeParameters();
    params.records = address;
    params.outSpatialReference = outSR;
    return new BatchGeocodeTask(params, url, credentials).geocode();
  }

  private CredentialCache credentials() throws Exception {
    // A CredentialCache is looked up for every JSON request, using this locator's URL and
    // credentials.
    return CredentialCache.forService(url, credentials);
  }

  /** Reads the results array under the given key of a response on its START_OBJECT. */
  private static List<LocatorGeocodeResult> candidates(JsonParser jp, String key)
      throws Exception {
    List<LocatorGeocodeResult> list = new ArrayList<LocatorGeocodeResult>();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      jp.nextToken();
      if (key.equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          LocatorGeocodeResult r = LocatorGeocodeResult.fromJson(jp);
          if (r != null) {
            list.add(r);
          }
        }
      } else {
        jp.skipChildren();
      }
    }
    return list;
  }
}
