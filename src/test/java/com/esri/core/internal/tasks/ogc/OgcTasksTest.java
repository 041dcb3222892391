package com.esri.core.internal.tasks.ogc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.wms.WmsCapabilitiesParameters;
import com.esri.core.internal.tasks.ogc.wms.WmsLayer;
import com.esri.core.internal.tasks.ogc.wms.WmsMapParameters;
import com.esri.core.internal.tasks.ogc.wms.WmsMapTask;
import com.esri.core.internal.tasks.ogc.wms.WmsServiceInfo;
import com.esri.core.internal.tasks.ogc.wms.WmsServiceInfoTask;
import com.esri.core.internal.tasks.ogc.wmts.WMTSTileParameters;
import com.esri.core.internal.tasks.ogc.wmts.WMTSTileTask;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSServiceMode;
import com.esri.core.ogc.wmts.WMTSTileMatrixSet;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** WMS and WMTS requests against a service on this machine that answers from the documents below. */
public class OgcTasksTest {

	private static final String WMS = """
			<WMS_Capabilities version="1.3.0" xmlns="http://www.opengis.net/wms" xmlns:xlink="http://www.w3.org/1999/xlink">
			<Capability><Request><GetMap><Format>image/png</Format>
			<DCPType><HTTP><Get><OnlineResource xlink:href="BASE/wms?"/></Get></HTTP></DCPType></GetMap></Request>
			<Layer><Title>World</Title><CRS>CRS:84</CRS><CRS>EPSG:4326</CRS>
			<BoundingBox CRS="EPSG:4326" minx="40" miny="-10" maxx="50" maxy="5"/>
			<Layer><Name>roads</Name><Title>Roads</Title><CRS>EPSG:3857</CRS></Layer></Layer></Capability></WMS_Capabilities>""";

	private static final String WMTS = """
			<Capabilities xmlns="http://www.opengis.net/wmts/1.0" xmlns:ows="http://www.opengis.net/ows/1.1"><Contents>
			<Layer><ows:Identifier>base</ows:Identifier><Style isDefault="true"><ows:Identifier>default</ows:Identifier></Style>
			<Format>image/png</Format><TileMatrixSetLink><TileMatrixSet>WGS</TileMatrixSet><TileMatrixSetLimits>
			<TileMatrixLimits><TileMatrix>1</TileMatrix><MinTileRow>0</MinTileRow><MaxTileRow>1</MaxTileRow>
			<MinTileCol>0</MinTileCol><MaxTileCol>3</MaxTileCol></TileMatrixLimits></TileMatrixSetLimits></TileMatrixSetLink>
			<ResourceURL format="image/png" resourceType="tile" template="BASE/tiles/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png"/></Layer>
			<TileMatrixSet><ows:Identifier>WGS</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::4326</ows:SupportedCRS>
			<TileMatrix><ows:Identifier>1</ows:Identifier><ScaleDenominator>1.0E8</ScaleDenominator><TopLeftCorner>90 -180</TopLeftCorner>
			<TileWidth>256</TileWidth><TileHeight>256</TileHeight><MatrixWidth>4</MatrixWidth><MatrixHeight>2</MatrixHeight>
			</TileMatrix></TileMatrixSet></Contents></Capabilities>""";

	private static HttpServer server;
	private static String base;
	private static final List<String> requests = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			requests.add(uri);
			String body = uri.contains("GetCapabilities") ? WMS : uri.endsWith("WMTSCapabilities.xml") ? WMTS : "img";
			byte[] bytes = body.replace("BASE", base).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void wmsCapabilitiesFeedTheGetMapRequest() throws Exception {
		WmsServiceInfo info = new WmsServiceInfoTask(new WmsCapabilitiesParameters(), base + "/wms", null)
				.getServiceInfo();
		assertEquals(Arrays.asList("CRS:84", "EPSG:4326", "EPSG:3857"), info.getCrsCodes());
		assertEquals("EPSG:4326", info.getDefaultCrs().getCode());
		// the child inherits the parent's box, given latitude first in 1.3.0 and held longitude first
		WmsLayer roads = info.getLayers().get(0).getLayers().get(0);
		Envelope extent = info.getLayerExtent(roads, "EPSG:4326", SpatialReference.create(4326), "1.3.0");
		assertEquals(-10, extent.getXMin(), 0);
		assertEquals(50, extent.getYMax(), 0);

		new WmsMapTask(new WmsMapParameters(info.getVersion(), new String[] { "roads", "rivers" }, "EPSG:4326",
				extent, 256, 128, "image/png", true), info.getMapUrl(), null).execute();
		String getMap = requests.get(requests.size() - 1);
		assertTrue(getMap, getMap.startsWith("/wms?&SERVICE=WMS&REQUEST=GetMap&VERSION=1.3.0&LAYERS=roads%2Crivers"
				+ "&STYLES=%2C&CRS=EPSG%3A4326&BBOX=40.0%2C-10.0%2C50.0%2C5.0&WIDTH=256&HEIGHT=128"));
	}

	@Test
	public void wmtsTilesByRestTemplateAndByKvp() throws Exception {
		WMTSServiceInfo service = WMTSServiceInfo.fetch(base + "/wmts", null, WMTSServiceMode.REST);
		WMTSLayerInfo layer = service.getLayerInfo("base");
		WMTSTileMatrixSet set = service.getTileMatrixSet("WGS");
		assertEquals(4326, set.getSupportedCRS().getID());
		assertEquals(-180, set.getTileMatrices().get(0).getTopLeftCorner().getX(), 0);
		assertEquals(3, layer.getTileMatrixSetLinkById("WGS").getTileMatrixLimitsById("1").getMaxTileCol());

		String template = layer.getResourceUrlByTypeAndFormat("tile", "image/png").getTemplate();
		new WMTSTileTask(new WMTSTileParameters(template, "default", "WGS", "1", 1, 3), base, null).execute();
		assertEquals("/tiles/default/WGS/1/1/3.png", requests.get(requests.size() - 1));
		new WMTSTileTask(new WMTSTileParameters("base", "default", "image/png", "WGS", "1", 1, 3), base + "/wmts", null)
				.execute();
		assertEquals("/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=base&STYLE=default&FORMAT=image%2Fpng"
				+ "&TILEMATRIXSET=WGS&TILEMATRIX=1&TILEROW=1&TILECOL=3", requests.get(requests.size() - 1));
	}
}
