/*
 * Checks that map service and layer JSON, served by a stub REST server or given as inline strings,
 * is parsed into info objects with the expected values. One server is started from stubs/data
 * before all tests and closed after them. Every URL is built from the shared services prefix. The
 * asserted numbers are those of the SampleWorld stub documents.
 */
package com.esri.core.ags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Field;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceInfoTest {

	static RestServer server;
	static String services;

	@BeforeClass
	public static void start() throws Exception {
		// Every URL is built from getUrl, so the test never assumes which port the 0 argument ends
		// up with.
		server = RestServer.start(0, Paths.get("stubs/data"));
		services = server.getUrl() + "/arcgis/rest/services/SampleWorld";
	}

	@AfterClass
	public static void stop() {
		server.close();
	}


	@Test
	public void readsMapServiceInfo() throws Exception {
		String url = services + "/MapServer";
		MapServiceInfo info = MapServiceInfo.getMapServer(url, null);
		assertEquals("Layers", info.getMapName());
		assertEquals(102100, info.getSpatialReference().getID());
		assertEquals(4096, info.getMaxImageWdith());
		assertEquals(-13914936.35, info.getFullExtent().getXMin(), 1e-6);
		TileInfo tiles = info.getTileInfo();
		assertEquals(256, tiles.getRows());
		assertEquals(8, tiles.getLODs().size());
		// The eight levels are indexed from 0, so index 7 is the last one, and its level number
		// matches its position.
		assertEquals(7, tiles.getLODs().get(7).getLevel());
		assertEquals(1222.992452562501, tiles.getLODs().get(7).getResolution(), 1e-9);
		assertEquals(-20037508.342787, tiles.getOrigin().getX(), 1e-6);
		assertEquals(4622324.434309023, info.getMaxScale(), 1e-6);
		assertEquals("Cities", info.getMapServiceLayerInfos()[0].getName());
		assertEquals("Visits", info.getTables()[0].getName());
	}

	@Test
	public void readsLayerInfoWithItsRendererAndFieldNamesInTheirCase() throws Exception {
		String url = services + "/FeatureServer/0";
		// The layer JSON is fetched raw, with an empty parameter map and credentials for that URL,
		// and then parsed by fromJson without a service object.
		LayerServiceInfo layer = LayerServiceInfo.fromJson(
				JsonHandler.request(url, new HashMap<String, String>(), ServiceCredentials.getInstance(url, null)));
		assertEquals("Cities", layer.getName());
		assertEquals("OBJECTID", layer.getObjectIdField());
		assertEquals("NAME", layer.getDisplayField());
		// The stub names the field OBJECTID, so looking it up as objectid expects getField to
		// ignore case.
		assertEquals(Field.esriFieldTypeOID, layer.getField("objectid").getFieldType());
		assertTrue(layer.isHasAttachments());
		SimpleRenderer renderer = (SimpleRenderer) layer.getDrawingInfo().getRenderer();
		assertTrue(renderer.getSymbol(null) instanceof SimpleMarkerSymbol);
	}

	@Test
	public void projectsTheInitialExtentIntoTheMapsSpatialReference() throws Exception {
		String json = "{\"spatialReference\":{\"wkid\":102100},\"timeInfo\":{\"timeExtent\":[1000,2000]},"
				+ "\"initialExtent\":{\"xmin\":0,\"ymin\":0,\"xmax\":1,\"ymax\":1,\"spatialReference\":{\"wkid\":4326}}}";
		JsonParser jp = JsonUtil.getJsonParser(json);
		// fromJson is given a parser that already sits on the opening brace, and "u" as the
		// service URL.
		jp.nextToken();
		MapServiceInfo info = MapServiceInfo.fromJson(jp, "u");
		assertEquals(2000, info.getTimeInfo().getTimeExtent().getEndTime());
		Envelope extent = info.getInitialExtent();
		// The extent is given in WGS84 and is expected in 102100. One degree of longitude at the
		// equator is 111319.49 metres, and one degree of latitude maps to somewhat more than
		// 110000.
		assertEquals(111319.49, extent.getXMax(), 0.01);
		assertTrue(extent.getYMax() > 110000);
		JsonParser array = JsonUtil.getJsonParser("[]");
		array.nextToken();
		// A parser on an array rather than an object yields null, not an exception.
		assertNull(MapServiceInfo.fromJson(array, "u"));
	}
}
