package com.esri.core.map;

import com.esri.android.map.InfoTemplate;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class stores information about the graphic to display in the map. A
 * graphic consist of a geometry, symbol, attributes and information template.
 * The Geometry specify where the graphic is located on a map. The Symbol
 * defines the visual appearance of the graphic. Attributes are a set of
 * key-value pairs that describe the properties of the graphic.
 */
public class Graphic implements Feature, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String INTERNAL_GRAPHIC_UNIQUE_ID = "internalGraphicUniqueID";

	private Geometry geometry;
	private Symbol symbol = null;
	private InfoTemplate infoTemplate = null;
	SpatialReference spatialReference = null;
	int uid = -1;
	int drawOrder;
	/**
	 * Retrieve the unique identifier associated with this graphic.
	 * 
	 * <p>
	 * Returns -1 if no identifier has been assigned.
	 */
	public int getUid() {
		return uid;
	}

	protected final Map<String, Object> attributes = Collections
			.synchronizedMap(new HashMap<String, Object>());

	/**
	 * Constructs a new Graphic object with the specified geometry and symbol.
	 * This graphic will not have any associated attributes or info template.
	 * 
	 * @param geometry
	 *            the Geometry to attach to the graphic object.
	 * @param symbol
	 *            the Symbol that describes how to draw the given Geometry on
	 *            the map.
	 */
	public Graphic(Geometry geometry, Symbol symbol) {
		this.geometry = geometry;
		this.symbol = symbol;
	}

	/**
	 * Constructs a new Graphic object with the specified geometry, symbol,
	 * attributes and info template.
	 * 
	 * @param geometry
	 *            The Geometry to attach to the graphic object.
	 * @param symbol
	 *            The Symbol that describes how to draw the given Geometry on
	 *            the map.
	 * @param attributes
	 *            A set of key-value pairs (attributes) that describe various
	 *            properties related to this graphic.
	 * @param infoTemplate
	 *            The InfoTemplate specifies how to display the content of the
	 *            graphic's popup info window.
	 */
	public Graphic(Geometry geometry, Symbol symbol,
			Map<String, Object> attributes, InfoTemplate infoTemplate) {
		this.geometry = geometry;
		this.symbol = symbol;
		setAttributes(attributes);
		setInfoTemplate(infoTemplate);
		// setAttributes has already copied the map, key included, so this graphic's own attributes
		// keep the unique-id entry; only the caller's map loses it. The caller's map must allow
		// removal and the value must be an Integer or null, or the cast or remove throws.
		Integer uidInteger = null;
		// take the unique id from the given map and remove it from that map
		if (null != attributes
				&& attributes.containsKey(INTERNAL_GRAPHIC_UNIQUE_ID)) {
			uidInteger = (Integer) attributes.get(INTERNAL_GRAPHIC_UNIQUE_ID);
			// A key that is present with a null value leaves the id at -1.
			uid = uidInteger == null ? -1 : uidInteger;
			attributes.remove(INTERNAL_GRAPHIC_UNIQUE_ID);
		}
	}

	/**
	 * Constructs a new Graphic object with the specified geometry, symbol and attributes, and no
	 * info template.
	 */
	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes) {
		this(geometry, symbol, attributes, null);
	}

	Graphic() {
	}

	/**
	 * The unique identifier of this graphic, as getUid gives it.
	 */
	public long getId() {
		return uid;
	}

	/**
	 * The spatial reference of the geometry read by fromJson, or null.
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * The order in which the graphic is drawn on its layer: higher values draw on top.
	 */
	public int getDrawOrder() {
		return drawOrder;
	}

	/**
	 * Returns a copy of the symbol of the graphic.
	 * 
	 */
	public Symbol getSymbol() {
		// Hands out a copy so callers can't change the symbol held here. If copying throws, the
		// trace is printed and null is returned.
		Symbol symbolInfo = null;
		if (this.symbol != null) {
			try {
				symbolInfo = this.symbol.copy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return symbolInfo;
	}

	void setSymbol(Symbol symbol2) {
		this.symbol = symbol2;
	}

	/**
	 * Returns the geometry of the graphic.
	 * 
	 */
	public Geometry getGeometry() {
		// Unlike the symbol, the stored instance itself is returned.
		Geometry geometry = null;
		if (this.geometry != null) {
			geometry = this.geometry;
		}
		return geometry;
	}

	void setGeometry(Geometry mGeometry) {
		this.geometry = mGeometry;
	}

	/**
	 * <p>
	 * Sets a collection of attributes for the graphic.
	 * </p>
	 */
	void setAttributes(Map<String, Object> attrs) {
		// A non-empty map is merged into the existing attributes, not swapped in for them. Null or
		// empty clears them all.
		if (attrs != null && attrs.size() > 0) {
			attributes.putAll(attrs);
		} else {
			this.attributes.clear();
		}
	}

	/**
	 * Adds an attribute with the given key and value to this graphic.
	 */
	void addAttribute(final String keyToInsert, final Object valueToInsert) {
		this.attributes.put(keyToInsert, valueToInsert);
	}

	void removeAttribute(final String key) {
		this.attributes.remove(key);
	}

	/**
	 * Returns the attribute names of the graphic.
	 * 
	 */
	public String[] getAttributeNames() {
		return attributes == null ? null : attributes.keySet().toArray(
				new String[] {});
	}

	public Object getAttributeValue(final String keyToGet) {
		return this.attributes == null ? null : this.attributes.get(keyToGet);
	}

	Object setAttributeValue(final String keyToInsert,
			final Object valueToInsert) {
		return this.attributes.put(keyToInsert, valueToInsert);
	}

	void removeAllAttribute() {
		this.attributes.clear();
	}

	/**
	 * Returns the info template of the graphic.
	 * 
	 */
	public InfoTemplate getInfoTemplate() {
		// A new template built from the title and content templates, so changes to it don't reach
		// this graphic.
		return infoTemplate == null ? null : new InfoTemplate(
				infoTemplate.getTitleTemplate(),
				infoTemplate.getContentTemplate());
	}

	void setInfoTemplate(InfoTemplate info) {
		infoTemplate = info;
	}

	/**
	 * Edits to the returned map don't change the graphic.
	 */
	public Map<String, Object> getAttributes() {
		return attributes == null ? null : new HashMap<String, Object>(
				attributes);
	}

	public static Graphic fromJson(JsonParser parser) throws Exception {
		return fromJson(parser, false);
	}

	public static Graphic fromJson(JsonParser parser, boolean includeAttrs)
			throws Exception {

		// The parser must be on the graphic's START_OBJECT, else null is returned. The result has
		// uid -1 and no info template. Keys other than geometry, attributes and symbol are skipped
		// along with their contents.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		Graphic g = new Graphic();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("geometry".equals(name)) {
				MapGeometry mapGeometry = JsonUtil.parseMapGeometry(parser);
				// Kept in the package field that GraphicsUtil.getSpatialReference reads.
				g.spatialReference = mapGeometry.getSpatialReference();
				g.setGeometry(mapGeometry.getGeometry());
			} else if ("attributes".equals(name)) {

				Map<String, Object> hm = new HashMap<String, Object>();

				JsonUtil.parseHashMap(parser, hm, includeAttrs);

				g.setAttributes(hm);

			} else if ("symbol".equals(name)) {
				g.setSymbol(SymbolHelper.createSymbol(parser));
			} else
				parser.skipChildren();
		}

		return g;
	}

}
