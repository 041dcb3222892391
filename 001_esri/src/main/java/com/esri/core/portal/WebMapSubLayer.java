package com.esri.core.portal;

import com.esri.core.map.FeatureSet;

/**
 * One entry of a web map layer's "layers" array: a sub-layer of a map service or WMS layer, or a
 * layer of a feature collection.
 */
public class WebMapSubLayer {

	int _layerId = -1;
	String _name;
	String _title;
	String _layerURL;
	String _legendURL;
	String _layerDefinition;
	FeatureSet _featureSet;
	WebMapPopupInfo _webMapPopupInfo;

	public int getLayerId() {
		return _layerId;
	}

	public String getName() {
		return _name;
	}

	public String getTitle() {
		return _title;
	}

	public String getLayerURL() {
		return _layerURL;
	}

	public String getLegendURL() {
		return _legendURL;
	}

	/** The layer definition as JSON text. */
	public String getLayerDefinition() {
		return _layerDefinition;
	}

	public FeatureSet getFeatureSet() {
		return _featureSet;
	}

	public WebMapPopupInfo getWebMapPopupInfo() {
		return _webMapPopupInfo;
	}
}
