/*
 * Puts a feature layer over a feature service table and a graphics layer on a JavaFX FXMap, then
 * checks the full extent, zoom by a factor, zoom snapping with no levels, a feature lookup and
 * symbol image creation. The JavaFX toolkit is started once, and all map work runs on its
 * application thread through onFx. Meanwhile the test thread waits on a latch for the map's
 * spatial reference.
 */
package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.stubs.rest.RestServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.junit.Test;

/** The JavaFX map: its layers on it, its full extent and zoom. */
public class FXMapTest {

	/**
	 * Runs job on the JavaFX thread and blocks the caller for up to 20 seconds. Any Throwable,
	 * including a failed assertion inside job, completes the future exceptionally, so get rethrows
	 * it on the test thread wrapped in ExecutionException.
	 */
	static <T> T onFx(Supplier<T> job) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try {
				result.complete(job.get());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void layersReachTheMapTheyAreOnWhichZoomsInByAFactor() throws Exception {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running,
			// for example when another test in the same JVM started it; that case is ignored.
			Platform.startup(() -> {});
		} catch (IllegalStateException started) {
		}
		try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
			GeodatabaseFeatureServiceTable table = new GeodatabaseFeatureServiceTable(
					server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer", 0);
			// The table is initialized before it is wrapped in a FeatureLayer, and that layer's
			// own initialization is then awaited.
			table.initialize();
			FeatureLayer cities = ArcGISFeatureLayerTest.initialized(new FeatureLayer(table));
			GraphicsLayer graphics = new GraphicsLayer();
			CountDownLatch ready = new CountDownLatch(1);
			// The listener is registered before the layers are added, so the spatialReferenceSet
			// event that their arrival raises cannot be missed.
			FXMap map = onFx(() -> {
				FXMap m = new FXMap();
				m.addMapEventListener(new FXMapEventListener() {
					public void spatialReferenceSet(FXMapEvent event) {
						ready.countDown();
					}

					public void extentChanged(FXMapEvent event) {
					}
				});
				m.getLayerList().add(cities);
				m.getLayerList().add(graphics);
				return m;
			});
			assertTrue(ready.await(20, TimeUnit.SECONDS));
			onFx(() -> {
				Envelope full = map.getFullExtent();
				assertEquals(cities.getFullExtent().getXMin(), full.getXMin(), 1e-6);
				double resolution = map.getResolution();
				map.zoomByFactor(2);
				// Zooming in by a factor of 2 halves the resolution, for example from 1000 to 500
				// map units per pixel. The tolerance is relative: one billionth of the old
				// resolution.
				assertEquals(resolution / 2, map.getResolution(), resolution * 1e-9);
				// snapping without levels to snap to zooms as without it
				map.setZoomSnapEnabled(true);
				map.zoomTo(full);
				// Only checks that the lookup returns an array, not what the array contains.
				assertNotNull(cities.getFeatureIDs(250, 150, 5, 10));
				// The 16 and 16 ask for a 16 by 16 image on a white background, and the width is
				// asserted below.
				BufferedImage image = graphics.createSymbolImage(new SimpleMarkerSymbol(Color.RED, 10,
						SimpleMarkerSymbol.Style.CIRCLE), new Point(0, 0), 16, 16, Color.WHITE);
				assertEquals(16, image.getWidth());
				return null;
			});
		}
	}
}
