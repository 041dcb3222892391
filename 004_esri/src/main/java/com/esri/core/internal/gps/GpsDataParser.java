/*
 * Turns delimited strings into GPS value objects: ';' separates records and ',' separates fields.
 * parsePosition splits its input into coordinate, time and satellite-id parts and hands the first
 * and last to parseCoordinate, while parseSatellites splits records and parses each with
 * parseSatellite, keyed by id. Most malformed input yields null rather than an exception, and
 * blank numeric coordinate fields become NaN or 0.
 */
package com.esri.core.internal.gps;

import com.esri.core.gps.BaudRate;
import com.esri.core.gps.FixStatus;
import com.esri.core.gps.GeoPosition;
import com.esri.core.gps.GpsGeoCoordinate;
import com.esri.core.gps.Parity;
import com.esri.core.gps.Satellite;
import com.esri.core.gps.SatelliteSystem;
import com.esri.core.gps.SerialPortInfo;
import com.esri.core.gps.StopBits;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to parse strings to a variety of types.
 * 
 */
public final class GpsDataParser {

	private static final String FIELD_SEPARATOR = ",";
	private static final String RECORD_SEPARATOR = ";";

	public static GeoPosition parsePosition(String positionData) {
		GeoPosition geoPosition = null;
		// The -1 limit keeps trailing empty records: "c;;" gives ["c", "", ""] of length 3, while
		// the default split would give ["c"] and fail the length check.
		String[] tokens = positionData.split(RECORD_SEPARATOR, -1); // Keep
																	// blanks

		if (tokens.length != 3)
			return null;

		String geoCoordString = tokens[0];
		String ticksString = tokens[1];
		String satellitesInFix = tokens[2];

		// The coordinate may be null here, and a GeoPosition is still returned with it.
		GpsGeoCoordinate coordinate = parseCoordinate(geoCoordString,
				satellitesInFix);

		Date fixTime = null;
		try {
			// They are in seconds, Date takes milliseconds
			long ticks = Long.parseLong(ticksString);
			if (ticks > 0)
				fixTime = new Date(ticks * 1000);
		} catch (Exception ex) {
			ex.printStackTrace();
			fixTime = null;
		}

		geoPosition = new GeoPosition(coordinate, fixTime);

		return geoPosition;
	}

	public static Satellite parseSatellite(String satelliteDescription) {
		if (satelliteDescription == null
				|| satelliteDescription.trim().isEmpty())
			return null;

		// Expects id, elevation, azimuth, signal strength and system code, in that order.
		String[] satDescFields = satelliteDescription.split(FIELD_SEPARATOR, -1); // We don't want to omit blanks

		if (satDescFields.length != 5)
			return null;

		Satellite sat = null;

		// Any parse failure yields null instead of an exception.
		try {
			int satId = Integer.parseInt(satDescFields[0]);
			int elevation = Integer.parseInt(satDescFields[1]);
			int azimuth = Integer.parseInt(satDescFields[2]);
			int signalStrength = Integer.parseInt(satDescFields[3]);
			SatelliteSystem satSystem = SatelliteSystem
					.getFromCode(satDescFields[4]);
			sat = new Satellite(satId, elevation, azimuth, signalStrength,
					satSystem);
		} catch (Exception e) {
			sat = null;
		}

		return sat;
	}

	public static Map<Integer, Satellite> parseSatellites(
			String satelliteDescriptions) {
		if (satelliteDescriptions == null
				|| satelliteDescriptions.trim().isEmpty())
			return null;

		Map<Integer, Satellite> satelliteMap = new HashMap<Integer, Satellite>();
		
		// The default split drops trailing empty records; entries that fail to parse are skipped,
		// and a repeated id replaces the earlier satellite in the map.
		String[] individualSatellites = satelliteDescriptions
				.split(RECORD_SEPARATOR);
		
		for (String satDescription : individualSatellites) {
			Satellite sat = GpsDataParser.parseSatellite(satDescription);
			if (sat != null)
				satelliteMap.put(new Integer(sat.getId()), sat);
		}
		
		return satelliteMap;
	}

