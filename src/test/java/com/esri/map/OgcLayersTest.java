package com.esri.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.esri.map.ArcGISFeatureLayerTest.initialized;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.wms.info.WmsFormatInfo;
import com.esri.core.internal.tasks.wms.info.WmsServiceInfo;
import com.esri.core.internal.tasks.wms.info.WmsSubLayerInfo;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WMS and WMTS layers against the REST replacement server's OGC faces of a map service:
 * capabilities read at initialization, then the map images and tiles that the engine asks for.
 */
public class OgcLayersTest {

	static RestServer server;
	static String mapServer;

	@BeforeClass
	public static void start() throws Exception {
		// The server is started on port 0 and every URL is built from server.getUrl(), so no test
		// depends on a fixed port; the server stays up until stop runs after the last test.
		server = RestServer.start(0, Paths.get("stubs/data"));
		mapServer = server.getUrl() + "/arcgis/rest/services/SampleWorld/MapServer";
	}

	@AfterClass
	public static void stop() {
		server.close();
	}

	@Test
	public void wmsLayerReadsCapabilitiesAndRequestsMaps() throws Exception {
		WmsDynamicMapServiceLayer layer = initialized(
				new WmsDynamicMapServiceLayer(server.getUrl() + "/arcgis/services/SampleWorld/MapServer/WMSServer"));
		assertEquals("[SampleWorld, Cities, Regions]",
				Arrays.toString(Arrays.stream(layer.getLayers()).map(WmsLayerInfo::getTitle).toArray()));
		// Three layer infos are listed, but only ids 0 and 1 are visible after initialization.
		assertEquals("[0, 1]", Arrays.toString(layer.getVisibleLayers()));
		assertEquals(-13914936.35, layer.getFullExtent().getXMin(), 1e-6);
		assertEquals("WMS Layer", layer.getLegend().getLayerLegendInfos().get(0).getLayerType());
		// the map is drawn as the service's export draws it
		byte[] map = layer.createRequest(256, 128, new Envelope(-14e6, 3.7e6, -12.6e6, 6.3e6), layer.getDefaultSpatialReference())
				.execute();
		// The same bounding box and a 256 by 128 size are written into a direct export request, so
		// equal byte arrays mean the WMS image matches the export for that box and size.
		assertArrayEquals(ResourceFetcher.fetch(mapServer + "/export?bbox=-1.4E7,3700000.0,-1.26E7,6300000.0&size=256,128&f=image",
				null), map);
	}

	/** A web map's WMS layer that names no visible layers shows every named sub-layer. */
	@Test
	public void wmsLayerOfAWebMapWithoutVisibleLayersShowsItsNamedLayers() throws Exception {
		String wms = server.getUrl() + "/arcgis/services/SampleWorld/MapServer/WMSServer";
		WmsServiceInfo info = new WmsServiceInfo();
		info.setVersion("1.3.0");
		info.setMapUrl(wms);
		WmsFormatInfo format = new WmsFormatInfo();
		format.setImageFormat(WmsFormatInfo.IMAGE_FORMAT_1_3_0);
		format.setExtent(new Envelope(-125, 32, -114, 49));
		info.setFormatInfo(format);
		info.setSpatialReferences(Arrays.asList("EPSG:3857"));
		WmsSubLayerInfo cities = new WmsSubLayerInfo();
		cities.setName("0");
		cities.setTitle("Cities");
		info.setLayerInfos(Arrays.asList(cities));
		// The service info is filled in by hand and set before initialization, with a single named
		// sub-layer "0"; the assertion checks that this sub-layer ends up visible.
		WmsDynamicMapServiceLayer layer = new WmsDynamicMapServiceLayer(wms, null, true, null, null);
		layer.setServiceInfo(info);
		assertTrue(initialized(layer).getLayers()[0].isVisible());
	}

	@Test
	public void wmtsLayerRequestsTilesOfTheTiledService() throws Exception {
		WMTSLayer layer = initialized(new WMTSLayer(mapServer + "/WMTS"));
		assertEquals("SampleWorld", layer.getName());
		assertEquals(6274861.39, layer.getFullExtent().getYMax(), 1e-6);
		// The REST tile path is level/row/column, so the expected bytes are the map service's tile
		// at level 2, row 1, column 0.
		assertArrayEquals(ResourceFetcher.fetch(mapServer + "/tile/2/1/0", null), MapServiceLayersTest.tile(layer, 2, 0, 1));
	}
}
