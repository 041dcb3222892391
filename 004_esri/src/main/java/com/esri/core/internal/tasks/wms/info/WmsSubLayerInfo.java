/*
 * Lets a web map's sub-layer fill WmsLayer's name, title and legend URL fields directly, since
 * there is no capabilities document to parse.
 */
package com.esri.core.internal.tasks.wms.info;

import com.esri.core.internal.tasks.ogc.wms.WmsLayer;

/**
 * A sub-layer of a web map's WMS layer.
 */
public class WmsSubLayerInfo extends WmsLayer {

	private static final long serialVersionUID = 1L;

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLegendUrl(String legendUrl) {
		this.legendURL = legendUrl;
	}
}
