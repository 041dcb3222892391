/*
 * Drives a message processor through one message group layer on a map. Update messages create
 * graphics keyed by message id, in a sub-layer named by the message type. A later update for the
 * same id moves that graphic, and select and remove messages act on it by id. The test checks that
 * the sub-layer and the processor see the same graphic, and that a graphic turns back into a
 * message with its id and properties.
 */
package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.advanced.Message;
import com.esri.core.symbol.advanced.MessageHelper;
import com.esri.core.symbol.advanced.MessageProcessor;
import com.esri.core.symbol.advanced.SymbolDictionary.DictionaryType;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Military messages processed into the graphics of a message group layer on a map. */
public class MessageGroupLayerTest {

	/**
	 * The dictionary type given both to the layer and to every message the test builds.
	 */
	static final DictionaryType TYPE = DictionaryType.Mil2525C;

	@Test
	public void messagesOfTwoIdsAreCreatedOneUpdatedOneRemoved() throws Exception {
		JMap map = new JMap();
		MessageGroupLayer group = new MessageGroupLayer(TYPE);
		map.getLayers().add(group);
		MessageProcessor processor = group.getMessageProcessor();

		assertTrue(processor.processMessage(MessageHelper.createUpdateMessage(TYPE, "unit-1", "position_report",
				Arrays.asList(new Point(10, 45)), Collections.<String, Object>singletonMap("sic", "SFGPUCI----K---"))));
		assertTrue(processor.processMessage(MessageHelper.createUpdateMessage(TYPE, "route-1", "position_report",
				Arrays.asList(new Point(10, 45), new Point(11, 46)))));
		// Both ids use the type "position_report", so there is one sub-layer and it holds both
		// graphics.
		assertEquals(1, group.size());
		GraphicsLayer reports = (GraphicsLayer) group.getLayer("position_report");
		assertEquals(2, reports.getNumberOfGraphics());
		// The route message carries two points, so its graphic is a polyline, while unit-1's
		// single point stays a point.
		assertTrue(processor.getGraphic("route-1").getGeometry() instanceof Polyline);

		assertTrue(processor.processMessage(MessageHelper.createUpdateMessage(TYPE, "unit-1", "position_report",
				Arrays.asList(new Point(12, 47)), Collections.<String, Object>singletonMap("sic", "SFGPUCI----K---"))));
		Graphic unit = processor.getGraphic("unit-1");
		assertEquals(12, ((Point) unit.getGeometry()).getX(), 0);
		// Reading the graphic back through the sub-layer by its uid gives (12, 47), so the update
		// changed the existing graphic instead of adding one.
		assertEquals(47, ((Point) reports.getGraphic(unit.getUid()).getGeometry()).getY(), 0);
		Message fromGraphic = processor.createMessageFrom(unit);
		assertEquals("unit-1", fromGraphic.getID());
		assertEquals("SFGPUCI----K---", fromGraphic.getProperty("sic"));

		assertTrue(processor.processMessage(MessageHelper.createSelectMessage(TYPE, "unit-1", "position_report", true)));
		assertTrue(reports.isGraphicSelected(unit.getUid()));

		assertTrue(processor.processMessage(MessageHelper.createRemoveMessage(TYPE, "route-1", "position_report")));
		assertNull(processor.getGraphic("route-1"));
		assertEquals(1, reports.getNumberOfGraphics());
		// Removing an id that is already gone returns false, so the result tells whether the
		// message matched a graphic.
		assertFalse(processor.processMessage(MessageHelper.createRemoveMessage(TYPE, "route-1", "position_report")));
	}
}
