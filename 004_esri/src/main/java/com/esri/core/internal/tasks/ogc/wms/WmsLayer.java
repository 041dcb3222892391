/*
 * Builds a tree of layers from the Layer elements of a WMS capabilities document. Each layer
 * exposes its name, title, abstract, legend link, geographic extent and spatial references. parse
 * reads one element, seeds the new layer with its parent's CRS codes, bounding boxes and extent,
 * and overrides them with the element's own. It then recurses into the child Layer elements with
 * the finished layer as parent. getSpatialReferences turns the collected CRS codes into spatial
 * references through WmsUtil.
 */
package com.esri.core.internal.tasks.ogc.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.common.OgcXml;
import com.esri.core.internal.tasks.ogc.common.WKIDBoundingBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A layer of a WMS capabilities document with its sub-layers. CRS codes, bounding boxes and the
 * geographic extent are inherited from the parent layer as the WMS standard defines.
 */
public class WmsLayer implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected String title;
	protected String description;
	protected String legendURL;
	/** Longitude/latitude extent (EX_GeographicBoundingBox or LatLonBoundingBox). */
	protected Envelope extent;
	/**
	 * Holds codes in first-seen order, with the parent's codes first and no duplicates.
	 */
	protected List<String> crsCodes = new ArrayList<String>();
	/**
	 * Holds at most one box per wkid; a box from the element replaces an inherited one.
	 */
	protected List<WKIDBoundingBox> boundingBoxes = new ArrayList<WKIDBoundingBox>();
	protected List<WmsLayer> layers = new ArrayList<WmsLayer>();

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLegendURL() {
		return legendURL;
	}

	public Envelope getExtent() {
		return extent;
	}

	public List<WmsLayer> getLayers() {
		return layers;
	}

	/**
	 * Creates new SpatialReference objects on each call, from the wkids that WmsUtil derives from
	 * the codes.
	 */
	public List<SpatialReference> getSpatialReferences() {
		List<SpatialReference> srs = new ArrayList<SpatialReference>();
		for (int wkid : WmsUtil.getWkids(crsCodes)) {
			srs.add(SpatialReference.create(wkid));
		}
		return srs;
	}

	/**
	 * Package-private, unlike the other getters, and returns the layer's own list rather than a
	 * copy.
	 */
	List<WKIDBoundingBox> getBoundingBoxes() {
		return boundingBoxes;
	}

	static WmsLayer parse(Element e, WmsLayer parent, String version) {
		WmsLayer layer = new WmsLayer();
		layer.name = OgcXml.text(e, "Name");
		layer.title = OgcXml.text(e, "Title");
		layer.description = OgcXml.text(e, "Abstract");
		Element legend = OgcXml.child(e, "Style", "LegendURL", "OnlineResource");
		if (legend != null) {
			// Read from the first Style's first LegendURL's first OnlineResource. getAttributeNS
			// gives an empty string, not null, when href is absent.
			layer.legendURL = legend.getAttributeNS(OgcXml.XLINK, "href");
		}
		// A LinkedHashSet drops a child's repeated code and keeps the parent's codes in front.
		Set<String> codes = new LinkedHashSet<String>();
		Map<Integer, WKIDBoundingBox> boxes = new LinkedHashMap<Integer, WKIDBoundingBox>();
		if (parent != null) {
			codes.addAll(parent.crsCodes);
			for (WKIDBoundingBox box : parent.boundingBoxes) {
				boxes.put(box.getWkid(), box);
			}
			// The parent's Envelope is shared by reference until the element supplies its own.
			layer.extent = parent.extent;
		}
		for (String tag : new String[] { "CRS", "SRS" }) {
			for (Element crs : OgcXml.children(e, tag)) {
				// WMS 1.1.1 allows several codes in one SRS element
				for (String code : crs.getTextContent().trim().split("\\s+")) {
					// Splitting blank text yields one empty string, which this check skips.
					if (code.length() > 0) {
						codes.add(code);
					}
				}
			}
		}
		layer.crsCodes.addAll(codes);
		// When a layer has both, EX_GeographicBoundingBox (given as child elements) wins over
		// LatLonBoundingBox (given as attributes).
		Element geo = OgcXml.child(e, "EX_GeographicBoundingBox");
		Element latLon = OgcXml.child(e, "LatLonBoundingBox");
		if (geo != null) {
			// West, south, east and north are passed in the same min-x, min-y, max-x, max-y order
			// that box uses.
			layer.extent = new Envelope(number(OgcXml.text(geo, "westBoundLongitude")),
					number(OgcXml.text(geo, "southBoundLatitude")), number(OgcXml.text(geo, "eastBoundLongitude")),
					number(OgcXml.text(geo, "northBoundLatitude")));
		} else if (latLon != null) {
			layer.extent = box(latLon);
		}
		for (Element b : OgcXml.children(e, "BoundingBox")) {
			// WMS 1.3.0 boxes carry a CRS attribute and 1.1.1 boxes an SRS attribute. When a box
			// has neither, getAttribute returns an empty string.
			String code = b.hasAttribute("CRS") ? b.getAttribute("CRS") : b.getAttribute("SRS");
			Envelope env = box(b);
			if (WmsUtil.isLatLon(version, code)) {
				// When WmsUtil.isLatLon reports latitude-first axes for this version and code, x
				// and y are swapped. For example, minx=50 and miny=10 become xmin 10 and ymin 50.
				env = new Envelope(env.getYMin(), env.getXMin(), env.getYMax(), env.getXMax());
			}
			int wkid = WmsUtil.getWkid(code);
			// Removing before putting moves a replaced wkid to the end of the LinkedHashMap, so
			// the element's own boxes come after the inherited ones.
			boxes.remove(wkid);
			boxes.put(wkid, new WKIDBoundingBox(code, wkid, env));
		}
		layer.boundingBoxes.addAll(boxes.values());
		for (Element child : OgcXml.children(e, "Layer")) {
			// Each child is parsed only after this layer's codes, boxes and extent are set,
			// because the child inherits them from here.
			layer.layers.add(parse(child, layer, version));
		}
		return layer;
	}

	private static Envelope box(Element b) {
		return new Envelope(number(b.getAttribute("minx")), number(b.getAttribute("miny")),
				number(b.getAttribute("maxx")), number(b.getAttribute("maxy")));
	}

	private static double number(String s) {
		// An absent attribute gives "" and parseDouble throws NumberFormatException. An absent
		// element gives null from OgcXml.text and trim throws NullPointerException. Either way the
		// whole parse stops.
		return Double.parseDouble(s.trim());
	}
}
