/*
 * Exercises the map service's dynamic, tiled and Bing layers on one local server that is started
 * before all tests. It covers export requests that hide invisible sublayers, a time-aware image
 * request, tile fetches by level, row and column, progress when a tile fails, Bing metadata by key
 * with quadkey tiles, and the error reported on retry. The helper tile turns getTileAsynch's
 * callback into a blocking fetch. Several tests poll package-visible fields such as imageRequest
 * and pending.
 */
package com.esri.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.esri.map.ArcGISFeatureLayerTest.initialized;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.ags.ExportMapTask;
import com.esri.core.map.TimeExtent;
import com.esri.stubs.rest.RestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A map service's dynamic and tiled layers against the REST replacement server. */
public class MapServiceLayersTest {

	/**
	 * Started once in start and closed in stop; every test in the class shares it.
	 */
	static RestServer server;
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		server = RestServer.start(0, Paths.get("stubs/data"));
		url = server.getUrl() + "/arcgis/rest/services/SampleWorld/MapServer";
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	@Test
	public void dynamicLayerExportsItsImageWithoutTheHiddenSublayers() throws Exception {
		ArcGISDynamicMapServiceLayer layer = initialized(new ArcGISDynamicMapServiceLayer(url));
		assertEquals("Cities", layer.getSubLayer(0).getName());
		// Hiding sublayer 0 must show up in the next request as layers=hide:0.
		layer.getSubLayer(0).setVisible(false);

		// createRequest2 builds the export for a 300 by 200 image of this envelope without running
		// it; execute below fetches the image bytes.
		ExportMapTask export = layer.createRequest2(300, 200, new Envelope(-13914936, 3763310, -12690421, 6274861),
				layer.getDefaultSpatialReference());
		assertEquals("hide:0", export.getActionInput().generateRequestParams().get("layers"));
		// The image decoded from the returned bytes must have the requested width and height.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(export.execute()));
		assertEquals(300, image.getWidth());
		assertEquals(200, image.getHeight());
	}

