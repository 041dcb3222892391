package com.esri.map;

import com.esri.core.internal.action.kml.KMLFetchLayerInfo;
import com.esri.core.internal.action.kml.KMLFetchLayerInfoParameters;
import com.esri.core.internal.value.KMLNetworkLink;
import com.esri.core.map.CallbackListener;

/**
 * A layer showing a KML file. On initialization the KML utility service converts the file
 * ({@link KMLFetchLayerInfo}, in the default spatial reference when one is set); each feature
 * layer of the reply joins this group as it is read, and each network link joins as a nested
 * KMLLayer of the linked file.
 */
public class KMLLayer extends GroupLayer {

	public KMLLayer(String url) {
		setUrl(url);
	}

	@Override
	protected void internalInit() {
		try {
			new KMLFetchLayerInfo(new KMLFetchLayerInfoParameters(getUrl(), null, getDefaultSpatialReference()),
					new CallbackListener<Object>() {
						@Override
						public void onCallback(Object result) {
							if (result instanceof Layer) {
								add((Layer) result);
							} else if (result instanceof KMLNetworkLink) {
								KMLNetworkLink link = (KMLNetworkLink) result;
								KMLLayer layer = new KMLLayer(link.getUrl());
								layer.setName(link.getName());
								layer.setVisible(link.isVisible());
								layer.setDefaultSpatialReference(getDefaultSpatialReference());
								add(layer);
								layer.initializeAsync();
							}
						}

						@Override
						public void onError(Throwable error) {
							fireLayerCreateErrorEvent(error instanceof Exception ? (Exception) error : new Exception(error));
						}
					}).execute();
			super.internalInit();
		} catch (Exception e) {
			fireLayerCreateErrorEvent(e);
		}
	}
}
