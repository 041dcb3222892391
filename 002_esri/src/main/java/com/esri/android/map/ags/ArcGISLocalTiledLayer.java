package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.TiledLayer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Local ArcGIS Tiled layer, it uses the tile cache directly through the file system
 * no internet connection need.
 * 
 */
public class ArcGISLocalTiledLayer extends TiledLayer {

  /**
   * Constructor for the ArcGISLocalTiledLayer.
   * 
   * @param url
   *            The URL of the layer.
   */
  public ArcGISLocalTiledLayer(String url) {
    this(url,  true);
  }

  /**
   * Constructor for the ArcGISLocalTiledLayer.
   * 
   * @param url
   *            The URL of the layer.
   * @param initLayer
   *            true to initialize the layer; false, if initialized separately
   *            later.
   * 
   */
  public ArcGISLocalTiledLayer(String url, boolean initLayer) {
    super(url,  true);
    if (initLayer) initLayer();
  }

  @Override
  protected long create(){
    return nativeCreateLayer();
  }
  
  @Override
  protected void initLayer() {
    if (nativeHandle == 0) {
      nativeHandle = create();
    }  
    // A handle still 0 means no native layer could be created. Status -1000 is reported, and the
    // path checks below still run.
    if (nativeHandle == 0) {
      changeStatus(STATUS.INITIALIZATION_FAILED);
    }
    try {
      String u = new URL(this.getUrl()).getFile();
      File f = new File(u);
      // The native layer is initialized only when the path exists; otherwise status -1001 is
      // reported.
      if (f.exists() && nativeInitialize(nativeHandle, u)) {
        setDefaultSpatialReference(SpatialReference.create(this
             .nativeGetSpatialReference(nativeHandle)));
        setFullExtent(getFullExtent());
         // Notify the map
        changeStatus(STATUS.INITIALIZED);
       } else {
         Log.e("ArcGIS", "url =" + this.getUrl()
             + " is invalid path.");
             changeStatus(STATUS.fromInt(-1001));
       }
     }
     catch (Exception e) {
      Log.e("ArcGIS", "url =" + this.getUrl(),  e);
      changeStatus(STATUS.fromInt(-1001));
    }
  }

  @Override
  public void reinitializeLayer(UserCredentials credentials) {
    super.reinitializeLayer(credentials);
  }

  /**
   * Reinitialize the layer with the given URL.
   * 
   * @param url
   *            the URL of the layer.
   */
  public void reinitializeLayer(String url) {
    setUrl(url);
    super.reinitializeLayer(null );
  }

  /** Reads the layer information of the local tile cache.
   * 
   * @return
   *        the list of ArcGISLayerInfo read from the cache's service description
   */
  public List<ArcGISLayerInfo> getLayers() {
    ArrayList<ArcGISLayerInfo> layerinfos = new ArrayList<ArcGISLayerInfo>();
    JsonParser parser = null;
    try {
      String u = new URL(this.getUrl()).getFile();
      File f = new File(u);
      if (f.isDirectory()) {
        // A cache directory takes its layer list from the service description two levels above it.
        // For example, /data/cache/v101/Layers gives
        // /data/cache/servicedescriptions/mapserver/mapserver.json. A path with fewer than two
        // parents throws, and the catch below absorbs that.
        File as = new File(f.getParentFile().getParentFile().getAbsolutePath()+"/servicedescriptions/mapserver/mapserver.json");
        if (as.exists()) {
          FileInputStream in = new FileInputStream(as);
          parser = JsonHelper.parserFromStream(in);
          // Moves onto the first token so parseResources finds the opening brace.
          parser.nextToken();
          parseResources(parser, layerinfos);
          parser.close();
          in.close();
        }
      }
      else {
      // A plain file is read through the native layer's legend JSON; null or empty JSON yields an
      // empty list.
      String json_str = this.nativeGetLegendJson(this.nativeHandle);
      if (json_str != null && json_str.length()> 0) {
        parser = JsonHelper.parserFromString(json_str);
        parseLayers(parser, layerinfos);
      }}
    } catch (Exception e) {
      if (parser != null)
        try {
          parser.close();
        } catch (IOException e1) {
          Log.d("ArcGIS", "url =" + this.getUrl(), e1);
        }
      Log.d("ArcGIS", "url =" + this.getUrl(), e);
    }
    return layerinfos;
  }

  private static void parseLayers(JsonParser jp, List<ArcGISLayerInfo> layerInfos) throws Exception{
     if (jp == null || !JsonHelper.isObjectStart(jp))return;
       while (jp.nextToken() != JsonToken.END_OBJECT) {
         String name = jp.getCurrentName();
         // Moves from the field name to its value, so skipChildren skips that whole value.
         jp.nextToken();
         if ("layers".equals(name)) {
           if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
             while (jp.nextToken() != JsonToken.END_ARRAY) {
               ArcGISLayerInfo li = ArcGISLayerInfo.fromJson( jp);
               if (li != null)
                 layerInfos.add(li);
            }
          }
        } else{
           jp.skipChildren();
        }
      }
  }

  /**
   * Walks { "resources": [ { "contents": { "layers": [...] } } ] }; any other member at each level
   * is skipped along with its children.
   */
  private static void parseResources(JsonParser jp, List<ArcGISLayerInfo> layerInfos) throws Exception{
    if (jp.getCurrentToken() !=  JsonToken.START_OBJECT)return;
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      jp.nextToken();
      if ("resources".equals(name)) {
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            parseContents( jp,layerInfos);
         }
       }
     } else{
       jp.skipChildren();
    }
   }
  }
  
  private static void parseContents(JsonParser jp, List<ArcGISLayerInfo> layerInfos) throws Exception{
    if (jp.getCurrentToken() != JsonToken.START_OBJECT)return;
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      jp.nextToken();
      if ("contents".equals(name)) {
        parseLayers( jp, layerInfos);
      } else{
        jp.skipChildren();
    }
   }
  }

  /**
   * Creates a native representation for the current layer.
   * 
   * @return A handle to the native representation of the layer, or 0 on failure.
   * 
   */
  native long nativeCreateLayer();

  native boolean nativeInitialize(long layerHandle, String url);

  native double[] nativeGetLODScales(long layerHandle);

  native int nativeGetSpatialReference(long layerHandle);

  native String nativeGetLegendJson(long nativeHandle);

}