	public static SerialPortInfo parseSerialPortInfo(String portInfo) {
		if (portInfo == null || portInfo.trim().isEmpty())
			return null;

		String[] portFields = portInfo.split(FIELD_SEPARATOR, -1);

		// The handshake parse is outside any try, so a non-numeric fifth field throws
		// NumberFormatException instead of returning null.
		if (portFields.length == 5) {
			String portName = portFields[0];
			BaudRate baudRate = BaudRate.getFromCode(portFields[1]);
			Parity parity = Parity.getFromCode(portFields[2]);
			StopBits stopBits = StopBits.getFromCode(portFields[3]);
			int handshake = Integer.parseInt(portFields[4]);

			return new SerialPortInfo(portName, baudRate, parity, stopBits,
					handshake);
		}

		return null;
	}

	private static GpsGeoCoordinate parseCoordinate(String geoCoordString,
			String satellitesInFix) {
		if (geoCoordString == null || geoCoordString.trim().isEmpty())
			return null;

		GpsGeoCoordinate coordinate = null;

		try {
			coordinate = new GpsGeoCoordinate();
			// Thirteen fields are expected, and -1 keeps trailing blanks so that an empty last
			// field still counts.
			String[] tokens = geoCoordString.split(FIELD_SEPARATOR, -1); // Keep
																			// blanks

			if (tokens.length != 13)
				return null;

			coordinate.setPositionChangeType(Integer.parseInt(tokens[0]));

			// An empty field becomes NaN so that a missing value stays distinct from a real 0.
			coordinate.setLatitude(tokens[1].isEmpty() ? Double.NaN : Double
					.parseDouble(tokens[1]));
			coordinate.setLongitude(tokens[2].isEmpty() ? Double.NaN : Double
					.parseDouble(tokens[2]));
			coordinate.setAltitude(tokens[3].isEmpty() ? Double.NaN : Double
					.parseDouble(tokens[3]));
			coordinate.setGeoidHeight(tokens[4].isEmpty() ? Double.NaN : Double
					.parseDouble(tokens[4]));
			coordinate.setCourse(tokens[5].isEmpty() ? Double.NaN : Double
					.parseDouble(tokens[5]));
			coordinate.setCourseMagnetic(tokens[6].isEmpty() ? Double.NaN
					: Double.parseDouble(tokens[6]));
			coordinate.setSpeed(tokens[7].isEmpty() ? Double.NaN : Double
					.parseDouble(tokens[7]));
			coordinate.setFixStatus(FixStatus.getFromCode(tokens[8]));
			// The satellite count is an int, so an empty field becomes 0 instead of NaN.
			coordinate
					.setFixSatelliteCount(tokens[9].isEmpty() ? 0 : Integer
							.parseInt(tokens[9]));

			coordinate.setPositionDilutionOfPrecision(tokens[10].isEmpty() ? Double.NaN
					: Double.parseDouble(tokens[10]));

			coordinate.setHorizontalDilutionOfPrecision(tokens[11].isEmpty() ? Double.NaN
					: Double.parseDouble(tokens[11]));

			coordinate.setVerticalDilutionOfPrecision(tokens[12].isEmpty() ? Double.NaN
					: Double.parseDouble(tokens[12]));

			// One non-numeric id throws, and the catch below then discards the whole coordinate,
			// not just the satellite list.
			if (satellitesInFix != null && !satellitesInFix.trim().isEmpty()) {
				String[] satellites = satellitesInFix.split(FIELD_SEPARATOR);
				List<Integer> s = new ArrayList<Integer>(satellites.length);
				
				for (int i = 0; i < satellites.length; i++) {
					s.add(new Integer(satellites[i]));
				}
				coordinate.setSatellitesUsedInFix(s);
			}
		} catch (Exception e) {
			// Any earlier parse error discards the partly filled coordinate.
			coordinate = null;
		}

		return coordinate;
	}
}
