package com.esri.android.map.bing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.ResourceFetcher;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A basemap layer of Bing Maps tiles for an application key. On initialization it reads the
 * imagery metadata of its style (the tile URL template, its subdomains and the highest level);
 * tiles are then fetched by quadkey in Web Mercator.
 */
public class BingMapsLayer extends TiledServiceLayer {

  /** The API's metadata base URL; the system property "esri.bing.url", read for each layer, replaces it. */
  static final String METADATA_URL = "http://dev.virtualearth.net/REST/V1/Imagery/Metadata/";

  /** Half the width of the Web Mercator world, in metres. */
  private static final double HALF = 20037508.342789244;

  /** The Bing map styles that a web map names ("Road", "Aerial", "Hybrid"). */
  public enum MapStyle {
    Road, Aerial, AerialWithLabels;

    public static MapStyle fromString(String name) {
      if ("Hybrid".equalsIgnoreCase(name) || "AerialWithLabels".equalsIgnoreCase(name)) {
        return AerialWithLabels;
      }
      return "Aerial".equalsIgnoreCase(name) ? Aerial : Road;
    }
  }

  private final String appId;
  private final MapStyle style;
  private String tileUrl;
  private String[] subdomains;

  public BingMapsLayer(String appId, MapStyle style, boolean initLayer) {
    super(false);
    this.appId = appId;
    this.style = style;
    isBingMap = true;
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
    if (nativeHandle == 0) {
      nativeHandle = create();
    }
    try {
      Map<String, String> params = new HashMap<String, String>();
      params.put("key", appId);
      JsonNode metadata = new ObjectMapper().readTree(JsonRequestHandler.fetchJson(
          System.getProperty("esri.bing.url", METADATA_URL) + style, params, null));
      JsonNode resource = metadata.path("resourceSets").path(0).path("resources").path(0);
      tileUrl = resource.path("imageUrl").getTextValue();
      subdomains = new String[resource.path("imageUrlSubdomains").size()];
      for (int i = 0; i < subdomains.length; i++) {
        subdomains[i] = resource.path("imageUrlSubdomains").get(i).getTextValue();
      }
      // Levels 0 to zoomMax; level 0 shows the world in one tile of 256 pixels.
      int levels = resource.path("zoomMax").getIntValue() + 1;
      double[] resolutions = new double[levels];
      double[] scales = new double[levels];
      for (int i = 0; i < levels; i++) {
        resolutions[i] = 2 * HALF / 256 / (1 << i);
        scales[i] = resolutions[i] * initWithDpi / 0.0254;
      }
      setDefaultSpatialReference(SpatialReference.create(WEB_MERCATOR_SPATIAL_REFERENCE_WKID));
      setFullExtent(new Envelope(-HALF, -HALF, HALF, HALF));
      setTileInfo(new TileInfo(new Point(-HALF, HALF), scales, resolutions, levels, initWithDpi, 256, 256));
    } catch (Exception e) {
      Log.e("ArcGIS", "Bing Maps metadata failed for style " + style, e);
      tileUrl = null;
    }
    if (tileUrl == null) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1005));
    } else {
      super.initLayer();
    }
  }

  @Override
  protected byte[] getTile(int level, int col, int row) throws Exception {
    // The quadkey has one digit a level, from the top: bit 1 is the column's, bit 2 the row's.
    StringBuilder quadkey = new StringBuilder();
    for (int i = level; i > 0; i--) {
      quadkey.append((char) ('0' + ((col >> (i - 1)) & 1) + 2 * ((row >> (i - 1)) & 1)));
    }
    String url = tileUrl.replace("{quadkey}", quadkey).replace("{culture}", "en-US");
    if (subdomains.length > 0) {
      url = url.replace("{subdomain}", subdomains[row % subdomains.length]);
    }
    return ResourceFetcher.fetch(url, null);
  }

  /** The Bing logo at the given size: a plain placeholder. */
  public Bitmap getBingLogo(int width, int height) {
    Bitmap logo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    logo.eraseColor(style == MapStyle.Road ? Color.DKGRAY : Color.WHITE);
    return logo;
  }
}
