package com.esri.core.internal.gps;

import com.esri.core.gps.GPSEventListener;
import com.esri.core.gps.GPSStatus;
import com.esri.core.gps.GeoPosition;
import com.esri.core.gps.Satellite;

import java.util.Map;

/**
 * An event of the GPS watcher, made from what the native driver reports, and handed to the
 * listeners by {@link GpsEventDispatcher}.
 */
public abstract class GpsEventFactory {

	/** Bits of a location update's type: which of its two parts the driver reports. */
	static final int POSITION_UPDATE = 1;
	static final int SATELLITES_UPDATE = 2;

	abstract void fire(GPSEventListener listener);

	/** Whether this event ends the watcher's run, so a stop waiting for the queue may go on. */
	boolean isStop() {
		return false;
	}

	public static GpsEventFactory createStatusEvent(int statusCode) {
		final GPSStatus status = GPSStatus.getFromCode(statusCode);
		return new GpsEventFactory() {
			@Override
			void fire(GPSEventListener listener) {
				listener.onStatusChanged(status);
			}

			@Override
			boolean isStop() {
				return status == GPSStatus.STOPPED;
			}
		};
	}

	public static GpsEventFactory createLocationEvent(int updateType, String satInfo, String geoPosition) {
		final GeoPosition position = (updateType & POSITION_UPDATE) != 0 && geoPosition != null ? GpsDataParser
				.parsePosition(geoPosition) : null;
		final Map<Integer, Satellite> satellites = (updateType & SATELLITES_UPDATE) != 0 ? GpsDataParser
				.parseSatellites(satInfo) : null;
		return new GpsEventFactory() {
			@Override
			void fire(GPSEventListener listener) {
				if (position != null && position.getLocation() != null)
					listener.onPositionChanged(position);
				if (satellites != null)
					listener.onSatellitesInViewChanged(satellites);
			}
		};
	}

	public static GpsEventFactory createSentenceEvent(final String sentence) {
		return new GpsEventFactory() {
			@Override
			void fire(GPSEventListener listener) {
				listener.onNMEASentenceReceived(sentence);
			}
		};
	}
}
