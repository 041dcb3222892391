package com.esri.core.internal.tasks.ogc.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.common.OgcXml;
import com.esri.core.internal.tasks.ogc.common.WKIDBoundingBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * What a WMS layer needs from a service's capabilities (WMS 1.1.1 or 1.3.0): version, GetMap URL
 * and formats, the CRS codes, the layer tree, and a default CRS with its extent.
 */
public class WmsServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String version;
	protected String mapUrl;
	protected List<String> imageFormats = new ArrayList<String>();
	protected List<String> crsCodes = new ArrayList<String>();
	/** The root layers of the layer tree. */
	protected List<WmsLayer> layers = new ArrayList<WmsLayer>();
	/** A flat layer list; null when the layers come as a tree. */
	protected List<WmsLayer> layerList;
	protected WKIDBoundingBox defaultCrs;

	public String getVersion() {
		return version;
	}

	public String getMapUrl() {
		return mapUrl;
	}

	public List<String> getImageFormats() {
		return imageFormats;
	}

	public List<String> getCrsCodes() {
		return crsCodes;
	}

	public List<WmsLayer> getLayers() {
		return layers;
	}

	public List<WmsLayer> getLayerList() {
		return layerList;
	}

	/** The default CRS code and the service extent in it. */
	public WKIDBoundingBox getDefaultCrs() {
		return defaultCrs;
	}

	public Envelope getExtent() {
		return defaultCrs == null ? null : defaultCrs.getEnvelope();
	}

	public SpatialReference getSpatialReference() {
		return defaultCrs == null ? null : SpatialReference.create(defaultCrs.getWkid());
	}

	/**
	 * The extent of the layer in the given CRS: its bounding box for that CRS, else its geographic
	 * extent (in metres when the spatial reference is Web Mercator). Bounding boxes are already
	 * held x (east) first, whatever the version's axis order.
	 */
	public Envelope getLayerExtent(WmsLayer layer, String crsCode, SpatialReference sr, String version) {
		int wkid = WmsUtil.getWkid(crsCode);
		for (WKIDBoundingBox box : layer.getBoundingBoxes()) {
			if (WmsUtil.sameWkid(box.getWkid(), wkid)) {
				return box.getEnvelope();
			}
		}
		Envelope geo = layer.getExtent();
		if (geo != null && WmsUtil.isWebMercator(sr.getID())) {
			return WmsUtil.toWebMercator(geo);
		}
		return geo;
	}

	static WmsServiceInfo fromCapabilities(Element root) throws Exception {
		if (OgcXml.name(root).contains("Exception")) {
			throw new Exception("WMS service exception: " + root.getTextContent().trim());
		}
		WmsServiceInfo info = new WmsServiceInfo();
		info.version = root.getAttribute("version");
		Element capability = OgcXml.child(root, "Capability");
		Element getMap = OgcXml.child(capability, "Request", "GetMap");
		for (Element format : OgcXml.children(getMap, "Format")) {
			info.imageFormats.add(format.getTextContent().trim());
		}
		Element resource = OgcXml.child(getMap, "DCPType", "HTTP", "Get", "OnlineResource");
		if (resource != null && resource.getAttributeNS(OgcXml.XLINK, "href").length() > 0) {
			info.mapUrl = resource.getAttributeNS(OgcXml.XLINK, "href");
		}
		Set<String> codes = new LinkedHashSet<String>();
		for (Element e : OgcXml.children(capability, "Layer")) {
			WmsLayer layer = WmsLayer.parse(e, null, info.version);
			info.layers.add(layer);
			collectCodes(layer, codes);
		}
		info.crsCodes.addAll(codes);
		if (!info.layers.isEmpty()) {
			WmsLayer first = info.layers.get(0);
			if (!first.getBoundingBoxes().isEmpty()) {
				info.defaultCrs = first.getBoundingBoxes().get(0);
			} else if (first.getExtent() != null) {
				String code = "1.3.0".equals(info.version) ? "CRS:84" : "EPSG:4326";
				info.defaultCrs = new WKIDBoundingBox(code, 4326, first.getExtent());
			}
		}
		return info;
	}

	private static void collectCodes(WmsLayer layer, Set<String> codes) {
		codes.addAll(layer.crsCodes);
		for (WmsLayer child : layer.getLayers()) {
			collectCodes(child, codes);
		}
	}
}
