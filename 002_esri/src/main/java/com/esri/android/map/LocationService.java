package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;

/**
 * The device's location on a map: started, it listens to the GPS provider and keeps the last
 * fix; its display centres the map on that fix.
 */
public class LocationService implements LocationListener {

  final MapView mapView;

  final LocationDisplay locationDisplay = new LocationDisplay();

  private boolean started;

  private Symbol symbol;

  private Location location;

  public LocationService(MapView mapView) {
    this.mapView = mapView;
  }

  public void start() {
    LocationManager manager = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
    started = true;
  }

  public void stop() {
    pause();
    started = false;
  }

  public void pause() {
    ((LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
  }

  public void resume() {
    start();
  }

  public void release() {
    stop();
    location = null;
  }

  public boolean isStarted() {
    return started;
  }

  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  @Override
  public void onLocationChanged(Location location) {
    this.location = location;
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  /** Shows the last fix on the map. */
  class LocationDisplay {

    /** Centres the map on the last fix, if there is one. */
    void recenter() {
      if (location != null && mapView.getSpatialReference() != null) {
        Point point = (Point) GeometryEngine.project(new Point(location.getLongitude(), location.getLatitude()),
            SpatialReference.create(4326), mapView.getSpatialReference());
        mapView.centerAt(point, false);
      }
    }
  }
}
