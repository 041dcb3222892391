/*
 * Places geocoding results on a MapView. Screen coordinates are turned into map points and
 * projected to WGS84 before a locator is queried. showLocation and the latitude/longitude
 * showAddress run their lookup on the shared task thread pool, call the optional callback on that
 * worker thread, and post marker drawing to the map. Every entry point returns null and does
 * nothing when the map is absent or not loaded; otherwise it returns the Future of the lookup.
 */
package com.esri.core.tasks.ags.geocode;

import android.graphics.drawable.Drawable;

import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutor;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.geocode.Locator;
import com.esri.core.tasks.geocode.LocatorFindParameters;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class GeocodeHelper {
  /**
   * Fixed value passed as the tolerance argument of every reverseGeocode call made in showAddress.
   */
  private static final int TOLERANCE = 100;

  public static Future<LocatorReverseGeocodeResult> findAddress(final float x, final float y,
      final Locator locator, final MapView map, final CallbackListener<LocatorReverseGeocodeResult> callback) {

	if (map == null || !map.isLoaded()) {
		return null;  
	}  
    // Screen x/y becomes a map point, which is projected from the map's spatial reference into
    // WGS84 so that its Y and X can be passed as latitude and longitude.
    Point mapPoint = map.toMapPoint(x, y);
    SpatialReference srWgs84 = SpatialReference.create(SpatialReference.WKID_WGS84);
    Point wgspoint = (Point)GeometryEngine.project(mapPoint, map.getSpatialReference(), srWgs84);
    return Locator.findAddress(wgspoint.getY(), wgspoint.getX(), locator, callback);
  }
  
  public static Future<List<LocatorGeocodeResult>> showLocation(final String name,
	      final  Locator locator, final MapView map,final Drawable icon,final int numToShow,
	      final CallbackListener<List<LocatorGeocodeResult>> callback) {   
	  if (map == null || !map.isLoaded()) {
			return null;  
      }
	  return TaskExecutor.threadPool.submit(new Callable<List<LocatorGeocodeResult>>() {
	      public List<LocatorGeocodeResult> call() {
	    	final List<LocatorGeocodeResult> results;
	        List<LocatorGeocodeResult> geocodeResult;
	        // A count below 1 yields a null result without querying the locator or calling the
	        // callback.
	        if(numToShow<1){
	          return null;
	        }
	        try {
	          // When no locator is given, an online locator is created for this lookup.
	          Locator locatorUsed = locator != null ? locator : Locator.createOnlineLocator();
	          
	          LocatorFindParameters findParams = new LocatorFindParameters(name);
	          findParams.setMaxLocations(numToShow);
	          geocodeResult = locatorUsed.find(findParams);
	          // Final copy of the result, so that the posted Runnable can read it.
	          results = geocodeResult;
	          // If the worker thread has been interrupted, the result is returned without calling
	          // the callback or adding markers.
	          if (Thread.currentThread().isInterrupted()) {
	            return geocodeResult;
	          }

	          // The callback runs on the pool thread before any marker is drawn; only marker
	          // creation is posted to the map.
	          if (callback != null) {
	                    callback.onCallback(geocodeResult);
	                }
	          if (geocodeResult != null && geocodeResult.size() > 0) 
	          {
	        	  map.post(new Runnable() {
	                  public void run() {
			        	  for(int i=0; i<results.size(); i++)
			        	  {
			        		  LocatorGeocodeResult result = results.get(i);
			        		  // Each result gets one marker at its location, labelled with its
			        		  // address.
			        		  map.addMarkerGraphic(result.getLocation().getY(), result.getLocation().getX(), result.getAddress(),null,null,icon,false, 1);
			        	  }
	                  }
	        	  });
	      	      
	          }
	          return geocodeResult;
	        } catch (final Exception e) {
	          if (callback != null) {
	            callback.onError(e);
	          }
	        }
	        return null;
	      }
	    });
  }

  public static Future<LocatorReverseGeocodeResult> showAddress(final float x, final float y,
      final Locator locator, final MapView map,final Drawable icon,final String[] fieldsToShow, final CallbackListener<LocatorReverseGeocodeResult> callback) {

		if (map == null || !map.isLoaded()) {
			return null;  
		}  
		Point point = map.toMapPoint(x, y);
		SpatialReference srWgs84 = SpatialReference.create(SpatialReference.WKID_WGS84);
		Point wgspoint = (Point)GeometryEngine.project(point, map.getSpatialReference(), srWgs84);
		// After projection this delegates to the latitude/longitude overload, which repeats the
		// map check.
		return showAddress(wgspoint.getY(),wgspoint.getX(),locator,map,icon,fieldsToShow,callback);
	}

  public static Future<LocatorReverseGeocodeResult> showAddress(final double latitude, final double longitude,
      final Locator locator, final MapView map,final Drawable icon,final String[] fieldsToShow, final CallbackListener<LocatorReverseGeocodeResult> callback) {
	  
	  if (map == null || !map.isLoaded()) {
    		return null;  
      }
	  
    return TaskExecutor.threadPool.submit(new Callable<LocatorReverseGeocodeResult>() {
      @Override
      public LocatorReverseGeocodeResult call() {
        final LocatorReverseGeocodeResult geocodeResult;
        try {
          Locator locatorUsed = locator != null ? locator : Locator.createOnlineLocator();
          SpatialReference srWgs84 = SpatialReference.create(SpatialReference.WKID_WGS84);
          // The point is built as (longitude, latitude) because X holds longitude, and WGS84 is
          // passed for both spatial-reference arguments.
          geocodeResult = locatorUsed.reverseGeocode(new Point(longitude, latitude),
              TOLERANCE, srWgs84, srWgs84);
          
          if (Thread.currentThread().isInterrupted()) {
            return geocodeResult;
          }

          if (callback != null) {            
            callback.onCallback(geocodeResult);
          }
          if (geocodeResult != null)          
          {
        	  map.post(new Runnable() {
                  public void run() {
                    LocatorReverseGeocodeResult result = geocodeResult;
                    final StringBuffer address = new StringBuffer();
                    Map<String,String> addperties = result.getAddressFields();
                    // With no address fields or no requested field names, the marker still appears
                    // but with an empty label.
                    if(addperties==null || addperties.isEmpty() || fieldsToShow==null || fieldsToShow.length<=0)
                    {
                    	map.addMarkerGraphic(latitude, longitude, address.toString(),null,null,icon,false, 1);
                    }else
                    {
                    	// Requested fields are joined in the order given, missing keys are skipped
                    	// and each value is followed by a space. For example, fields
                    	// {"Street","City"} with only Street present in the result give the label
                    	// "Main St ".
                    	for(String f:fieldsToShow)
                    	{
                    		if(!addperties.containsKey(f)) continue;
                    		address.append(addperties.get(f)+ " ");
                    	}
                    	
                    	map.addMarkerGraphic(latitude, longitude, address.toString(),null,null,icon,false, 1);
                    }
                  }
        	  });
          }
          return geocodeResult;
        } catch (final Exception e) {
          if (callback != null) {
            callback.onError(e);
          }
        }
        return null;
      }
    });
  }
}
