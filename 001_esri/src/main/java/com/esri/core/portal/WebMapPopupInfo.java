package com.esri.core.portal;

import com.esri.core.map.popup.PopupInfo;

/**
 * A popup definition of a web map layer or sub-layer, with the URL of the layer it queries.
 */
public class WebMapPopupInfo {

	PopupInfo _popupInfo;
	String _layerUrl;

	WebMapPopupInfo(PopupInfo popupInfo, String layerUrl) {
		_popupInfo = popupInfo;
		_layerUrl = layerUrl;
	}

	public PopupInfo getPopupInfo() {
		return _popupInfo;
	}

	public String getLayerUrl() {
		return _layerUrl;
	}
}
