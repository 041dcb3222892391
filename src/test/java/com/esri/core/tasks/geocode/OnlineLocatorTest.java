/*
 * Drives an online Locator built on the GeocodeServer of a local RestServer; the locator is
 * created once and shared by all tests. The tests cover find and geocode in blocking and callback
 * forms, reverse geocoding, batch geocoding and suggestions. Errors are checked in three forms: a
 * thrown EsriServiceException, a callback's onError, and a Future that fails with
 * ExecutionException.
 */
package com.esri.core.tasks.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.FindParameters;
import com.esri.core.internal.tasks.geocode.SuggestTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineLocatorTest {

  static RestServer server;
  static Locator locator;

  @BeforeClass
  public static void start() throws Exception {
    server = RestServer.start(0, Paths.get("stubs/data"));
    locator = Locator.createOnlineLocator(server.getUrl()
        + "/arcgis/rest/services/World/GeocodeServer");
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  @Test
  public void findReturnsTheMatchingCandidatesBestFirst() throws Exception {
    LocatorFindParameters params = new LocatorFindParameters("100 Main St Salem");
    // Asking for 4326 puts result locations in degrees, so x is compared with a longitude.
    params.setOutSR(SpatialReference.create(4326));
    List<LocatorGeocodeResult> found = locator.find(params);
    assertTrue(found.get(0).getAddress().contains("Salem"));
    assertEquals(-123.03, found.get(0).getLocation().getX(), 0.1);
    // Only the first and last scores are compared, which holds for a list sorted best first.
    assertTrue(found.get(0).getScore() >= found.get(found.size() - 1).getScore());
    // A LinkedHashMap keeps the address fields in the order they were put.
    Map<String, String> address = new LinkedHashMap<String, String>();
    address.put("Address", "1315 10th St");
    address.put("City", "Sacramento");
    assertEquals(38.5766, locator.geocode(address, null).get(0).getLocation().getY(), 1e-4);
    assertEquals("SingleLine", locator.getInfo().getSingleLineAddressField().getName());
  }

  @Test
  public void asyncFindReportsToTheCallback() throws Exception {
    final List<Object> heard = new java.util.ArrayList<Object>();
    CallbackListener<List<LocatorGeocodeResult>> callback = new CallbackListener<List<LocatorGeocodeResult>>() {
      public void onCallback(List<LocatorGeocodeResult> found) {
        heard.add(found.get(0).getAddress());
      }

      public void onError(Throwable e) {
        heard.add(e);
      }
    };
    // get waits for each call in turn, so the success is recorded before the error and heard can
    // be checked by index.
    locator.find(new LocatorFindParameters("900 Court St NE"), callback).get();
    // This locator points under /missing. With a callback, the error goes to onError and get
    // returns normally, since the test would otherwise stop here.
    Locator.createOnlineLocator(locator.getUrl() + "/missing").find(
        new LocatorFindParameters("900 Court St NE"), callback).get();
    assertTrue(((String) heard.get(0)).startsWith("900 Court St NE"));
    assertTrue(heard.get(1) instanceof EsriServiceException);
    // without a callback the error fails the Future
    try {
      // The cast gives the null argument the listener type in this call.
      Locator.createOnlineLocator(locator.getUrl() + "/missing").geocode(Collections.singletonMap("SingleLine",
          "900 Court St NE"), null, (CallbackListener<List<LocatorGeocodeResult>>) null).get();
      fail("no error from a missing locator");
    } catch (ExecutionException expected) {
    }
  }

  @Test
  public void reverseGeocodeFindsTheNearestAddressWithinTheDistance() throws Exception {
    SpatialReference wgs = SpatialReference.create(4326);
    // Both spatial references are 4326, so the point is given as longitude and latitude.
    LocatorReverseGeocodeResult r = locator.reverseGeocode(new Point(-122.68, 45.515), 500, wgs, wgs);
    assertEquals("Portland", r.getAddressFields().get("City"));
    try {
      // With the same distance, no address is found near 0, 0, and the locator throws a service
      // error rather than returning an empty result.
      locator.reverseGeocode(new Point(0, 0), 500, wgs, wgs);
      fail("an address in the ocean");
    } catch (EsriServiceException expected) {
    }
  }

  @Test
  public void batchGeocodeMatchesEachRecordAndMarksTheUnmatched() throws Exception {
    Map<String, String> a = Collections.singletonMap("SingleLine", "200 Broadway San Diego");
    Map<String, String> b = Collections.singletonMap("SingleLine", "nowhere at all");
    // Results keep the record order. The first record is matched near San Diego, and the unmatched
    // second is still returned, marked with Status U.
    BatchGeocodeResult result = locator.batchGeocode(Arrays.asList(a, b), null);
    assertEquals(-117.16, result.getLocations().get(0).getLocation().getX(), 0.01);
    assertEquals("U", result.getLocations().get(1).getAttributes().get("Status"));
  }

  @Test
  public void suggestCompletesPartialText() throws Exception {
    // FindParameters is filled through its public extraParams map, where the text entry holds the
    // partial input to complete.
    FindParameters params = new FindParameters();
    params.extraParams = Collections.singletonMap("text", "Court");
    List<LocatorSuggestionResult> suggestions = new SuggestTask(params,
        locator.getUrl(), null).suggest();
    assertTrue(suggestions.get(0).getText().startsWith("900 Court St NE"));
  }
}
