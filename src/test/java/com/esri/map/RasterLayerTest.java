/*
 * Puts raster layers on a map and checks layer status, spatial reference, renderer swapping and
 * the blend renderer's JSON. The file test uses an empty temporary .tif that is projected to Web
 * Mercator (3857) before its layer is added. The second test expects a layer over a function
 * source to end ERRORED, and a missing file path to throw FileNotFoundException when the source is
 * constructed.
 */
package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.esri.core.analysis.Function;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.raster.FileRasterSource;
import com.esri.core.raster.FunctionRasterSource;
import com.esri.core.renderer.BlendRenderer;
import com.esri.core.renderer.HillshadeRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

/** Raster layers from a raster file and from raster functions on a map, with their renderers. */
public class RasterLayerTest {

	@Test
	public void fileRasterLayerInitializesAndTakesHillshadeAndBlendRenderers() throws Exception {
		File file = File.createTempFile("elevation", ".tif");
		file.deleteOnExit();
		FileRasterSource source = new FileRasterSource(file.getPath());
		// The layer's default spatial reference is checked against this projection once the layer
		// is added.
		source.project(SpatialReference.create(3857));
		JMap map = new JMap();
		RasterLayer layer = new RasterLayer(source);
		map.getLayers().add(layer);
		assertEquals(Layer.LayerStatus.INITIALIZED, layer.getStatus());
		assertEquals(3857, layer.getDefaultSpatialReference().getID());
		assertEquals(file.getName(), source.getName());

		HillshadeRenderer hillshade = new HillshadeRenderer();
		layer.setRenderer(hillshade);
		assertSame(hillshade, layer.getRenderer());

		FunctionRasterSource functions = new FunctionRasterSource();
		functions.setFunctions(new LinkedList<Function>(Arrays.asList(new Function(), new Function())));
		BlendRenderer blend = new BlendRenderer();
		blend.setElevationSource(source);
		blend.setElevationSource(functions);
		layer.setRenderer(blend);
		assertSame(blend, layer.getRenderer());
		// The id may print with or without a trailing ".0", hence (\\.0)? in the pattern; the JSON
		// text itself is the failure message.
		assertTrue(blend.toJson(), blend.toJson().matches(".*\"type\":\"blend\".*\"elevationSource\":" + source.getId() + "(\\.0)?}"));
		source.dispose();
		// Once the file source is disposed, the blend renderer's JSON no longer has an
		// elevationSource key.
		assertTrue(blend.toJson().indexOf("elevationSource") < 0);
	}

	@Test
	public void functionRasterLayerIsRefusedAndAMissingFileIsNotOpened() throws Exception {
		FunctionRasterSource source = new FunctionRasterSource();
		Function last = new Function();
		source.setFunctions(new LinkedList<Function>(Arrays.asList(new Function(), last)));
		// A function source reports the id of its last function.
		assertEquals(last.getId(), source.getId());
		JMap map = new JMap();
		RasterLayer layer = new RasterLayer(source);
		map.getLayers().add(layer);
		assertEquals(Layer.LayerStatus.ERRORED, layer.getStatus());

		try {
			new FileRasterSource(new File("no-such-raster.tif").getAbsolutePath());
			// Reaching this line means the constructor accepted a missing path, so the test fails;
			// only FileNotFoundException is expected.
			throw new AssertionError("opened a missing file");
		} catch (FileNotFoundException expected) {
		}
	}
}
