package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.stubs.rest.RestServer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Swing map's layer list, map events and overlays, through a marker graphic. */
public class JMapMarkerTest {

	@Test
	public void markerAddedBeforeTheMapIsReadyIsProjectedAndItsOverlayPassesClicksToTheMap() throws Exception {
		try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
			JMap map = new JMap();
			final CountDownLatch ready = new CountDownLatch(1);
			map.addMapEventListener(new MapEventListenerAdapter() {
				public void mapReady(MapEvent event) {
					ready.countDown();
				}
			});
			int id = map.addMarkerGraphic(45, 10, "Pin", "A marker");
			GraphicsLayer markers = (GraphicsLayer) map.getLayers().get(0);
			ArcGISTiledMapServiceLayer tiled = new ArcGISTiledMapServiceLayer(server.getUrl() + "/arcgis/rest/services/SampleWorld/MapServer");
			map.getLayers().add(0, tiled);
			// a first layer that fails holds the map back until it is removed
			ArcGISTiledMapServiceLayer failed = new ArcGISTiledMapServiceLayer(server.getUrl() + "/arcgis/rest/services/Missing/MapServer");
			map.getLayers().add(0, failed);
			// a layer in WGS84 that is ready long before the first layer answers
			GraphicsLayer wgs84 = new GraphicsLayer(false);
			wgs84.setDefaultSpatialReference(SpatialReference.create(4326));
			wgs84.setFullExtent(new Envelope(-10, -10, 10, 10));
			wgs84.initLayer();
			map.getLayers().add(wgs84);
			for (int i = 0; i < 400 && (failed.getStatus() != Layer.LayerStatus.ERRORED || !tiled.isReady()); i++)
				Thread.sleep(50);
			assertEquals(1, ready.getCount());
			map.getLayers().remove(failed);
			assertTrue(ready.await(20, TimeUnit.SECONDS));
			SwingUtilities.invokeAndWait(() -> {});
			// the map takes the first layer's spatial reference, and its full extent from its layers
			assertEquals(102100, map.getSpatialReference().getID());
			Envelope full = map.getFullExtent(), expectedFull = tiled.getFullExtent();
			assertEquals(expectedFull.getXMin(), full.getXMin(), 1e-6);
			assertEquals(expectedFull.getYMax(), full.getYMax(), 1e-6);
			// or, on a map made with it, the full extent given
			assertEquals(-10, new JMap(SpatialReference.create(4326), new Envelope(-10, -5, 10, 5)).getFullExtent().getXMin(), 0);
			Point marker = (Point) markers.getGraphic(id).getGeometry();
			Point expected = GeometryEngine.project(10, 45, map.getSpatialReference());
			assertEquals(expected.getX(), marker.getX(), 1e-6);
			assertEquals(expected.getY(), marker.getY(), 1e-6);

			final List<MouseEvent> mapClicks = new ArrayList<MouseEvent>();
			map.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					mapClicks.add(e);
				}
			});
			map.setMarkerGraphicPopupsEnabled(false);
			final MapOverlay overlay = map.getMapOverlays().get(0);
			SwingUtilities.invokeAndWait(() -> overlay.dispatchEvent(
					new MouseEvent(overlay, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
			assertEquals(1, mapClicks.size());
		}
	}

	/** A graphic's null attribute comes back as null (a map tip shows its null text), not as the text "null". */
	@Test
	public void graphicsLayerGivesANullAttributeBackAsNull() throws Exception {
		GraphicsLayer layer = new GraphicsLayer();
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("FOUNDED", null);
		int id = layer.addGraphic(new Graphic(new Point(1, 2), null, attributes));
		assertNull(layer.getGraphic(id).getAttributeValue("FOUNDED"));
	}

	/** Each id that addGraphics returns is that of the graphic at the same position, also after a null one. */
	@Test
	public void addGraphicsReturnsTheIdsInTheOrderOfTheGraphics() throws Exception {
		GraphicsLayer layer = new GraphicsLayer();
		int[] ids = layer.addGraphics(new Graphic[] { null, new Graphic(new Point(1, 2), null) });
		assertEquals(1, ((Point) layer.getGraphic(ids[1]).getGeometry()).getX(), 0);
	}
}
