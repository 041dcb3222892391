/*
 * Builds the in-memory model of a WMTS 1.0.0 service, either from a parsed capabilities document
 * or from a web map layer's tiling scheme. The static fetch method downloads and parses the
 * capabilities. fromCapabilities then fills the layer list and the tile matrix set list that the
 * lookup methods search. Layers refer to tile matrix sets only by identifier through their links,
 * so the two lists are filled independently. Callers resolve a layer's link with getTileMatrixSet.
 */
package com.esri.core.ogc.wmts;

import com.esri.core.ags.LOD;
import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ogc.common.OgcXml;
import com.esri.core.internal.tasks.ogc.common.WKIDBoundingBox;
import com.esri.core.internal.tasks.ogc.wms.WmsUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.ogc.ResourceUrlInfo;
import com.esri.core.portal.WebMapLayer;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The contents of a WMTS 1.0.0 service: its layers and tile matrix sets, read from the service's
 * capabilities document, or built from a web map's WMTS layer.
 */
public class WMTSServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Pixels per inch of the WMTS standard's 0.28 mm rendering pixel. */
	private static final double REFERENCE_DPI = 0.0254 / 0.00028;

	private String serviceUrl;
	private final List<WMTSLayerInfo> layerInfos = new ArrayList<WMTSLayerInfo>();
	private final List<WMTSTileMatrixSet> tileMatrixSets = new ArrayList<WMTSTileMatrixSet>();

	private WMTSServiceInfo() {
	}

	/**
	 * One layer in one tile matrix set taken from the web map layer's tiling scheme; tiles are
	 * then requested through the layer's URL template.
	 */
	public WMTSServiceInfo(WebMapLayer layer) {
		// The web map layer's URL becomes the service URL. Tiles for this single layer are then
		// requested through its template, not through a capabilities document.
		serviceUrl = layer.getUrl();
		TileInfo tileInfo = layer.getTileInfo();
		WMTSTileMatrixSet set = new WMTSTileMatrixSet();
		set.identifier = "default";
		set.supportedCRS = tileInfo.getSpatialReference();
		int wkid = set.supportedCRS.getID();
		Envelope extent = layer.getExtent();
		// A Web Mercator extent is projected with WmsUtil. An extent in any other wkid than 4326
		// is dropped, so matrix sizes below are left at 0.
		if (extent != null && WmsUtil.isWebMercator(wkid)) {
			extent = WmsUtil.toWebMercator(extent);
		} else if (wkid != 4326) {
			extent = null;
		}
		set.extent = extent;
		// A tiling scheme without a positive DPI is taken to be 96 DPI.
		double dpi = tileInfo.getDPI() > 0 ? tileInfo.getDPI() : 96;
		for (LOD lod : tileInfo.getLODs()) {
			WMTSTileMatrix matrix = new WMTSTileMatrix();
			matrix.identifier = String.valueOf(lod.getLevel());
			// Converts the LOD scale at the scheme's DPI to the standard 0.28 mm pixel. For
			// example, scale 1000 at 96 DPI gives 1000 × 90.714 / 96 ≈ 944.94.
			matrix.scaleDenominator = lod.getScale() * REFERENCE_DPI / dpi;
			matrix.topLeftCorner = tileInfo.getOrigin();
			matrix.tileWidth = tileInfo.getCols();
			matrix.tileHeight = tileInfo.getRows();
			if (extent != null) {
				Point o = matrix.topLeftCorner;
				// The number of tiles needed to reach the extent's far edge from the origin,
				// rounded up. For example, xMax 1000 with origin x 0, 256-pixel tiles and
				// resolution 1 gives ceil(3.906) = 4 columns.
				matrix.matrixWidth = (int) Math.ceil((extent.getXMax() - o.getX()) / (matrix.tileWidth * lod.getResolution()));
				matrix.matrixHeight = (int) Math.ceil((o.getY() - extent.getYMin()) / (matrix.tileHeight * lod.getResolution()));
			}
			set.tileMatrices.add(matrix);
		}
		tileMatrixSets.add(set);
		WMTSLayerInfo info = new WMTSLayerInfo(this);
		info.identifier = layer.getTitle();
		info.title = layer.getTitle();
		// The layer's own format comes first, then the tiling scheme's, then image/png.
		info.formats.add(layer.getFormat() != null ? layer.getFormat()
				: tileInfo.getFormat() != null ? tileInfo.getFormat() : "image/png");
		// The single style "default" is both the default and the only entry in the style list.
		info.defaultStyle = new WMTSLayerInfo.Style("default");
		info.styles.add(info.defaultStyle);
		WMTSTileMatrixSetLink link = new WMTSTileMatrixSetLink();
		// Links the layer to the one set built above, so getTileMatrixSet("default") resolves it.
		link.tileMatrixSetIdentifier = set.identifier;
		info.tileMatrixSetLinks.add(link);
		layerInfos.add(info);
	}

	/**
	 * Fetches the capabilities: in KVP mode by a GetCapabilities request to the URL, in REST mode
	 * from "{url}/1.0.0/WMTSCapabilities.xml" (or the URL itself when it names an .xml document).
	 */
	public static WMTSServiceInfo fetch(String url, UserCredentials credentials, WMTSServiceMode mode)
			throws Exception {
		Map<String, String> params = null;
		String capabilitiesUrl = url;
		if (mode == WMTSServiceMode.KVP) {
			params = new LinkedHashMap<String, String>();
			params.put("SERVICE", "WMTS");
			params.put("REQUEST", "GetCapabilities");
			params.put("VERSION", "1.0.0");
		} else if (!url.toLowerCase().endsWith(".xml")) {
			capabilitiesUrl = (url.endsWith("/") ? url : url + "/") + "1.0.0/WMTSCapabilities.xml";
		}
		InputStream in = ResourceFetcher.fetchStream(capabilitiesUrl, params,
				CredentialCache.forService(capabilitiesUrl, credentials));
		WMTSServiceInfo info = fromCapabilities(OgcXml.parse(in));
		// Keeps the URL as given rather than the capabilities URL, so KVP tile requests go to the
		// service endpoint.
		info.serviceUrl = url;
		return info;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public List<WMTSLayerInfo> getLayerInfos() {
		return layerInfos;
	}

	/**
	 * Returns the first layer whose identifier matches exactly (case-sensitive), or null.
	 */
	public WMTSLayerInfo getLayerInfo(String identifier) {
		for (WMTSLayerInfo info : layerInfos) {
			if (info.identifier.equals(identifier)) {
				return info;
			}
		}
		return null;
	}

	public WMTSTileMatrixSet getTileMatrixSet(String identifier) {
		for (WMTSTileMatrixSet set : tileMatrixSets) {
			if (set.identifier.equals(identifier)) {
				return set;
			}
		}
		return null;
	}

	static WMTSServiceInfo fromCapabilities(Element root) throws Exception {
		// An exception report in place of capabilities is thrown with its text as the message.
		if (OgcXml.name(root).contains("Exception")) {
			throw new Exception("WMTS service exception: " + root.getTextContent().trim());
		}
		WMTSServiceInfo service = new WMTSServiceInfo();
		Element contents = OgcXml.child(root, "Contents");
		for (Element e : OgcXml.children(contents, "Layer")) {
			WMTSLayerInfo info = new WMTSLayerInfo(service);
			info.identifier = OgcXml.text(e, "Identifier");
			info.title = OgcXml.text(e, "Title");
			for (Element s : OgcXml.children(e, "Style")) {
				WMTSLayerInfo.Style style = new WMTSLayerInfo.Style(OgcXml.text(s, "Identifier"));
				info.styles.add(style);
				// Only an isDefault attribute of exactly "true" marks the default. With none
				// marked, getDefaultStyle falls back to the first style.
				if ("true".equals(s.getAttribute("isDefault"))) {
					info.defaultStyle = style;
				}
			}
			for (Element f : OgcXml.children(e, "Format")) {
				info.formats.add(f.getTextContent().trim());
			}
			Element wgs84 = OgcXml.child(e, "WGS84BoundingBox");
			if (wgs84 != null) {
				// WGS84BoundingBox is always longitude first, so its corners are read without
				// swapping.
				info.boundingBoxes.add(new WKIDBoundingBox("urn:ogc:def:crs:OGC:2:84", 4326, box(wgs84, false)));
			}
			for (Element b : OgcXml.children(e, "BoundingBox")) {
				String crs = b.getAttribute("crs");
				int wkid = WmsUtil.getWkid(crs);
				// For other boxes the CRS decides the axis order: an EPSG code that WmsUtil treats
				// as latitude-first under 1.3.0 rules has its corners swapped.
				info.boundingBoxes.add(new WKIDBoundingBox(crs, wkid, box(b, WmsUtil.isLatLon("1.3.0", epsg(crs)))));
			}
			for (Element l : OgcXml.children(e, "TileMatrixSetLink")) {
				WMTSTileMatrixSetLink link = new WMTSTileMatrixSetLink();
				link.tileMatrixSetIdentifier = OgcXml.text(l, "TileMatrixSet");
				for (Element m : OgcXml.children(OgcXml.child(l, "TileMatrixSetLimits"), "TileMatrixLimits")) {
					WMTSTileMatrixLimits limits = new WMTSTileMatrixLimits();
					limits.tileMatrix = OgcXml.text(m, "TileMatrix");
					limits.minTileRow = Integer.parseInt(OgcXml.text(m, "MinTileRow"));
					limits.maxTileRow = Integer.parseInt(OgcXml.text(m, "MaxTileRow"));
					limits.minTileCol = Integer.parseInt(OgcXml.text(m, "MinTileCol"));
					limits.maxTileCol = Integer.parseInt(OgcXml.text(m, "MaxTileCol"));
					// Limits are keyed by tile matrix identifier, so a repeated identifier keeps
					// only the last entry. A non-integer row or column value makes parseInt throw
					// and aborts the whole parse.
					link.limits.put(limits.tileMatrix, limits);
				}
				info.tileMatrixSetLinks.add(link);
			}
			for (Element r : OgcXml.children(e, "ResourceURL")) {
				info.resourceUrls.add(new ResourceUrlInfo(r.getAttribute("resourceType"), r.getAttribute("format"),
						r.getAttribute("template")));
			}
			service.layerInfos.add(info);
		}
		for (Element e : OgcXml.children(contents, "TileMatrixSet")) {
			WMTSTileMatrixSet set = new WMTSTileMatrixSet();
			set.identifier = OgcXml.text(e, "Identifier");
			String crs = OgcXml.text(e, "SupportedCRS");
			set.supportedCRS = SpatialReference.create(WmsUtil.getWkid(crs));
			// The same axis-order test is applied to the set's bounding box and to each matrix's
			// top-left corner.
			boolean latLon = WmsUtil.isLatLon("1.3.0", epsg(crs));
			Element b = OgcXml.child(e, "BoundingBox");
			if (b != null) {
				set.extent = box(b, latLon);
			}
			for (Element m : OgcXml.children(e, "TileMatrix")) {
				WMTSTileMatrix matrix = new WMTSTileMatrix();
				matrix.identifier = OgcXml.text(m, "Identifier");
				matrix.scaleDenominator = Double.parseDouble(OgcXml.text(m, "ScaleDenominator"));
				double[] corner = OgcXml.pair(OgcXml.text(m, "TopLeftCorner"));
				// Swapping a latitude-first corner keeps x as the easting or longitude for every
				// matrix.
				matrix.topLeftCorner = latLon ? new Point(corner[1], corner[0]) : new Point(corner[0], corner[1]);
				matrix.tileWidth = Integer.parseInt(OgcXml.text(m, "TileWidth"));
				matrix.tileHeight = Integer.parseInt(OgcXml.text(m, "TileHeight"));
				matrix.matrixWidth = Integer.parseInt(OgcXml.text(m, "MatrixWidth"));
				matrix.matrixHeight = Integer.parseInt(OgcXml.text(m, "MatrixHeight"));
				set.tileMatrices.add(matrix);
			}
			service.tileMatrixSets.add(set);
		}
		return service;
	}

	/** "EPSG:n" for EPSG codes in any form (urn:ogc:def:crs:EPSG::4326), so the axis order is known. */
	private static String epsg(String crs) {
		// Rewrites any CRS string containing EPSG, in any case, to the plain "EPSG:n" form that
		// the axis-order test expects. Other CRS strings, and null, yield no EPSG code.
		return crs != null && crs.toUpperCase().contains("EPSG") ? "EPSG:" + WmsUtil.getWkid(crs) : "";
	}

	private static Envelope box(Element b, boolean latLon) {
		double[] lower = OgcXml.pair(OgcXml.text(b, "LowerCorner"));
		double[] upper = OgcXml.pair(OgcXml.text(b, "UpperCorner"));
		// With latLon, "LowerCorner 10 20" becomes xmin 20, ymin 10, so the Envelope is always
		// x-first.
		return latLon ? new Envelope(lower[1], lower[0], upper[1], upper[0])
				: new Envelope(lower[0], lower[1], upper[0], upper[1]);
	}
}
