package com.esri.core.gps;

import java.util.EventListener;
import java.util.Map;

/**
 * Receives the updates of an {@link IGPSWatcher}: status, position, satellites in view and the
 * raw NMEA sentences. The updates come on the watcher's event thread.
 */
public interface GPSEventListener extends EventListener {

	public void onStatusChanged(GPSStatus newStatus);

	public void onPositionChanged(GeoPosition newPosition);

	public void onSatellitesInViewChanged(Map<Integer, Satellite> satellitesInView);

	public void onNMEASentenceReceived(String newSentence);
}
