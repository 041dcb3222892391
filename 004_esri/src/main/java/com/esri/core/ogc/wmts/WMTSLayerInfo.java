package com.esri.core.ogc.wmts;

import com.esri.core.internal.tasks.ogc.common.WKIDBoundingBox;
import com.esri.core.ogc.ResourceUrlInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A layer of a WMTS service: identifier, title, formats, styles, bounding boxes, the tile matrix
 * sets it is tiled in, and its REST URL templates.
 */
public class WMTSLayerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A style of the layer. */
	public static class Style implements Serializable {

		private static final long serialVersionUID = 1L;

		final String identifier;

		Style(String identifier) {
			this.identifier = identifier;
		}

		public String getIdentifier() {
			return identifier;
		}
	}

	final WMTSServiceInfo serviceInfo;
	String identifier;
	String title;
	Style defaultStyle;
	final List<Style> styles = new ArrayList<Style>();
	final List<String> formats = new ArrayList<String>();
	final List<WKIDBoundingBox> boundingBoxes = new ArrayList<WKIDBoundingBox>();
	final List<WMTSTileMatrixSetLink> tileMatrixSetLinks = new ArrayList<WMTSTileMatrixSetLink>();
	final List<ResourceUrlInfo> resourceUrls = new ArrayList<ResourceUrlInfo>();

	WMTSLayerInfo(WMTSServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public WMTSServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getTitle() {
		return title;
	}

	public List<String> getFormats() {
		return formats;
	}

	/** The style marked as default, else the first one. */
	public Style getDefaultStyle() {
		return defaultStyle != null || styles.isEmpty() ? defaultStyle : styles.get(0);
	}

	public List<String> getStyleIds() {
		List<String> ids = new ArrayList<String>();
		for (Style style : styles) {
			ids.add(style.identifier);
		}
		return ids;
	}

	/** The layer's bounding box in the coordinate system of that wkid, or null. */
	public WKIDBoundingBox getExtentByWkid(int wkid) {
		for (WKIDBoundingBox box : boundingBoxes) {
			if (box.getWkid() == wkid) {
				return box;
			}
		}
		return null;
	}

	public ResourceUrlInfo getResourceUrlByTypeAndFormat(String resourceType, String format) {
		for (ResourceUrlInfo url : resourceUrls) {
			if (url.getResourceType().equalsIgnoreCase(resourceType) && url.getFormat().equals(format)) {
				return url;
			}
		}
		return null;
	}

	public List<WMTSTileMatrixSetLink> getTileMatrixSetLinks() {
		return tileMatrixSetLinks;
	}

	public WMTSTileMatrixSetLink getTileMatrixSetLinkById(String tileMatrixSetId) {
		for (WMTSTileMatrixSetLink link : tileMatrixSetLinks) {
			if (link.tileMatrixSetIdentifier.equals(tileMatrixSetId)) {
				return link;
			}
		}
		return null;
	}
}
