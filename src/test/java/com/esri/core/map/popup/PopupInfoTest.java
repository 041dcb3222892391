/*
 * Parses popup definitions with PopupInfo.fromJson and checks value formatting, field and media
 * info contents, and the JSON round trip. POPUP holds three field infos, two with number or date
 * formats, plus an image and a pie-chart media info. The formatting test sets the default locale
 * to US and restores it in finally, because grouping separators and month names depend on the
 * locale. A top-level array is expected to be refused with an EsriServiceException.
 */
package com.esri.core.map.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.junit.Test;

public class PopupInfoTest {

	/**
	 * NAME carries no visible flag, so after a round trip it is expected to read as not visible.
	 */
	static final String POPUP = "{\"title\":\"{NAME}\",\"fieldInfos\":["
			+ "{\"fieldName\":\"POP\",\"label\":\"Population\",\"visible\":true,\"format\":{\"places\":0,\"digitSeparator\":true}},"
			+ "{\"fieldName\":\"FOUNDED\",\"label\":\"Founded\",\"visible\":true,\"format\":{\"dateFormat\":\"shortDate\"}},"
			+ "{\"fieldName\":\"NAME\",\"label\":\"Name\",\"isEditable\":true,\"tooltip\":\"city\"}],"
			+ "\"showAttachments\":true,\"mediaInfos\":["
			+ "{\"title\":\"Photo\",\"type\":\"image\",\"value\":{\"sourceURL\":\"http://h/{NAME}.png\",\"linkURL\":\"http://h\"}},"
			+ "{\"title\":\"People\",\"type\":\"pieChart\",\"value\":{\"fields\":[\"POP\",\"FOUNDED\"],\"normalizeField\":\"POP\"}}]}";

	/**
	 * This moves onto the first token, which is where PopupInfo.fromJson expects the parser to
	 * start.
	 */
	static PopupInfo parse(String json) throws Exception {
		JsonParser jp = JsonUtil.getJsonParser(json);
		jp.nextToken();
		return PopupInfo.fromJson(jp);
	}

	@Test
	public void formatsAGraphicsValuesAsTheFieldInfosSay() throws Exception {
		Locale locale = Locale.getDefault();
		// The US locale gives comma grouping and English month abbreviations; the finally block
		// restores the earlier default for other tests.
		Locale.setDefault(Locale.US);
		try {
			PopupInfo info = parse(POPUP);
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("NAME", "Los Angeles");
			attributes.put("POP", 3898747);
			// Date.UTC counts years from 1900 and months from 0, so (81, 8, 4, 12, 0, 0) is 4
			// September 1981 at noon UTC, stored as epoch milliseconds.
			attributes.put("FOUNDED", java.util.Date.UTC(81, 8, 4, 12, 0, 0));
			attributes.put("AREA (km2)", 1302);
			Graphic g = new Graphic(null, null, attributes);

			// InfoTemplate replaces ${field} with the formatted value, so 3898747 becomes
			// 3,898,747.
			assertEquals("Los Angeles: 3,898,747 people",
					new com.esri.android.map.InfoTemplate(null, "${NAME}: ${POP} people").getContent(g));
			// A field name containing spaces and parentheses is still substituted, and 1302 gets
			// grouping as 1,302.
			assertEquals("Los Angeles: 1,302 km2", new com.esri.android.map.InfoTemplate(null, "${NAME}: ${AREA (km2)} km2").getContent(g));
			assertEquals("3,898,747", info.getFieldInfo("POP").getFormat().formattedValue(g.getAttributeValue("POP")));
			// shortDate gives month/day/four-digit year in the US locale; noon UTC keeps the date
			// on the 4th in any zone within eleven hours of UTC.
			assertEquals("09/04/1981", info.getFieldInfo("FOUNDED").getFormat().formattedValue(g.getAttributeValue("FOUNDED")));
			PopupFormatValue day = parse("{\"fieldInfos\":[{\"fieldName\":\"D\",\"format\":{\"dateFormat\":\"dayShortMonthYear\",\"places\":0}}]}")
					.getFieldInfo("D").getFormat();
			// dayShortMonthYear writes a two-digit day, an abbreviated month and the year, as 04
			// Sep 1981.
			assertEquals("04 Sep 1981", day.formattedValue(g.getAttributeValue("FOUNDED")));
			// Field infos are kept in JSON order, not sorted.
			assertEquals("[POP, FOUNDED, NAME]", info.getFieldInfos().keySet().toString());
			PopupMediaInfo[] media = info.getMediaInfos();
			assertEquals(PopupMediaInfo.MEDIA_TYPE.PIECHART, media[1].getType());
			assertEquals("http://h/{NAME}.png", ((PopupImageMediaValue) media[0].getValue()).getSourceURL());
			assertEquals(2, ((PopupChartMediaValue) media[1].getValue()).getFields().length);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void roundTripsThroughJson() throws Exception {
		// The popup is parsed, written back with toJson and parsed again, so every check below
		// applies to the round-tripped copy.
		PopupInfo info = parse(parse(POPUP).toJson());
		assertTrue(info.isShowAttachments());
		PopupFieldInfo name = info.getFieldInfo("NAME");
		assertTrue(name.isEditable());
		assertFalse(name.isVisible());
		assertEquals("city", name.getTooltip());
		assertEquals(0, ((PopupNumberFormatValue) info.getFieldInfo("POP").getFormat()).getPlaces());
		assertEquals("shortDate", ((PopupDateFormatValue) info.getFieldInfo("FOUNDED").getFormat()).getJsonName());
		assertEquals(PopupMediaInfo.MEDIA_TYPE.PIECHART, info.getMediaInfos()[1].getType());
		assertEquals("POP", ((PopupChartMediaValue) info.getMediaInfos()[1].getValue()).getNormalizeField());
		// A null mediaInfos member is accepted, and the following members are still read.
		assertEquals("x", parse("{\"mediaInfos\":null,\"title\":\"x\"}").getTitle());
	}

	@Test(expected = EsriServiceException.class)
	public void refusesAResponseThatIsNoObject() throws Exception {
		parse("[{\"title\":\"x\"}]");
	}
}
