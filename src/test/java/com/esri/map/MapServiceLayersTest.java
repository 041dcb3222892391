package com.esri.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.esri.map.ArcGISFeatureLayerTest.initialized;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ags.ExportMapTask;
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
		layer.getSubLayer(0).setVisible(false);

		ExportMapTask export = layer.createRequest2(300, 200, new Envelope(-13914936, 3763310, -12690421, 6274861),
				layer.getDefaultSpatialReference());
		assertEquals("hide:0", export.getActionInput().generateRequestParams().get("layers"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(export.execute()));
		assertEquals(300, image.getWidth());
		assertEquals(200, image.getHeight());
	}

	@Test
	public void tiledLayerFetchesATileByLevelRowAndColumn() throws Exception {
		ArcGISTiledMapServiceLayer layer = initialized(new ArcGISTiledMapServiceLayer(url));
		CompletableFuture<byte[]> tile = new CompletableFuture<byte[]>();
		layer.getTileAsynch(2, 0, 1, layer.new TileCallback(2, 0, 1) {
			public void setTileData(byte[] data) {
				tile.complete(data);
			}

			public void onError(Throwable e) {
				tile.completeExceptionally(e);
			}
		});
		assertArrayEquals(ResourceFetcher.fetch(url + "/tile/2/1/0", null), tile.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void bingLayerReadsItsMetadataForAKnownKeyOnlyAndFetchesTilesByQuadkey() throws Exception {
		BingMapsLayer.METADATA_URL = server.getUrl() + "/REST/V1/Imagery/Metadata/";
		BingMapsLayer refused = new BingMapsLayer("unknown-key", BingMapsLayer.MapStyle.ROAD);
		refused.initializeAsync();
		for (int i = 0; i < 200 && refused.getStatus() == Layer.LayerStatus.UNINITIALIZED; i++)
			Thread.sleep(50);
		assertEquals(Layer.LayerStatus.ERRORED, refused.getStatus());

		BingMapsLayer layer = initialized(new BingMapsLayer("sample-bing-key", BingMapsLayer.MapStyle.ROAD));
		CompletableFuture<byte[]> tile = new CompletableFuture<byte[]>();
		// level 1 is zoom 2: quadkey "02", the map service's tile at level 2, row 1, column 0
		layer.getTileAsynch(1, 0, 1, layer.new TileCallback(1, 0, 1) {
			public void setTileData(byte[] data) {
				tile.complete(data);
			}

			public void onError(Throwable e) {
				tile.completeExceptionally(e);
			}
		});
		assertArrayEquals(ResourceFetcher.fetch(url + "/tile/2/1/0", null), tile.get(10, TimeUnit.SECONDS));
	}
}
