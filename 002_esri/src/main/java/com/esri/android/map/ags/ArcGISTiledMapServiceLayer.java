package com.esri.android.map.ags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.tasks.ags.TileDownloadTask;
import com.esri.core.internal.action.ags.TileParameters;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.ags.LOD;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Field;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Layer to be used with tiled map services. To use this
 * layer with your MapView, simply create a new instance of this layer and pass
 * it to your MapView's addLayer() method, as follows:
 * 
 * <pre>
 * {@code
 * ArcGISTiledMapServiceLayer tiledLayer = new ArcGISTiledMapServiceLayer(url);
 * mapView.addLayer(tiledLayer);
 * }
 * </pre>
 * 
 */
public class ArcGISTiledMapServiceLayer extends TiledServiceLayer {

  private ArcGISLayerInfo[] layers = null;
  private ArcGISLayerInfo[] allLayers = null;
  private String capabilities = null;

  private boolean legendInfoRetrieved;

  /**
   * Constructor for the ArcGISTiledMapServiceLayer.
   * 
   * @param url
   *            the URL of the layer.
   */
  public ArcGISTiledMapServiceLayer(String url) {
    this(url, null, true);
  }

  /**
   * Constructor for the ArcGISTiledMapServiceLayer.
   * 
   * @param url
   *            the URL of the layer.
   * @param credentials
   *            the UserCredentials used to authenticate a secured tiled map
   *            service.
   */
  public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials) {
    this(url, credentials, true);
  }

  /**
   * Constructor for the ArcGISTiledMapServiceLayer.
   * 
   * @param url
   *            the URL of the layer.
   * @param credentials
   *            the UserCredentials used to authenticate a secured tiled map
   *            service.
   * @param initLayer
   *            true to initialize the layer on the service executor; false, if
   *            initialized separately later.
   */
  public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials,
       boolean initLayer) {
    super(url);
    this.credentials = credentials;
    if (initLayer)
      try {
        // Initialization runs on the service executor. If the executor rejects it, the layer stays
        // uninitialized with no status change.
        getServiceExecutor().submit(new Runnable() {
          public void run() {
            initLayer();
          }
        });
      } catch (RejectedExecutionException e) {
        // ignore
       }
  }

  /**
   * initialize the map layer.
   */
  @Override
  protected void initLayer() {
    if (this.getID() == 0) {
      nativeHandle = create();
    }
    // An ID still 0 means no native layer exists; -1000 is reported and nothing else is loaded.
    if (this.getID() == 0) {
      changeStatus(STATUS.INITIALIZATION_FAILED);
      Log.e("ArcGIS", "url =" + this.getUrl());
    } else {
      try {
        MapServiceInfo mapServiceInfo;
        // A preset serviceInfo is reused instead of requesting the service description again.
        if (serviceInfo != null)
          mapServiceInfo = (MapServiceInfo) serviceInfo;
        else {
          mapServiceInfo = new MapServiceInfoTask(getUrl(), credentials).execute();
          serviceInfo = mapServiceInfo;
        }

        // set name
        if (getName()==null || getName().length() < 1) {
          this.setName(mapServiceInfo.getMapName());
        }

        // set capabilities
        this.capabilities = mapServiceInfo.getCapabilities();

        this.setFullExtent(mapServiceInfo.getFullExtent());
        this.setDefaultSpatialReference(mapServiceInfo.getSpatialReference());
        initializeMinMaxScale(mapServiceInfo.getMinScale(), mapServiceInfo.getMaxScale());

        loadLayerInfos(mapServiceInfo.getMapServiceLayerInfos());

        //set tile info.
        com.esri.core.ags.TileInfo importInfo = mapServiceInfo.getTileInfo();
        // Resolutions and scales are copied into parallel arrays, so index i describes the same
        // level in both. A service with no levels gives zero-length arrays.
        List<LOD> mapTileInfo = importInfo.getLODs();
        int l = mapTileInfo.size();
        double[] ress = new double[l];
        double[] scales = new double[l];
        for (int i = 0; i < mapTileInfo.size(); i++) {
          ress[i] = mapTileInfo.get(i).getResolution();
          scales[i] = mapTileInfo.get(i).getScale();
        }
        
        TileInfo tileInfo = new TileInfo(importInfo.getOrigin(),
          scales,
          ress,
          l,
          importInfo.getDPI(),
          importInfo.getCols(),
          importInfo.getRows());

        this.setTileInfo(tileInfo);

        // Without a preset initial extent the service's one is used. A preset one is treated as
        // WGS84 and projected.
        if (this.getInitialExtent() == null) {
          this.setInitialExtent(mapServiceInfo.getInitialExtent());
        } else {
          // project the initial extent from WGS84 to the layer's spatial reference
          this.setInitialExtent((Envelope) GeometryEngine.project(
              this.getInitialExtent(), SpatialReference.create(4326),
                  this.getDefaultSpatialReference()));
        }

        // Called after tile info and extents are set; any exception before this point leaves the
        // base initialization unrun.
        super.initLayer();

        // Retrieve ETag of no-data tile. May help to identify no-data tile
        retrieveNoDataTileETag();
      } catch (Exception e) {
        Log.e("ArcGIS", "url =" + this.getUrl(), e);
        // A security failure reports its own code as status, so authentication problems differ
        // from the generic -1001.
        if (e instanceof EsriSecurityException) {
          changeStatus(STATUS.fromInt(((EsriSecurityException) e).getCode()));
        } else {
          changeStatus(STATUS.fromInt(-1001));
        }
      }
    }
  }

  /**
   * layers gets the top-level infos and allLayers the flat list. With no sublayers, layers becomes
   * empty while allLayers keeps its previous value.
   */
  void loadLayerInfos(LayerServiceInfo[] sli) {
    if (sli != null) {
      ArrayList<ArcGISLayerInfo> layerList = new ArrayList<ArcGISLayerInfo> ();
      this.allLayers = ArcGISDynamicMapServiceLayer.createLayerInfos(sli, layerList,
        null, null);
      this.layers = layerList.toArray(new ArcGISLayerInfo[0]);
    }
    else {
      this.layers = new ArcGISLayerInfo[0];
    }
  }

  /**
   * Gets the root layer information as a hierarchy.
   * 
   * @return top level sublayers
   */
  public ArcGISLayerInfo[] getLayers() {
    return this.layers;
  }

  /**
   * Gets all the layer information as a flat array.
   * 
   * @return all layer infos
   */
  public ArcGISLayerInfo[] getAllLayers() {
    return this.allLayers;
  }

  /**
   * Gets the capabilities of the service.
   * 
   * @return the capabilities String of the service.
   */
  public String getCapabilities() {
    return this.capabilities;
  }

  /**
   * Reports true only when the first ETag header of a tile response equals the stored no-data
   * ETag; a null stored ETag never matches.
   */
  ResponseListener etagListener = new ResponseListener() {

    @Override
    public boolean onResponseInterception(HttpResponse response) {
      Header[] header = response.getHeaders("etag");
      if (header != null && header.length > 0) {
        return noDataTileEtag != null && noDataTileEtag.equals(header[0].getValue());
      }
      return false;
    }
  };
  
  
  @Override
  public ArcGISPopupInfo getPopupInfo(int subL) {
    ArcGISPopupInfo pi = super.getPopupInfo(subL);
    // Layer metadata is fetched lazily from the popup's own layer URL; on failure the popup is
    // returned without it.
    if (pi != null && pi.layerInfo == null) {
      try {
        pi.fetchLayerInfo(pi.layerUrl, this.credentials);
      } catch (Exception e) {
        Log.e("ArcGIS", "url =" + this.getUrl(), e);
      }
    }
    return pi;
  }
  
  public ArcGISPopupInfo createPopupInfo(int subL) {
    ArcGISPopupInfo pi = getPopupInfo(subL);
    // With no popup defined, one is built from the sublayer's metadata at the layer URL plus "/"
    // and the sublayer id, e.g. .../MapServer/3. It gets one field info per field, labelled by
    // alias, in service order. A failed fetch returns a popup without field infos.
    if (pi == null) {
      pi = new ArcGISPopupInfo(new PopupInfo());
      try {
        pi.fetchLayerInfo(this.getUrl() + "/"+subL , this.credentials);
        LinkedHashMap<String, PopupFieldInfo> lpf = new LinkedHashMap<String, PopupFieldInfo>();
        for (Field field : pi.layerInfo.getFields()) {
          PopupFieldInfo pfi = new PopupFieldInfo();
          pfi.setFieldName(field.getName());
          pfi.setLabel(field.getAlias());
          lpf.put(field.getName(), pfi);
        }
        pi.setFieldInfos(lpf);
      } catch (Exception e) {
        Log.e("ArcGIS", "url =" + this.getUrl(), e);
      }
    }
    return pi;
  }

  @Override
  protected byte[] getTile(int level, int col, int row) throws Exception {
    // Every tile request goes through etagListener, so tiles matching the no-data ETag can be
    // recognized.
    TileDownloadTask tileTask = new TileDownloadTask(new TileParameters(level, col, row), getUrl(), credentials);
    tileTask.setResponseListener(etagListener);
    return tileTask.fetchTile();
  }
  // Store a reference to the no data tile etag
  String noDataTileEtag="";

  /**
   * Retrieves the ETag of the service's no-data tile, so that such tiles can
   * be recognized, and clears it again if the no-data tile is blank.
   */
  protected void retrieveNoDataTileETag() {
    ResponseListener responseListener = new ResponseListener() {
      public boolean onResponseInterception(HttpResponse response) {
        Header[] header = response.getHeaders("etag");
        if (header != null && header.length > 0) {
          noDataTileEtag = header[0].getValue();
          Log.d("NoDataTile", "ETag retrieved=" + noDataTileEtag);
        }
        return true;
      }
    };

    // request NoData tile etag
    TileDownloadTask tileTask = new TileDownloadTask(new TileParameters(-1, 0, 0),getUrl(), credentials);
    tileTask.setResponseListener(responseListener);
    try
    {
      tileTask.fetchTile();
    } catch (EsriServiceException e){
      // With no ETag stored, etagListener never matches, so no tile is treated as the no-data
      // tile.
      noDataTileEtag = null;
      Log.i("ArcGIS", "No data tile ETag couldn't be retrieved");
    }catch (Exception e){
      noDataTileEtag = null;
      Log.e("ArcGIS", "No data tile ETag couldn't be retrieved",e);
    }
    // fetch the no data tile itself to check whether it is blank
    try {
      // The capture listener is removed before the same tile is fetched again for its body.
      tileTask.setResponseListener((ResponseListener)null);
      byte[] tileMissing = tileTask.fetchTile();

      // Check the returned no data tile
      Bitmap b = BitmapFactory.decodeStream( new ByteArrayInputStream(tileMissing));
      int col = 0;
      // heuristic check to see if the tile is blank
      boolean blank = true;
      // Blank means every pixel has zero alpha, because the mask keeps only the alpha byte. For
      // example, 0x80FFFFFF adds 0x80000000 and marks the tile not blank. col restarts for each
      // column.
      for (int i = 0; i != b.getWidth(); i++) {
        col =0;
        for (int j = 0; j != b.getHeight(); j++) {
          col += b.getPixel(i, j)&0xff000000;
          if (col != 0) {
            blank = false;
            break;
          }
        }
      }
      b.recycle();

      // If the tile is indeed blank set tag to null
      if (blank) {
        Log.d("ArcGIS","Blank");
        // A fully transparent no-data tile keeps no ETag, so etagListener never flags any tile as
        // no-data.
        noDataTileEtag = null;
      }
      else Log.d("ArcGIS","Not blank");
    } catch (Exception e1) {
      Log.e("ArcGIS", "No data tile ETag couldn't be retrieved",e1);      
    }
  }

  /** Retrieves the legend information of the layers, if the legend is shown
   * and it has not been retrieved yet.
   * 
   * @return true if the legend information has been retrieved.
   */
  public boolean retrieveLegendInfo() {
    // The legend is fetched at most once successfully. A false result is retried on the next call,
    // and nothing is fetched while the legend is hidden.
    if (!this.legendInfoRetrieved && this.isShowLegend()) {
      legendInfoRetrieved = ArcGISDynamicMapServiceLayer.fetchLegend(
        (MapServiceInfo) this.serviceInfo, this.allLayers, this.getCredentials());
    }
    return legendInfoRetrieved;
  }

}
