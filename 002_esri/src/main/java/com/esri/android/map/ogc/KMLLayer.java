package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.GroupLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.action.kml.KMLFetchLayerInfo;
import com.esri.core.internal.action.kml.KMLFetchLayerInfoParameters;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.map.FeatureSetUtil;
import com.esri.core.portal.FeatureCollection;
import com.esri.core.portal.WebMapSubLayer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A layer of a KML file. On initialization the KML utility service converts the file (as the
 * desktop KMLLayer has it converted, in the default spatial reference): each feature layer of the
 * reply joins this group as a feature collection layer, and each network link as a nested
 * KMLLayer of the linked file.
 */
public class KMLLayer extends GroupLayer {

  public KMLLayer(String url, SpatialReference spatialReference, boolean initLayer) {
    setUrl(url);
    setDefaultSpatialReference(spatialReference);
    if (initLayer) {
      getServiceExecutor().submit(new Runnable() {
        public void run() {
          initLayer();
        }
      });
    }
  }

  @Override
  protected void initLayer() {
    try {
      KMLFetchLayerInfoParameters params = new KMLFetchLayerInfoParameters(getUrl(), null,
          getDefaultSpatialReference());
      ObjectMapper mapper = new ObjectMapper();
      JsonNode reply = mapper.readTree(JsonRequestHandler.getJsonParser(
          new KMLFetchLayerInfo(params, null).getServiceURL(), params.generateRequestParams()));
      if (reply.has("featureCollection")) {
        JsonParser parser = mapper.getJsonFactory().createJsonParser(reply.get("featureCollection").toString());
        parser.nextToken();
        for (WebMapSubLayer sub : FeatureCollection.fromJson(parser).getLayers()) {
          FeatureSetUtil.prepare(sub.getFeatureSet());
          addLayer(new ArcGISFeatureLayer(sub.getLayerDefinition(), sub.getFeatureSet(), null));
        }
      }
      for (JsonNode link : reply.path("networkLinks")) {
        KMLLayer linked = new KMLLayer(link.path("url").getTextValue(), getDefaultSpatialReference(), true);
        linked.setName(link.path("name").getTextValue());
        linked.setVisible(link.path("visibility").asBoolean(true));
        addLayer(linked);
      }
      super.initLayer();
    } catch (Exception e) {
      Log.e("ArcGIS", "KML layer failed: " + getUrl(), e);
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
    }
  }
}
