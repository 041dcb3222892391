package com.esri.map;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

/**
 * Told by {@link JMap#loadWebMap(WebMap, OnWebMapLoadListener)} of each layer of a web map as it
 * is created, and asked what to do when a layer fails to load.
 */
public interface OnWebMapLoadListener {

	/**
	 * Called when a layer fails to load. The returned action cancels the load, skips the layer, or
	 * retries it with the credentials it carries; null skips the layer.
	 */
	MapLoadAction<UserCredentials> onWebMapLoadError(WebMap webMap, WebMapLayer webMapLayer, Layer layer,
			Throwable error, UserCredentials credentials);

	/**
	 * Called after a layer of the web map was created (layer is null when none could be).
	 */
	void onWebMapLayerAdd(WebMap webMap, WebMapLayer webMapLayer, Layer layer, UserCredentials credentials);
}