	/** The map's time interval makes the time-aware layer ask at once for an image of the regions of that time. */
	@Test
	public void dynamicLayerAsksForAnImageOfTheMapsTime() throws Exception {
		JMap map = new JMap();
		map.setSize(300, 200);
		ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(url);
		map.getLayers().add(layer);
		// imageRequest is set once the map drives the layer to ask for an image; the test polls
		// for up to about 10 seconds.
		for (int i = 0; i < 200 && layer.imageRequest == null; i++)
			Thread.sleep(50);
		AbstractServiceTask<byte[]> first = layer.imageRequest;
		map.setTimeInterval(new TimeExtent(-3629059200000L, -3155673600000L)); // statehood from 1855 to 1870
		// A change of time interval must replace imageRequest with a new request. Identity is
		// compared, so any new object counts.
		for (int i = 0; i < 100 && layer.imageRequest == first; i++)
			Thread.sleep(50);
		assertNotSame(first, layer.imageRequest);
		// bbox reads as xmin,ymin,xmax,ymax. perPixel is map units per pixel along x; for example,
		// a box 3,000,000 units wide over 300 pixels gives 10,000 units per pixel.
		String[] bbox = layer.imageRequest.getActionInput().generateRequestParams().get("bbox").split(",");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(layer.imageRequest.execute()));
		double xmin = Double.parseDouble(bbox[0]), ymax = Double.parseDouble(bbox[3]);
		double perPixel = (Double.parseDouble(bbox[2]) - xmin) / image.getWidth();
		// Oregon is drawn, Washington (1889) is not
		assertTrue(image.getRGB((int) ((-13.2e6 - xmin) / perPixel), (int) ((ymax - 5.5e6) / perPixel)) >>> 24 > 0);
		// At y 6.1e6, inside Washington, the alpha byte must be 0, meaning nothing is drawn there.
		assertEquals(0, image.getRGB((int) ((-13.2e6 - xmin) / perPixel), (int) ((ymax - 6.1e6) / perPixel)) >>> 24);
	}

	@Test
	public void tiledLayerFetchesATileByLevelRowAndColumn() throws Exception {
		ArcGISTiledMapServiceLayer layer = initialized(new ArcGISTiledMapServiceLayer(url));
		// The tile URL path is level/row/column, while tile takes level, column and row, so
		// tile(layer, 2, 0, 1) must equal the bytes at /tile/2/1/0.
		assertArrayEquals(ResourceFetcher.fetch(url + "/tile/2/1/0", null), tile(layer, 2, 0, 1));
	}

	/** A tile of a level that the service lacks still counts as done, so the layer's progress reaches 100. */
	@Test
	public void tiledLayerProgressReachesAHundredWhenATileFails() throws Exception {
		ArcGISTiledMapServiceLayer layer = initialized(new ArcGISTiledMapServiceLayer(url));
		// Requests one tile that exists and one at level 99, which the service lacks; progress
		// must still reach 100.
		layer.requestTile(2, 0, 1);
		layer.requestTile(99, 0, 0);
		// Waits until progress is 100 and no request is pending, for up to about 5 seconds.
		for (int i = 0; i < 100 && (layer.getProgress() != 100 || !layer.pending.isEmpty()); i++)
			Thread.sleep(50);
		assertEquals(100, layer.getProgress());
	}

	@Test
	public void bingLayerReadsItsMetadataForAKnownKeyOnlyAndFetchesTilesByQuadkey() throws Exception {
		// Points the static metadata URL at the local server; being static, it stays changed for
		// any later test in the same JVM.
		BingMapsLayer.METADATA_URL = server.getUrl() + "/REST/V1/Imagery/Metadata/";
		BingMapsLayer refused = new BingMapsLayer("unknown-key", BingMapsLayer.MapStyle.ROAD);
		refused.initializeAsync();
		for (int i = 0; i < 200 && refused.getStatus() == Layer.LayerStatus.UNINITIALIZED; i++)
			Thread.sleep(50);
		// The metadata lookup for an unknown key leaves the layer ERRORED instead of INITIALIZED.
		assertEquals(Layer.LayerStatus.ERRORED, refused.getStatus());

		BingMapsLayer layer = initialized(new BingMapsLayer("sample-bing-key", BingMapsLayer.MapStyle.ROAD));
		// level 1 is zoom 2: quadkey "02", the map service's tile at level 2, row 1, column 0
		assertArrayEquals(ResourceFetcher.fetch(url + "/tile/2/1/0", null), tile(layer, 1, 0, 1));
	}

	/** A layer that fails again when retried reports the new error alone, not appended to the old one. */
	@Test
	public void retriedLayerReportsOnlyItsNewError() throws Exception {
		ArcGISTiledMapServiceLayer layer = new ArcGISTiledMapServiceLayer(server.getUrl() + "/arcgis/rest/services/Missing/MapServer");
		layer.initializeAsync();
		for (int i = 0; i < 200 && layer.getStatus() != Layer.LayerStatus.ERRORED; i++)
			Thread.sleep(50);
		// The first error message is kept for comparison after the retry.
		String error = layer.getInitializationError();
		// Retries with null. The layer fails again, and its message must equal the first one
		// rather than contain it twice.
		layer.reinitializeAsync(null);
		for (int i = 0; i < 200 && layer.getStatus() != Layer.LayerStatus.ERRORED; i++)
			Thread.sleep(50);
		assertEquals(error, layer.getInitializationError());
	}

	/** The tile of that level, column and row, as the layer fetches it. */
	static byte[] tile(TiledMapServiceLayer layer, int lod, int col, int row) throws Exception {
		// Completed from setTileData or from onError, whichever the layer calls.
		CompletableFuture<byte[]> tile = new CompletableFuture<byte[]>();
		// TileCallback is an inner class of the layer, so it is created through layer.new with the
		// same level, column and row that getTileAsynch receives.
		layer.getTileAsynch(lod, col, row, layer.new TileCallback(lod, col, row) {
			public void setTileData(byte[] data) {
				tile.complete(data);
			}

			public void onError(Throwable e) {
				tile.completeExceptionally(e);
			}
		});
		// Blocks for up to 10 seconds; an error passed to onError surfaces here as
		// ExecutionException.
		return tile.get(10, TimeUnit.SECONDS);
	}
}
