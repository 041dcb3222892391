package com.esri.android.map.event;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

/** Hears the layers of a web map as they are added, and decides how a failed load goes on. */
public interface OnWebMapLoadListener extends OnMapEventListener {

  MapLoadAction<UserCredentials> onWebMapLoadError(MapView mapView, WebMap webMap, WebMapLayer webMapLayer,
      Layer layer, Throwable error, UserCredentials credentials);

  void onWebMapLayerAdd(MapView mapView, WebMap webMap, WebMapLayer webMapLayer, Layer layer,
      UserCredentials credentials);
}
