/*
 * Holds the legend for one map-service layer: its id, name, type, scale range, the service URL it
 * came from and its legend items. Instances are created only by fromJson, which reads one layer
 * object and hands itself to each LegendItemInfo it parses, so that item can later build image
 * URLs from this layer's id and service URL.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LayerLegendInfo {

	private String layerName;
	private String layerType;
	private ArrayList<LegendItemInfo> legendItemInfos;
	private double maxScale;
	private double minScale;
	private int layerId;
	private String serviceUrl;

	/**
	 * Both constructors are private, leaving creation to fromJson; the list is made here so it
	 * exists even when the JSON has no legend.
	 */
	private LayerLegendInfo() {
		legendItemInfos = new ArrayList<LegendItemInfo>();
	}

	private LayerLegendInfo(String serviceUrl) {
		this();
		this.serviceUrl = serviceUrl;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLayerType() {
		return layerType;
	}

	public List<LegendItemInfo> getLegendItemInfos() {
		// Read-only view over the live list: callers see later additions but cannot add or remove
		// items.
		return Collections.unmodifiableList(legendItemInfos);
	}

	public double getMaxScale() {
		return maxScale;
	}

	public double getMinScale() {
		return minScale;
	}

	public int getLayerId() {
		return layerId;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public static LayerLegendInfo fromJson(JsonParser jp, String serviceUrl) throws Exception {
		// Fields absent from the JSON keep their defaults, 0 for the id and both scales and null
		// for the strings.
		if (!JsonHelper.isStartObject(jp))
			return null;

		LayerLegendInfo _lLegendInfo = new LayerLegendInfo(serviceUrl);

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();

			if ("layerId".equals(name)) {
				_lLegendInfo.layerId = jp.getIntValue();
				continue;
			}

			if ("layerName".equals(name)) {
				_lLegendInfo.layerName = jp.getText();
				continue;
			}

			if ("layerType".equals(name)) {
				_lLegendInfo.layerType = jp.getText();
				continue;
			}

			if ("minScale".equals(name)) {
				_lLegendInfo.minScale = jp.getDoubleValue();
				continue;
			}

			if ("maxScale".equals(name)) {
				_lLegendInfo.maxScale = jp.getDoubleValue();
				continue;
			}

			if ("legend".equals(name)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// Passes this layer as the parent so each item can resolve a relative
						// image URL from its service URL and layer id.
						_lLegendInfo.legendItemInfos.add(LegendItemInfo.fromJson(jp, _lLegendInfo));
					}
				}
				continue;
			}

			jp.skipChildren();
		}

		return _lLegendInfo;
	}

	@Override
	public String toString() {
		return "LayerLegendInfo [Name=" + layerName + ", Type=" + layerType + ", Max Scale=" + maxScale + ", Min Scale=" + minScale + ", URL=" + serviceUrl
				+ "]";
	}

}
