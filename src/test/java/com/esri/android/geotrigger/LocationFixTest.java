/*
 * Round-trips a location fix through the row form a cursor hands back, and checks its JSON form
 * and that tracking profile names don't depend on the locale.
 */
package com.esri.android.geotrigger;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParamConstants.TrackingProfile;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationFixTest {

	@Test
	public void roundTripsThroughARow() throws Exception {
		LocationFix fix = new LocationFix("gps");
		fix.setTime(1700000000000L);
		fix.setLatitude(34.05);
		fix.setLongitude(-117.19);
		fix.setBearing(123.7f);
		fix.setPowerSource(0);
		fix.setMinTime(90000);
		fix.setTrackingProfile(TrackingProfile.ADAPTIVE);

		// The columns come from one toContentValues call and the row's values from another, so
		// they line up only while both calls list their entries in the same order.
		MatrixCursor row = new MatrixCursor(fix.toContentValues().keySet().toArray(new String[0]));
		row.addRow(fix.toContentValues().valueSet().stream().map(Map.Entry::getValue).toArray());
		// A new cursor sits before its first row, and the constructor reads the current row.
		row.moveToFirst();
		LocationFix read = new LocationFix(row);
		row.close();
		assertEquals(-117.19, read.getLongitude(), 0);
		assertEquals(123.7f, read.getBearing(), 0);
		assertEquals(1700000000000L, read.getTime());

		assertEquals(90000, read.getMinTime());
		assertEquals(0, read.getPowerSource());
		assertEquals(TrackingProfile.ADAPTIVE, read.getProfile());

		org.json.JSONObject json = fix.toJson();
		assertEquals(-117.19, json.getDouble("longitude"), 0);
		// The test expects power source 0 to be written as battery, and the 90000 ms minimum time
		// as a 90 s tracking limit.
		assertEquals("battery", json.getJSONObject("properties").getString("powerSource"));
		assertEquals(90, json.getJSONObject("properties").getInt("trackingLimit"));

		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(new java.util.Locale("tr"));
		try {
			assertEquals("fine", TrackingProfile.FINE.toJson());
			assertEquals(TrackingProfile.FINE, TrackingProfile.fromJson("fine"));
		} finally {
			java.util.Locale.setDefault(locale);
		}
	}
}
