/*
 * Plays a recorded NMEA track through FileGPSWatcher into a GPSLayer on a Swing map with a tiled
 * basemap. A listener records every status, position and satellites event, and the test checks the
 * last fix plus the graphics the layer leaves: trail polylines and a picture-marker location. A
 * second test checks that a missing file throws on construction and that a second watcher cannot
 * open while one is open. Each opened watcher is disposed in a finally block so that the next one
 * can open.
 */
package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.gps.FileGPSWatcher;
import com.esri.core.gps.GPSEventListener;
import com.esri.core.gps.GPSStatus;
import com.esri.core.gps.GPSUncheckedException;
import com.esri.core.gps.GeoPosition;
import com.esri.core.gps.PositionChangeType;
import com.esri.core.gps.Satellite;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.stubs.rest.RestServer;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** An NMEA file played back through the file GPS watcher onto a GPS layer of a map. */
public class GPSLayerTest {

	@Test
	public void playedBackFixesLeaveTheLastPositionAndTheTrackOnTheLayer() throws Exception {
		try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
			JMap map = new JMap();
			map.getLayers().add(new ArcGISTiledMapServiceLayer(server.getUrl() + "/arcgis/rest/services/SampleWorld/MapServer"));
			String track = new File(getClass().getResource("track.nmea").toURI()).getPath();
			FileGPSWatcher watcher = new FileGPSWatcher(track, 20, false);
			final List<GeoPosition> positions = new ArrayList<GeoPosition>();
			final List<Map<Integer, Satellite>> satellites = new ArrayList<Map<Integer, Satellite>>();
			final CountDownLatch played = new CountDownLatch(1);
			watcher.addListener(new GPSEventListener() {
				// A STOPPED seen before any RUNNING is ignored, so only the stop that ends
				// playback releases the latch; a fresh watcher already reports STOPPED, as the
				// second test shows.
				boolean running;

				public void onStatusChanged(GPSStatus status) {
					if (status == GPSStatus.RUNNING)
						running = true;
					else if (running && status == GPSStatus.STOPPED)
						played.countDown();
				}

				public void onPositionChanged(GeoPosition position) {
					positions.add(position);
				}

				public void onSatellitesInViewChanged(Map<Integer, Satellite> inView) {
					satellites.add(inView);
				}

				public void onNMEASentenceReceived(String sentence) {
				}
			});
			GPSLayer layer = new GPSLayer(watcher);
			try {
				// No start call is made here; the test relies on adding the layer to the map to
				// bring the watcher to RUNNING.
				map.getLayers().add(layer);
				assertTrue(played.await(20, TimeUnit.SECONDS));
				// An empty task run and awaited on the Swing event thread lets layer updates
				// queued before it finish before the graphics are inspected.
				SwingUtilities.invokeAndWait(() -> {});

				// The last position received is compared with the values of the track's final fix.
				GeoPosition lastFix = positions.get(positions.size() - 1);
				assertEquals(45.02, lastFix.getLocation().getLatitude(), 1e-9);
				assertEquals(102.0, lastFix.getLocation().getAltitude(), 1e-9);
				assertEquals(45.0, lastFix.getLocation().getCourse(), 1e-9);
				assertEquals(1781697602000L, lastFix.getTime().getTime());
				assertEquals(3, satellites.get(0).size());
				// toString of the POSITION code gives back the constant's name.
				assertEquals("POSITION", PositionChangeType.toString(PositionChangeType.POSITION.getCode()));

				// Projects longitude 10.02 and latitude 45.02 of the last fix into the map's
				// spatial reference, so it can be compared with the marker's coordinates.
				Point last = GeometryEngine.project(10.02, 45.02, map.getSpatialReference());
				int trail = 0;
				Point location = null;
				// Counts polyline graphics as trail pieces and takes the picture-marker graphic as
				// the current location; if several carried picture markers, the one with the last
				// id would win.
				for (int id : layer.getGraphicIDs()) {
					if (layer.getGraphic(id).getGeometry() instanceof Polyline)
						trail++;
					if (layer.getGraphic(id).getSymbol() instanceof PictureMarkerSymbol)
						location = (Point) layer.getGraphic(id).getGeometry();
				}
				// This track leaves exactly two trail polylines on the layer.
				assertEquals(2, trail);
				assertEquals(last.getX(), location.getX(), 1e-6);
				assertEquals(last.getY(), location.getY(), 1e-6);
			} finally {
				watcher.dispose();
			}
		}
	}

	@Test
	public void onlyOneWatcherOpensAtATimeAndAMissingFileLeavesItClosed() throws Exception {
		String track = new File(getClass().getResource("track.nmea").toURI()).getPath();
		try {
			// The constructor opens the file itself, so a missing file throws
			// GPSUncheckedException before any watcher exists.
			new FileGPSWatcher(track + ".missing", 20, false);
			fail("opened a missing file");
		} catch (GPSUncheckedException expected) {
		}
		FileGPSWatcher watcher = new FileGPSWatcher(track, 20, false);
		try {
			assertEquals(GPSStatus.STOPPED, watcher.getStatus());
			// While the first watcher is open, a second one on the same track must throw; the
			// finally block releases the first in either case.
			new FileGPSWatcher(track, 20, false);
			fail("opened a second watcher");
		} catch (GPSUncheckedException expected) {
		} finally {
			watcher.dispose();
		}
		// After dispose, the watcher reports NOT_CONNECTED instead of the STOPPED it reported when
		// it was opened.
		assertEquals(GPSStatus.NOT_CONNECTED, watcher.getStatus());
	}
}
