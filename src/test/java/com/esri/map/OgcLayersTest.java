package com.esri.map;

import static org.junit.Assert.assertEquals;
import static com.esri.map.ArcGISFeatureLayerTest.initialized;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WMS and WMTS layers against services on this machine that answer from the documents below:
 * capabilities read at initialization, then the map image and tile requests the engine asks for.
 */
public class OgcLayersTest {

	private static final String WMS = """
			<WMS_Capabilities version="1.3.0" xmlns="http://www.opengis.net/wms" xmlns:xlink="http://www.w3.org/1999/xlink">
			<Capability><Request><GetMap><Format>image/png</Format>
			<DCPType><HTTP><Get><OnlineResource xlink:href="BASE/map?"/></Get></HTTP></DCPType></GetMap></Request>
			<Layer><Title>World</Title><CRS>EPSG:4326</CRS><BoundingBox CRS="EPSG:4326" minx="40" miny="-10" maxx="50" maxy="5"/>
			<Layer><Name>roads</Name><Title>Roads</Title><CRS>EPSG:3857</CRS></Layer>
			<Layer><Name>rivers</Name><Title>Rivers</Title></Layer></Layer></Capability></WMS_Capabilities>""";

	private static final String WMTS = """
			<Capabilities xmlns="http://www.opengis.net/wmts/1.0" xmlns:ows="http://www.opengis.net/ows/1.1"><Contents>
			<Layer><ows:Title>Base</ows:Title><ows:Identifier>base</ows:Identifier>
			<Style isDefault="true"><ows:Identifier>default</ows:Identifier></Style><Format>image/png</Format>
			<TileMatrixSetLink><TileMatrixSet>GM</TileMatrixSet><TileMatrixSetLimits><TileMatrixLimits><TileMatrix>1</TileMatrix>
			<MinTileRow>0</MinTileRow><MaxTileRow>1</MaxTileRow><MinTileCol>0</MinTileCol><MaxTileCol>1</MaxTileCol>
			</TileMatrixLimits></TileMatrixSetLimits></TileMatrixSetLink>
			<ResourceURL format="image/png" resourceType="tile" template="BASE/tiles/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png"/></Layer>
			<TileMatrixSet><ows:Identifier>GM</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>
			<TileMatrix><ows:Identifier>0</ows:Identifier><ScaleDenominator>559082264.0287178</ScaleDenominator>
			<TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight>
			<MatrixWidth>1</MatrixWidth><MatrixHeight>1</MatrixHeight></TileMatrix>
			<TileMatrix><ows:Identifier>1</ows:Identifier><ScaleDenominator>279541132.0143589</ScaleDenominator>
			<TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight>
			<MatrixWidth>2</MatrixWidth><MatrixHeight>2</MatrixHeight></TileMatrix></TileMatrixSet></Contents></Capabilities>""";

	private static HttpServer server;
	private static String base;
	private static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			requests.add(uri);
			String body = uri.contains("GetCapabilities") ? WMS : uri.endsWith("WMTSCapabilities.xml") ? WMTS : "image";
			byte[] bytes = body.replace("BASE", base).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(1);
	}

	@Test
	public void wmsLayerReadsCapabilitiesAndRequestsMaps() throws Exception {
		requests.clear();
		WmsDynamicMapServiceLayer layer = initialized(new WmsDynamicMapServiceLayer(base + "/wms"));
		assertEquals("/wms?SERVICE=WMS&REQUEST=GetCapabilities", requests.poll());
		assertEquals("[World, Roads, Rivers]",
				Arrays.toString(Arrays.stream(layer.getLayers()).map(WmsLayerInfo::getTitle).toArray()));
		assertEquals("[roads, rivers]", Arrays.toString(layer.getVisibleLayers()));
		// 1.3.0 gives EPSG:4326 latitude first; the layer holds x first and the request turns it back
		assertEquals(-10, layer.getFullExtent().getXMin(), 0);
		layer.requestImage(256, 128, -10, 40, 5, 50);
		String getMap = requests.poll(5, TimeUnit.SECONDS);
		assertTrue(getMap, getMap.startsWith("/map?&SERVICE=WMS&REQUEST=GetMap&VERSION=1.3.0&LAYERS=roads%2Crivers"
				+ "&STYLES=%2C&CRS=EPSG%3A4326&BBOX=40.0%2C-10.0%2C50.0%2C5.0&WIDTH=256&HEIGHT=128&FORMAT=image%2Fpng"));
	}

	@Test
	public void wmtsLayerRequestsTilesWithinTheLimits() throws Exception {
		requests.clear();
		WMTSLayer layer = initialized(new WMTSLayer(base + "/wmts"));
		assertEquals("/wmts/1.0.0/WMTSCapabilities.xml", requests.poll());
		assertEquals("Base", layer.getName());
		assertEquals(20037508.34, layer.getFullExtent().getYMax(), 0.01);
		layer.requestTile(1, 3, 0); // beyond MaxTileCol: no request
		layer.requestTile(1, 1, 0);
		assertEquals("/tiles/default/GM/1/0/1.png", requests.poll(5, TimeUnit.SECONDS));
	}
}
