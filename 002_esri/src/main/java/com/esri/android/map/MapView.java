package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.esri.android.io.CacheDirectory;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnMapEventListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.WebMap;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * The mapview control is used to display layers of GIS resources.
 * <p />
 * The initExtent is the initial area displayed when the map loads.
 */
public class MapView extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {
  /** Matrix animation duration in ms */
  static int animationDuration = 500;
  /** Pan duration in ms */
  static int panDuration = 500; // ms

  /**
   * The divisor used for determining fling speed. The higher the number, the slower a fling motion
   */
  static float flingSpeedDivisor = 30; // default 30

  /** Determines whether vertical pinch zoom as been enabled to rotate the map */
  private boolean rotationByPinchEnabled = false;
  /** Center coordinates and size of the map view in pixels */
  int centerX, centerY, width, height;
  /** Rotation angle to apply on the map */
  double rotationAngle = 0;
  /** Initial map extent */
  Envelope initExtent = null;
  /** the map surface draws all the map layers */
  final MapSurface mapSurface;
  /** Parses the numbers of the initExtent XML attribute */
  static NumberFormat numberParser = NumberFormat.getInstance();
  /** Center X value for pinch */
  private float pinchCenterX;
  /** Center Y value for pinch */
  private float pinchCenterY;
  /** Location service instance */
  LocationService locationService;
  /** Defines the GPS symbol drawable */
  Drawable gpsSymbolDrawable;
  /** The graphics layer of the markers that addMarkerGraphic puts on the map, made on first use */
  GraphicsLayer markerLayer;

  /** An instance of the callout */
  Callout callout = null;
  /** Stores the style of the callout view through the XML property */
  private int calloutStyle = -1;
  /** Indicates if the callout was shown before a zoom started */
  boolean calloutWasShowing = false;
  /** Your Bing API key */
  String bingMapsAppId = null;
  /** ESRI logo view */
  EsriLogoView esriLogoView = null;
  /** The grid instance placed over the map */
  private Grid grid = null;

  /**
   * Class required for ArcGIS REST featuer services that require authentication
   */
  static class CredentialFeatureLayer extends ArcGISFeatureLayer {
    public CredentialFeatureLayer(String serviceURL, MODE mode, UserCredentials userCredentials) {
      super(serviceURL, mode, userCredentials);
    }
  }

  /**
   * Built in a field initializer, so it exists before any constructor body hands it to the
   * MapSurface. It delivers on the looper of the thread that constructs the view. Messages carry a
   * "status" int in their data and the sender in obj.
   */
  final transient Handler statusHandler = new Handler(new Handler.Callback() {

    /**
     * Handles the layer loaded event, respond with OnInitialized event if the first layer is loaded.
     * 
     * @param layer the layer just loaded.
     * @return true if the initialization state of the map was changed.
     */
    private boolean checkLayerLoaded(final Layer layer, final int newstate) {
      try {
        Log.d("ArcGIS.Lock", ">> MapView wait for surface.loaded");
        // make sure it's not concurrently setting OnInitialized state
        synchronized (mapSurface.initState) {
          Log.d("ArcGIS.Lock", "!! MapView lock surface.loaded");
          // only the first layer decides the initialization state of the map, and only once
          if (mapSurface.layers.get(0).getID() == layer.getID() && mapSurface.initState.get() != 1) {
            if (newstate == 1) {
              mapSurface.initState.set(1);
              return true;
            }
            // A failure only moves a pending map to -1 and never undoes an initialized map. A
            // success sets 1 even from -1, so a first layer that loads after failing still
            // initializes the map.
            return mapSurface.initState.compareAndSet(0, -1);
          }
        }
      } catch (IndexOutOfBoundsException e) {
        // no layers in the map
      }
      // Also reached when the map has no layers: get(0) throws, and the catch turns that into "no
      // state change".
      return false;
    }

    /**
     * Helper method for notify Init Failed.
     * 
     * @param obj sender, could be mapview or layer
     * @param newstate new status flag
     */
    void notifyInitFailed(Object obj, STATUS newstate) {
      // obj is cast to Layer, so callers must pass a layer. The map listener hears of the failure
      // only when this call is what moved the map into the failed state.
      if (checkLayerLoaded((Layer) obj, -1) && statusChangedListener != null) {
        // only report the failure while the map is in the failed state
        if (mapSurface.initState.get() == -1) {
          statusChangedListener.onStatusChanged(MapView.this, newstate);
        }
      }
    }

    boolean notifyLayerLoadingFailed(int code, Object obj) {
      if (statusChangedListener != null) {
        statusChangedListener.onStatusChanged(
            obj,
            STATUS.fromInt(code, STATUS.LAYER_LOADING_FAILED));
        return true;
      }
      return false;
    }

    /**
     * Helper method to trigger event callback.
     * 
     * @param status status code
     * @param obj sender
     */
    boolean notifyStatusChanged(int status, Object obj) {
      if (statusChangedListener != null) {
        statusChangedListener.onStatusChanged(obj, STATUS.fromInt(status));
        return true;
      }
      return false;
    }

    /**
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(final Message msg) {
      // After recycle no message is handled. False lets the Handler fall through to its own
      // handleMessage.
      if (isRecycled()) {
        return false;
      }
      final int status = msg.getData().getInt("status");
      STATUS evtStatus = STATUS.fromInt(status);
      boolean post = false;
      switch (evtStatus) {
      case LAYER_LOADED:
        Layer layer = (Layer)msg.obj;
        onLayerAdded(layer);
        // if the first layer for this map view has been successfully loaded, then the map is initialized
        if (checkLayerLoaded(layer, 1)) {
          onInitialized();
          if (statusChangedListener != null) {
            statusChangedListener.onStatusChanged(MapView.this, OnStatusChangedListener.STATUS.INITIALIZED);
          }
        }
        post = notifyStatusChanged(status, layer);
        break;
      case INITIALIZED:
        onInitialized();
        if (callout != null && callout.isShowing()) {
          callout.show();
        }
        post = notifyStatusChanged(status, MapView.this);
        break;
      case LAYER_LOADING_FAILED:
      {
        layer = ((Layer)msg.obj);
        notifyInitFailed(layer, STATUS.fromInt(status, STATUS.INITIALIZATION_FAILED));
        post = notifyLayerLoadingFailed(status, layer);
        break;
      }
      case INITIALIZATION_FAILED:
        if (msg.obj == MapView.this) {
          // map view is unable to load
          mapSurface.initState.compareAndSet(0, -1);
          post = notifyStatusChanged(status,MapView.this);
        } else {
          notifyInitFailed(msg.obj, evtStatus);
          post = notifyLayerLoadingFailed(status, msg.obj);
      }
        break;
      }
      // True only when a status listener received the event.
      return post;
    }

  });

  /**
   * Builds the path of the tile cache database for a tiled layer.
   * 
   * @param context the context used to find the cache directory.
   * @param layer the tiled layer.
   * @param index the number of layers in the map.
   * @return the absolute path of the cache file, or null without a context.
   */
  private static final String buildTileCachePath(Context context, TiledServiceLayer layer, int index) {
    // Example: URL hash 123 and index 2 give "esritiles123.2.db" in the cache directory.
    String path = null;
    if (context != null) {
      File dir = CacheDirectory.getDirectory(context);
      path = new File(dir,
          new StringBuilder("esritiles").append(layer.getUrlHashCode()).append(".").append(index).append(".db")
              .toString()).getAbsolutePath();
    }
    return path;
  }

  /** Event fired when the zoom motion is performed */
  OnZoomListener zoomListener = null;
  /** Event fired when the map is panned on the screen */
  OnPanListener panListener = null;
  /** Event fired when a long press event is performed on the map */
  OnLongPressListener longPressListener = null;
  /** Event fired when the map is pinched on the screen */
  OnPinchListener pinchListener = null;
  /** Event fired when a single tap is performed on the mapview */
  OnSingleTapListener singleTapListener = null;
  /** Event that's triggered when the status of mapview and its layers are loaded */
  OnStatusChangedListener statusChangedListener = null;

  /**
   * Constructor.
   * 
   * @param context the context of mapview.
   * @param attrs {@Link AttributeSet}
   * @param defStyle the style id.
   */
  public MapView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    this.mapSurface = createSurface(context);
    grid = new Grid(mapSurface);
    initView(context, attrs);
  }

  /**
   * Create a new {@link MapSurface} within the map view.
   * 
   * @param context the Context associated with the view.
   * @return a {@link MapSurface} instance.
   */
  private MapSurface createSurface(Context context) {
    MapSurface mapSurface = null;
    if (!this.isInEditMode()) {
      // In edit mode no surface is created and mapSurface stays null; most methods check for that.
      mapSurface = new MapSurface(context, statusHandler);
      addView(mapSurface);
      mapSurface.sizeChangedListener = new MapSurface.SizeChangedListener() {
        @Override
        public void onMapSurfaceSizeChanged() {
          // Reshows a showing callout whenever the surface size changes.
          if (MapView.this.callout != null && MapView.this.callout.isShowing())
            MapView.this.callout.show();
        }
      };
    }
    return mapSurface;
  }

  /**
   * Constructor.
   * 
   * @param context the context of map view.
   * @param attrs the attribute set applied to this map view.
   */
  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.mapSurface = createSurface(context);
    grid = new Grid(mapSurface);
    initView(context, attrs);
  }

  /**
   * Constructor.
   * 
   * @param context the context of map view.
   */
  public MapView(Context context) {
    super(context);
    this.mapSurface = createSurface(context);
    grid = new Grid(mapSurface);
    initView(context, null);
  }

  /**
   * Initialize map programmatically with given a SpatialReference and the Envelope of initial map display.
   * 
   * @param spatialReference the spatial reference the map needs to be initialized to.
   * @param initExtent the initial extent the map needs to display
   */
  public MapView(Context context, SpatialReference spatialReference, Envelope initExtent) {
    super(context);
    this.mapSurface = createSurface(context);
    grid = new Grid(mapSurface);
    initView(context, null);
    initMap(spatialReference, initExtent);
  }

  /**
   * initialize the map view from webmap service
   */
  public MapView(final Context context, final String mapServiceURL, final String user, final String pwd) {
    this(context, mapServiceURL, user, pwd, null, null);
  }

  /**
   * Supply bing App ID to
   * {@link MapView#MapView(Context, String, String, String, String, OnMapEventListener)}
   */
  public MapView(final Context context, final String mapServiceURL, final String user, final String pwd,
      final String appId) {
    this(context, mapServiceURL, user, pwd, appId, null);
  }

  /**
   * Supply Bing App ID and Callback handlers.
   */
  public MapView(final Context context, final String mapServiceURL, final String user, final String pwd,
      final String appId, final OnMapEventListener callback) {
    super(context);
    this.mapSurface = createSurface(context);
    grid = new Grid(mapSurface);
    initView(context, null);
    //init Bing service
    this.bingMapsAppId = appId;
    //init web map
    initWebMap(user,pwd, null, mapServiceURL, callback);
  }

  /**
   * Initialize map view from a WebMap instance.
   * 
   * @param context the context of MapView
   * @param map the instance of WebMap to initialize with
   * @param appId Your Bing API key
   * @param callback the event handler that's triggered when map is loaded successfully or failed.
   */
  public MapView(final Context context, final WebMap map, final String appId, final OnMapEventListener callback) {
    super(context);
    this.mapSurface = createSurface(context);
    grid = new Grid(mapSurface);
    initView(context, null);
    //init Bing service
    this.bingMapsAppId = appId;
    //init web map
    initWebMap(null,null, null, map, callback);
  }

  /**
   * Initialize map view from a WebMap instance to show a specified basemap.
   * 
   * @param context the context of MapView.
   * @param map the instance of WebMap to initialize with.
   * @param basemap the basemap that will be used.
   * @param appId Your Bing API key.
   * @param callback the event handler that's triggered when map is loaded successfully or failed.
   */
  public MapView(final Context context, final WebMap map, final BaseMap basemap, final String appId, final OnMapEventListener callback) {
    super(context);
    this.mapSurface = createSurface(context);
    grid = new Grid(mapSurface);
    initView(context, null);
    //init Bing service
    this.bingMapsAppId = appId;
    //init web map
    initWebMap(null, null, basemap, map, callback);
  }

  /**
   * initialize the control.
   */
  private void initView(final Context context, final AttributeSet attrs) {
    if (isInEditMode()) {
      // not initialize some features when in designer mode
      return;
    }
    setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
    setAnimationCacheEnabled(false);
    setOnTouchListener(new MapOnTouchListener(context, this));
    setOnHierarchyChangeListener(this);
    setBackgroundColor(Color.DKGRAY);

    //read map properties from attribute set
    readAttributes(attrs);
    getCallout();
    if (calloutStyle != -1) {
      callout.setStyle(calloutStyle);
    }

    // The logo view is added last, and onChildViewAdded keeps it in front afterwards.
    esriLogoView = new EsriLogoView(this.getContext());
    this.addView(esriLogoView);
  }

  /**
   * Reads the map properties from the XML attributes.
   * 
   * @param attrs the attribute set applied to this map view.
   */
  private void readAttributes(AttributeSet attrs) {
    if (attrs == null) {
      return;
    }
    for (int i = 0; i < attrs.getAttributeCount(); i++) {
      if ("initExtent".compareToIgnoreCase(attrs.getAttributeName(i)) == 0) {
        String initExtentStr = attrs.getAttributeValue(i);
        if (initExtentStr != null && (initExtentStr = initExtentStr.trim()).length() > 0) {
          // Expects "xmin ymin xmax ymax" separated by single spaces, e.g. "-120 30 -100 45".
          // Double spaces produce empty pieces, which fail to parse and are logged. Fewer than
          // four pieces throws ArrayIndexOutOfBoundsException.
          String[] pieces = initExtentStr.split(" ");
          double xmin;
          double ymin;
          double xmax;
          double ymax;
          try {
            // numberParser uses the default locale, so the decimal and grouping separators follow
            // that locale. parse reads only the leading number of a piece and ignores trailing
            // text.
            xmin = numberParser.parse(pieces[0]).doubleValue();
            ymin = numberParser.parse(pieces[1]).doubleValue();
            xmax = numberParser.parse(pieces[2]).doubleValue();
            ymax = numberParser.parse(pieces[3]).doubleValue();
            Envelope e = new Envelope(xmin, ymin, xmax, ymax);
            e.normalize();
            this.setExtent(e);
          } catch (ParseException e) {
            Log.e("ArcGIS", "Can not parse MapView.initExtent from xml", e);
          }
        }
      }
      if ("gpsSymbol".equalsIgnoreCase(attrs.getAttributeName(i))) {
        // -1 means the value is not a resource reference, and the drawable is left as it was.
        int src = attrs.getAttributeResourceValue(i, -1);
        if (src != -1) {
          this.gpsSymbolDrawable = getContext().getResources().getDrawable(src);
        }
      }
      if ("calloutStyle".equalsIgnoreCase(attrs.getAttributeName(i))) {
        this.calloutStyle = attrs.getAttributeResourceValue(i, -1);
      }
      if ("url".equalsIgnoreCase(attrs.getAttributeName(i))) {
        initWebMap(null, null, null, attrs.getAttributeValue(i), null);
      }
      if ("appId".equalsIgnoreCase(attrs.getAttributeName(i))) {
        bingMapsAppId = attrs.getAttributeValue(i);
      }
    }
  }

  /**
   * Pans the map according to the user's finger movements on the screen.
   * 
   * @param screenFromX the x position of the current screen point.
   * @param screenFromY the y position of the current screen point.
   * @param screenToX the x position of the target screen point the pan motion will finish at.
   * @param screenToY the y position of the target screen point the pan motion will finish at.
   */
  void panByPointerMove(final float screenFromX, final float screenFromY, final float screenToX, final float screenToY) {
    // The delta is "to" minus "from", and panMap negates it. Dragging from (100, 100) to (130, 90)
    // pans the surface by (-30, 10).
    final float x = screenToX - screenFromX;
    final float y = screenToY - screenFromY;
    // Moves are ignored until the map is loaded. A pan listener gets pre and post calls around
    // each pan.
    if (isLoaded()) {
      if (panListener == null) {
        panMap(x, y);
      } else {
        panListener.prePointerMove(screenFromX, screenFromY, screenToX, screenToY);
        panMap(x, y);
        panListener.postPointerMove(screenFromX, screenFromY, screenToX, screenToY);
      }
    }
  }

  /**
   * Pans the map by a given distance.
   * 
   * @param x x-coordinate the map needs to move
   * @param y y-coordinate the map needs to move
   */
  void panMap(final float x, final float y) {
    // A zero move skips the pan but still requests a redraw; postInvalidate may be called from any
    // thread.
    if (x != 0f || y != 0f) {
      mapSurface.pan(-x, -y);
      if (callout != null) {
        callout.calloutView.pan();
        callout.calloutView.refresh();
      }
    }
    // re-draw the screen at new location
    this.postInvalidate();
  }

  /**
   * Forces feature layers to refresh if any exist.
   */
  void refreshFeatureLayers() {
    if (isLoaded()) {
      // Holds the layer list's lock while iterating, which excludes other code that locks the same
      // list.
      synchronized (mapSurface.layers) {
        // force editable layers to refresh
        if (mapSurface != null) {
          for (Layer layer : mapSurface.layers) {
            if (layer instanceof ArcGISFeatureLayer) {
              ((ArcGISFeatureLayer) layer).refresh(); // refresh added or deleted graphics
            }
          }
        }
      }
    }
  }

  /**
   * Zooms in at the given screen coordinates.
   * 
   * @param screenX the x-coordinate on where the zooming needs to performed.
   * @param screenY the y-coordinate on where the zooming needs to performed.
   */
  void zoomInAt(float screenX, float screenY) {
    if (isLoaded()) {
      // A factor of 2 zooms in; zoomOutAt uses 0.5.
      zoomByFactor(screenX, screenY, 2);
    }
  }

  /**
   * Zooms in at the center of the MapView.
   */
  public void zoomin() {
    if (isLoaded()) {
      this.zoomInAt(centerX, centerY);
    }
  }

  /**
   * Zooms out at the given screen coordinates.
   * 
   * @param screenX the x-coordinate on where the zooming needs to performed.
   * @param screenY the y-coordinate on where the zooming needs to performed.
   */
  void zoomOutAt(float screenX, float screenY) {
    if (isLoaded()) {
      zoomByFactor(screenX, screenY, 1 / (double) 2);
    }
  }

  /**
   * Zooms out at the center of the MapView.
   */
  public void zoomout() {
    if (isLoaded()) {
      this.zoomOutAt(centerX, centerY);
    }
  }

  /**
   * Zooms the map by a specified factor from a specific location.
   * 
   * @param x the screen x-coordinate at which the zoom will be centered.
   * @param y the screen y-coordinate at which the zoom will be centered.
   * @param factor the factor to zoom the MapView by.
   */
  private void zoomByFactor(final float x, final float y, final double factor) {
    if (callout != null && callout.isShowing()) {
      callout.hide();
      // Remembered so RefreshOnAnimationEnd can show the callout again once the animation ends.
      calloutWasShowing = true;
    }
    if (zoomListener == null) {
      mapSurface.animateTo(factor, x, y, new RefreshOnAnimationEnd());
    } else {
      zoomListener.preAction(x, y, factor);
      mapSurface.animateTo(factor, x, y, new RefreshOnAnimationEnd() {
        @Override
        public void onAnimationEnd(Animation animation) {
          super.onAnimationEnd(animation);
          // notify the listener
          zoomListener.postAction(x, y, factor);
        }
      });
    }
    // re-center on the current location while location tracking runs
    if (locationService != null && locationService.isStarted()) {
      locationService.locationDisplay.recenter();
    }
  }

  /**
   * Creates the properties defined for each map layer.
   * 
   * @param attrs the attribute set applied to the layers of this map view.
   * @return {@link LayoutParams} for each layer of the mapview
   */
  @Override
  public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
    // Every child fills the map, whatever layout attributes it declares in XML.
    return new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
  }

  /**
   * Called when a child view is added to this MapView.
   * 
   * @param parent the group that owns the child.
   * @param child the child that is added.
   */
  public void onChildViewAdded(View parent, View child) {
    Log.d("ArcGIS.LifeCycle", "map.onChildViewAdded");
    // Keeps the logo view above each child added later, such as the callout view.
    bringChildToFront(esriLogoView);
  }

  /** the web map task that's going to load the WebMap service for MapView */
  @SuppressWarnings("rawtypes")
  <V> void initWebMap(final String user, final String pwd, final BaseMap baseMap, 
      final V mapOrServiceURL, final OnMapEventListener callback) {
	Log.d("ArcGIS.LifeCycle", "initWebMap ");
    // Only an OnWebMapLoadListener callback reaches the load task; other OnMapEventListener types
    // are dropped.
    final WebMapLoadTask2 loadTask = new WebMapLoadTask2(this, baseMap, callback != null
        && (callback instanceof OnWebMapLoadListener) ? (OnWebMapLoadListener) callback : null);
    if (mapSurface != null) {
      // Held weakly, so the surface does not keep the task alive.
      mapSurface.webMapTask = new WeakReference<WebMapLoadTask2>(loadTask);
    }
    // mapOrServiceURL must be a WebMap or a String URL; anything else fails the cast below.
    if (mapOrServiceURL instanceof WebMap) {
      initExtent = ((WebMap) mapOrServiceURL).getInitExtent();
      loadTask.execute(new WebMap[] { (WebMap) mapOrServiceURL });
    }
    else {
      try {
        WebMap.newInstance(new URL((String)mapOrServiceURL), user, pwd, new CallbackListener() {
          @Override
          public void onError(Throwable e) {
            if (callback != null && callback instanceof OnWebMapLoadListener) {
              UserCredentials credentials = null;
              // Credentials are offered to the listener only when both user and password are
              // non-blank.
              if (user != null && user.trim().length() > 0 && pwd != null && pwd.trim().length() > 0) {
                  credentials = new UserCredentials();
                  credentials.setUserAccount(user, pwd);
              }
              MapLoadAction action = ((OnWebMapLoadListener) callback).onWebMapLoadError(
                  MapView.this,
                  null,
                  null,
                  null,
                  e,
                  credentials);
              // A null action ends the attempt without calling onWebMapInitError.
              if (action != null)
                 if (action.getAction() != null && action.getAction() != null) {
                  switch(action.getAction()){
                  case CONTINUE_OPEN_WITH_THE_PARAMETER:{
                    Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
                    UserCredentials ts = (UserCredentials)action.getParameter();
                    String newuser = ts == null ? null : ts.getUserName();
                    String newpwd = ts == null ? null : ts.getPassword();
                      // Retries with the credentials the listener returned. This recurses for as
                      // long as the listener keeps choosing to continue.
                      initWebMap(newuser, newpwd, baseMap, mapOrServiceURL, callback);
                      break;
                    }
                  default:
                    Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
                    break;
                  }
                }
            } else {
              onWebMapInitError(e);
            }
          }

          @Override
          public void onCallback(Object obj) {
            onWebMapLoaded((WebMap)obj);
          }

          public void onWebMapLoaded(WebMap webmap) {
        	// Kept so adjustMapInitExtent can apply it once the map is initialized.
        	initExtent = webmap.getInitExtent();
            loadTask.execute(new WebMap[] { webmap });
        }
        });
      } catch (final MalformedURLException e) {
        onWebMapInitError(e);
      }
    }
  }

  /**
   * Called when there was an error while initializing the WebMap.
   * 
   * @param e the webmap error
   */
  void onWebMapInitError(Throwable e) {
    if (isRecycled()) {
      return;
    }
    // Sent through the status handler, so the listener hears of it asynchronously. Nothing is sent
    // after recycle.
    sendStatus(STATUS.fromInt(-3000));
    Log.e("ArcGIS", "Can not init the MapView from the given WebMap", e);
  }

  /**
   * Measures all the children of the map view.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int maxWidth = 0;
    int maxHeight = 0;
    // Find out how big everyone wants to be
    final int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
      }
    }
    // Account for padding too
    maxWidth += getPaddingLeft() + getPaddingRight();
    maxHeight += getPaddingTop() + getPaddingBottom();
    // Children's sizes are never added in, so the view's own size comes from padding and the spec.
    // An exact spec gives the spec size; an AT_MOST spec (wrap_content) gives just the padding.
    setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
        resolveSize(maxHeight, heightMeasureSpec));
  }

  /**
   * Arranges position of each map layer on the map.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    final int count = super.getChildCount();
    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        int childLeft = this.getPaddingLeft();
        int childTop = this.getPaddingTop();
        // Every visible child is placed at the top-left padding corner with its own measured size,
        // so all children overlap.
        child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop
            + child.getMeasuredHeight());
      }
    }
  }

  /**
   * Retains the last saved state of the map so that it can be restored when it is next loaded.
   * 
   * @return the map's last saved state.
   */
  public String retainState() {
    if (isLoaded()) {
      refreshFeatureLayers(); // refresh added or deleted graphics
      Log.d("ArcGIS.LifeCycle", "map.retainState");
      StringBuilder sb = new StringBuilder();
      Point p = getCenter();
      if (p == null || p.isEmpty()) {
        // Format is "x y resolution flag", for example "100.5 200.25 19.1 1". Missing values are
        // written as NaN, which Double.parseDouble reads back.
        sb.append(Double.NaN).append(" ").append(Double.NaN).append(" ");
      } else {
        // center
        sb.append(p.getX()).append(" ").append(p.getY()).append(" ");
      }
      // resolution
      double resolution = getResolution();
      if (Double.isNaN(resolution) || resolution <= 0) {
        sb.append(Double.NaN).append(" ");
      } else {
        sb.append(resolution).append(" ");
      }
      // location service started
      sb.append(this.locationService != null && locationService.isStarted() ? 1 : 0);
      return sb.toString();
    }
    // An unloaded map gives "", which restoreState ignores.
    return "";
  }

  /**
   * Restores the the previous map state after a map was last loaded.
   * 
   * @param state the previous map state
   */
  public void restoreState(String state) {
    Log.d("ArcGIS.LifeCycle", "map.restoreState");
    if (state != null && state.trim().length() > 0) {
      String[] sp = state.split(" ");
      // Anything other than exactly four fields is ignored. A field that is not a number throws
      // NumberFormatException out of this method.
      if (sp != null && sp.length == 4) {
        double x = Double.parseDouble(sp[0]);
        double y = Double.parseDouble(sp[1]);
        double res = Double.parseDouble(sp[2]);
        if (Integer.parseInt(sp[3]) == 1) {
          // A flag of 1 creates a new location service, replacing any existing one, and starts it.
          if (this.locationService != null) {
            this.locationService.release();
          }
          this.locationService = new LocationService(this);
          if (this.gpsSymbolDrawable != null) {
            this.locationService.setSymbol(new PictureMarkerSymbol(this.gpsSymbolDrawable));
          }
          this.getLocationService().start();
        }
        Log.d("ArcGIS.LifeCycle", "retrieve center: " + x + "," + y);
        if (!Double.isNaN(x) && !Double.isNaN(y)) {
          centerAt(new Point(x, y), false);
        }
        // The center is applied before the resolution.
        if (mapSurface != null && !Double.isNaN(res)) {
          mapSurface.setResolution(res);
        }
      }
    }
  }

  /**
   * Defines the center position of the map for x and y-coordinates.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    Log.d("ArcGIS.LifeCycle", "map.onSizechanged");
    // center point of mapView
    centerX = w / 2;
    centerY = h / 2;
    // store mapView dimensions
    width = w;
    height = h;
  }

  /**
   * Performs the finishing actions after the user's finger left the screen.
   * 
   * @param e1 the first motion event of the gesture.
   * @param e2 the last motion event of the gesture.
   */
  void onTouchUp(final MotionEvent e1, final MotionEvent e2) {
    if (panListener == null) {
      startFling(e1, e2);
    } else {
      panListener.prePointerUp(e1.getX(), e1.getY(), e2.getX(), e2.getY());
      startFling(e1, e2);
    }
  }

  /** Determines whether the fling motion is disabled */
  static boolean flingDisabled = false;
  /** Sensitivity at with the touch motions are managed on the screen */
  private int flingSensitivity = 5;
  /** Speed at which the fling motion is performed */
  private float flingScale = -1.0f;

  /**
   * Performs the fling motion on the mapview.
   * 
   * @param e1 the first motion event of the gesture.
   * @param e2 the last motion event of the gesture.
   */
  private void startFling(final MotionEvent e1, final MotionEvent e2) {
    float mVelocityX = 0.0f;
    float mVelocityY = 0.0f;
    if (!MapView.flingDisabled) {

      // The tracker is kept between gestures and cleared rather than obtained anew each time.
      if (velocityTracker == null) {
        velocityTracker = VelocityTracker.obtain();
      } else {
        velocityTracker.clear();
      }

      velocityTracker.addMovement(e1);
      velocityTracker.addMovement(e2);
      // A unit of 1 gives velocities in pixels per millisecond. Only the first and last events of
      // the gesture are fed in, so the velocity is estimated from those two alone.
      velocityTracker.computeCurrentVelocity(1);

      if (flingScale == -1) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float density = metrics.density;
        // Computed once per view and truncated to an int. Sensitivity 5 gives 5 at density 1, 3 at
        // 1.5, 2 at 2 and 1 at 3. Above density 5 it gives 0, and flings no longer move the map.
        flingScale = (int) (flingSensitivity / density);
      }

      mVelocityX = -velocityTracker.getXVelocity() * flingScale;
      mVelocityY = -velocityTracker.getYVelocity() * flingScale;
      velocityTracker.clear();

      FlingAnimation fa = new FlingAnimation(mVelocityX, mVelocityY);

      if (panListener != null) {
        // setAnimationListener replaces the listener that FlingAnimation installs in its
        // constructor. This one therefore has to repeat its clearAnimation and refresh before
        // notifying postPointerUp.
        fa.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationStart(Animation animation) {
            // Not used
          }

          public void onAnimationRepeat(Animation animation) {
            // Not used
          }

          public void onAnimationEnd(Animation animation) {
            MapView.this.clearAnimation();
            MapView.this.refreshFeatureLayers();
            panListener.postPointerUp(e1.getX(), e1.getY(), e2.getX(), e2.getY());
          }
        });
      }
      if (mapSurface != null && !isRecycled()) {
        mapSurface.startAnimation(fa);
      }
    } else {
      // With flings disabled the gesture ends here. The refresh and postPointerUp happen only on a
      // loaded map.
      if (isLoaded()) {
        refreshFeatureLayers();
        if (this.panListener != null) {
          panListener.postPointerUp(e1.getX(), e1.getY(), e2.getX(), e2.getY());
        }
      }
    }
  }

  /**
   * Performs the motion event required when pinching down the map.
   * 
   * @param x0 the x-coordinate of the first finger that went down the screen.
   * @param y0 the y-coordinate of the first finger that went down the screen.
   * @param x1 the x-coordinate of the second finger that went down the screen.
   * @param y1 the y-coordinate of the second finger that went down the screen.
   */
  void onPointersDown(float x0, float y0, float x1, float y1) {
    // Midpoint of the two fingers: (100, 200) and (300, 400) give (200, 300).
    pinchCenterX = (x0 + x1) / 2;
    pinchCenterY = (y0 + y1) / 2;
    if (isLoaded()) {
      if (pinchListener == null) {
        onPinchCenter(pinchCenterX, pinchCenterY);
      } else {
        // Pinch listeners see a factor of 1.0 at the start of a pinch.
        pinchListener.prePointersDown(x0, y0, x1, y1, 1.0);
        onPinchCenter(pinchCenterX, pinchCenterY);
        pinchListener.postPointersDown(x0, y0, x1, y1, 1.0);
      }
      if (zoomListener != null) {
        zoomListener.preAction(pinchCenterX, pinchCenterY, 1.0);
      }
    }
  }

  private void onPinchCenter(float x, float y) {
  }

  /**
   * Determines if the map is allowed to rotate (using pinch motion) around when the user pinches down on the MapView.
   * 
   * @return true if the map is allowed to rotate using pinch; otherwise return false.
   */
  public boolean isAllowRotationByPinch() {
    return rotationByPinchEnabled;
  }

  /**
   * Allows the user to rotate the map using pinch motion.
   * 
   * @param allowRotationByPinch true if the map is allowed to rotate using pinch; otherwise set to false.
   */
  public void setAllowRotationByPinch(boolean allowRotationByPinch) {
    this.rotationByPinchEnabled = allowRotationByPinch;
  }

  /**
   * Perform the pinch zoom on the map when the user's fingers are moving on the screen.
   * 
   * @param x0 the x-coordinate of the first finger that went down the screen.
   * @param y0 the y-coordinate of the first finger that went down the screen.
   * @param x1 the x-coordinate of the second finger that went down the screen.
   * @param y1 the y-coordinate of the second finger that went down the screen.
   * @param factor the factor at which the pinch zoom motion has performed.
   */
  void onPinchMove(float x0, float y0, float x1, float y1, float factor, double degree,
      boolean hasRotated) {
    if (mapSurface != null) {
      // The pinch center follows the fingers on every move. applyPinchZoom reads these fields
      // rather than its own x and y.
      pinchCenterX = (x0 + x1) / 2;
      pinchCenterY = (y0 + y1) / 2;
    }
    if (isLoaded()) {
      if (pinchListener == null) {
        applyPinchZoom(pinchCenterX, pinchCenterY, factor, degree, hasRotated);
      } else {
        pinchListener.prePointersMove(x0, y0, x1, y1, factor);
        applyPinchZoom(pinchCenterX, pinchCenterY, factor, degree, hasRotated);
        pinchListener.postPointersMove(x0, y0, x1, y1, factor);
      }
    }
  }

  /**
   * Zooms the map around the pinch center and, if allowed, rotates it.
   * 
   * @param x the center x-coordinate when the user pinched the map.
   * @param y the center y-coordinate when the user pinched the map.
   * @param factor the zoom factor of the pinch.
   * @param degree the rotation to add to the current orientation.
   * @param takeRotation true if the pinch has rotated.
   */
  private void applyPinchZoom(float x, float y, float factor, double degree, boolean takeRotation) {
    if (takeRotation && rotationByPinchEnabled) {
      this.mapSurface.zoomAt(factor, this.pinchCenterX, this.pinchCenterY);
      // degree is added to the current orientation, so each move passes only the change since the
      // previous one.
      this.mapSurface.setOrientationAt(degree + mapSurface.getOrientation(), this.pinchCenterX, this.pinchCenterY);
    } else {
      this.mapSurface.zoomAt(factor, this.pinchCenterX, this.pinchCenterY);
    }
  }

  /**
   * Performs the finishing actions after the map has stopped getting pinched on the screen.
   * 
   * @param x0 the x-coordinate of the first finger that went down the screen.
   * @param y0 the y-coordinate of the first finger that went down the screen.
   * @param x1 the x-coordinate of the second finger that went down the screen.
   * @param y1 the y-coordinate of the second finger that went down the screen.
   * @param factor the total scaling factor at which the pinch motion needs to be scaled.
   */
  void onPointersUp(float x0, float y0, float x1, float y1, float factor) {
    if (isLoaded()) {
      if (pinchListener == null) {
        // Uses the center from the last move, not the finger positions passed in here.
        finishPinchZoom(pinchCenterX, pinchCenterY, factor);
      } else {
        pinchListener.prePointersUp(x0, y0, x1, y1, factor);
        finishPinchZoom(pinchCenterX, pinchCenterY, factor);
        pinchListener.postPointersUp(x0, y0, x1, y1, factor);
      }
      if (zoomListener != null) {
        zoomListener.postAction(pinchCenterX, pinchCenterY, factor);
      }
    }
    // Reset after every pinch, even when the map was not loaded.
    pinchCenterX = 0;
    pinchCenterY = 0;
    // re-center on the current location while location tracking runs
    if (locationService != null && locationService.isStarted()) {
      locationService.locationDisplay.recenter();
    }
  }

  /**
   * Refreshes the feature layers once the pinch has ended.
   * 
   * @param x the center x-coordinate when the user pinched the map.
   * @param y the center y-coordinate when the user pinched the map.
   * @param factor the total scale factor of the pinch.
   */
  private void finishPinchZoom(float x, float y, float factor) {
    refreshFeatureLayers();
  }

  /**
   * Returns the point at the center of the current view if the map is loaded.
   * 
   * @return the map anchor point.
   */
  public Point getCenter() {
    return isLoaded() ? mapSurface.getMapAnchor() : null;
  }
  
  /**
   * Returns the resolution of the map if the map is loaded.
   * 
   * @return resolution of map
   */
  public double getResolution() {
	  return isLoaded() ? mapSurface.getResolution() : Double.NaN;
  }

  /**
   * Sets resolution of map.
   * 
   * @param res - resolution to set to
   */
  public void setResolution(final double res) {
	  if(!Double.isNaN(res) && mapSurface!=null) {
		  mapSurface.setResolution(res);
	  }
  }

  /**
   * Returns the spatial reference of the map if the map is loaded.
   * 
   * @return the spatial reference used for the map.
   */
  public SpatialReference getSpatialReference() {
    return isLoaded() ? mapSurface.getSpatialReference() : null;
  }

  /**
   * Removes the given layer from the the map if the layer is part of the map.
   * 
   * @param layer the layer that needs to be removed.
   */
  public void removeLayer(Layer layer) {
    if (mapSurface != null) {
    	int index = mapSurface.layers.indexOf(layer);
      if (index < 0) {
        // Removing a layer that is not on the map throws instead of being ignored.
        throw new RuntimeException("The layer is not a sub-layer of the current map.");
      }
      mapSurface.removeLayer(index);
      updateEsriLogo();
    }
  }

  /**
   * Adds a layer to the map and updates the map.
   * 
   * @param layer layer to add to map.
   * @see #addLayer(Layer, int)
   */
  public int addLayer(final Layer layer) {
    return addLayer(layer, -1);
  }

  /**
   * Adds multiple layers to the map at once.
   * 
   * @param layerArray layers to add to the map
   * @see #addLayer(Layer, int)
   */
  public void addLayers(final Layer[] layerArray) {
    if (layerArray != null) {
      // add layers
      for (Layer sublayer : layerArray) {
        addLayer(sublayer);
      }
    }
  }

  /**
   * Add layer to a specified position.
   * 
   * @param layer layer to add to map
   * @param index target position of the sub-layer to add
   * @return position where the added sub-layer to be stored
   */
  public int addLayer(final Layer layer, final int index) {
    int position = -1;
    if (mapSurface != null) {
      // Set TileCache property for TiledServiceLayer
      if (layer != null && layer instanceof TiledServiceLayer) {
        final TiledServiceLayer tiledLayer = (TiledServiceLayer) layer;
        // The cache file name uses the layer count before this layer is added. The same service
        // added at different counts therefore gets separate files.
        tiledLayer.setCachePath(buildTileCachePath(this.getContext(), tiledLayer, mapSurface.getLayers().length));
      }
      position = mapSurface.addLayer(layer, index);
      // The Bing logo check runs again on LAYER_LOADED. setBingLogoVisible adds the logo only
      // while none is shown, so the second call changes nothing.
      onLayerAdded(layer);
    }
    return position;
  }

  /**
   * Removes a layer from a given index on the map.
   * 
   * @param index the position of the layer being removed on the map.
   */
  public void removeLayer(int index) {
    if (mapSurface != null) {
      mapSurface.removeLayer(index);
      updateEsriLogo();
    }
  }

  /**
   * Removes all map layers.
   */
  public void removeAll() {
    if (mapSurface != null) {
      mapSurface.removeAllLayers();
      if (esriLogoView != null) {
        esriLogoView.setBingLogoVisible(false, null);
      }
    }
  }

  /**
   * Removes the Bing logo if no Bing layer is left on the map.
   */
  private void updateEsriLogo() {
    Layer[] sublayers = getLayers();
    // Without a surface there are no layers to check, and the Bing logo is left as it is.
    if (sublayers == null) {
      return;
    }
    boolean found = false;
    for (Layer sublayer : sublayers) {
      if (sublayer instanceof BingMapsLayer) {
        found = true;
        break;
      }
    }
    if (!found) {
      // remove the logo
      if (esriLogoView != null) {
        esriLogoView.setBingLogoVisible(false, null);
      }
    }
  }

  /**
   * Finds the layer on the map based on its remote URL to the server.
   * 
   * @param url URL of the server.
   * @return the layer being found for the URL.
   */
  public Layer getLayerByURL(final String url) {
    if (mapSurface == null) {
      return null;
    }
    for (Layer layer : mapSurface.layers) {
      String id = layer.getUrl();
      // Exact, case-sensitive comparison. The first matching layer wins, and a null url matches
      // nothing.
      if (id != null && id.equals(url)) {
        return layer;
      }
    }
    return null;
  }

  /**
   * Finds the layer on the map based on its ID.
   * 
   * @param id ID of the map layer.
   * @return a layer instance for the given ID.
   */
  public Layer getLayerByID(final long id) {
    Layer retLayer = null;
    // Ids of 0 or less never match. Layers whose id is 0 are skipped together with any group
    // children.
    if (mapSurface == null || id <= 0) {
      return retLayer;
    }
    Layer[] sublayers = this.getLayers();
    for (Layer sublayer : sublayers) {
      final long subID = sublayer.getID();
      if (subID != 0) {
        if (subID == id) {
          retLayer = sublayer;
          break;
        } else if (sublayer instanceof GroupLayer) {
          // Group layers are searched recursively, and the first match in list order wins.
          retLayer = ((GroupLayer)sublayer).getLayerByID(id);
          if (retLayer != null) {
            break;
          }
        }
      }
    }
    return retLayer;
  }

  /**
   * Gets the current layers displayed on the map.
   * 
   * @return array of all map layers.
   */
  public Layer[] getLayers() {
    return mapSurface == null ? null : mapSurface.getLayers();
  }

  /**
   * Gets the layer of a specific position from the map.
   * 
   * @param index the index from which the map layer needs to be fetched.
   * @return map layer instance.
   */
  public Layer getLayer(int index) {
    // An out-of-range index throws IndexOutOfBoundsException.
    return mapSurface == null ? null : mapSurface.layers.get(index);
  }

  /**
   * Sets background to show color grid.
   * 
   * @param bkColor The background color of the map
   * @param gridColor The color of the grid lines
   * @param gridSize The size of each grid square (in pixels)
   * @param gridLineSize The size of each grid line (in pixels)
   */
  public void setMapBackground(int bkColor, int gridColor, float gridSize, float gridLineSize) {
    if (mapSurface != null) {
      mapSurface.setBackground(bkColor, gridColor, gridSize, gridLineSize);
    }
  }

  /**
   * Initialize the map with an SpatialReference and initial Extent (The extent can be changed later).
   * 
   * @param sr the Spatial Reference to use for the map
   * @param initExtent the initial extent of the map upon initialization
   * @return true if operation completes successfully. false if something went wrong.
   */
  private boolean initMap(SpatialReference sr, Envelope initExtent) {
    // Returns false without touching the map if any argument is null.
    if (mapSurface == null || sr == null || initExtent == null) {
      return false;
    }
    return mapSurface.setSpatialReference(sr, initExtent);
  }

  /**
   * Returns the map's extent as a polygon.
   * 
   * @return the map's extent polygon.
   */
  public Polygon getExtent() {
    return mapSurface != null ? mapSurface.getQueryExtent() : null;
  }

  /**
   * Returns the max-allowed map extent (boundary area of the map).
   * 
   * @return the max-allowed boundary area of the map.
   */
  public Envelope getMapBoundaryExtent() {
    return mapSurface != null ? mapSurface.getMaxExtent() : null;
  }

  /**
   * Sets the Extent of the map.
   * 
   * @param geometry the geometry with which the MapView should be centered.
   * @see #setExtent(Geometry, int)
   */
  public void setExtent(Geometry geometry) {
    setExtent(geometry, 0);
  }

  /**
   * Sets the extent of the map to a geometry, leaving the given padding around it.
   * 
   * @param geometry - geometry to try set extent to
   * @param padding - padding around Geometry (in # of pixels)
   */
  public void setExtent(Geometry geometry, int padding) {
    if (mapSurface != null) {
      mapSurface.zoomToGeometry(geometry, padding);
    }
  }

  /**
   * Zoom in/out to a geometrical centerPt point using the specified zoom factor.
   * 
   * @param centerPt the center of the points to zoom in/out
   * @param zoomFactor the zoom factor to apply to the map.
   */
  public void zoomTo(Point centerPt, float zoomFactor) {
    if (isLoaded()) {
      double res = getResolution();
      if (!Double.isNaN(res) && res > 0) {
        // Dividing the resolution zooms in for factors above 1: resolution 10 and factor 2 give 5.
        mapSurface.centerAndResolution(centerPt, res / zoomFactor);
        this.refreshFeatureLayers();
      }
    } else {
      // Before the map is loaded only the center is applied and the factor is ignored.
      this.centerAt(centerPt, false);
    }
  }

  /**
   * Adds a marker at a latitude and longitude to a graphics layer that the map keeps for its
   * markers: a graphic drawn with the icon (a red circle without one), whose attributes hold the
   * title, description and URL. With centerAt, the map then centres on the marker and zooms in by
   * zoomFactor. Returns the marker's graphic id, or -1 while the map is not loaded.
   */
  public int addMarkerGraphic(double latitude, double longitude, String title, String description, String url,
      Drawable icon, boolean centerAt, int zoomFactor) {
    if (!isLoaded()) {
      return -1;
    }
    if (markerLayer == null || mapSurface.layers.indexOf(markerLayer) < 0) {
      markerLayer = new GraphicsLayer();
      addLayer(markerLayer);
    }
    Point point = (Point) GeometryEngine.project(new Point(longitude, latitude), SpatialReference.create(4326),
        getSpatialReference());
    java.util.Map<String, Object> attributes = new java.util.HashMap<String, Object>();
    attributes.put("title", title);
    attributes.put("description", description);
    attributes.put("url", url);
    Symbol symbol = icon != null ? new PictureMarkerSymbol(icon)
        : new com.esri.core.symbol.SimpleMarkerSymbol(Color.RED, 12, com.esri.core.symbol.SimpleMarkerSymbol.Style.CIRCLE);
    int id = markerLayer.addGraphic(new com.esri.core.map.Graphic(point, symbol, attributes));
    if (centerAt) {
      zoomTo(point, zoomFactor);
    }
    return id;
  }

  /**
   * Moves the map to a geometrical centerPt point.
   * 
   * @param centerPt x and y coordinates to which the map needs to travel.
   * @param animate set to true if animation is required; otherwise set to false.
   */
  public void centerAt(Point centerPt, boolean animate) {
    if (mapSurface != null) {
      // Animates only on a loaded map with a known center. A loaded map without a center does not
      // move at all.
      if (animate && isLoaded()) {
        Point oldCenter = getCenter();
        if (oldCenter != null && !oldCenter.isEmpty()) {
          if (mapSurface != null && !isRecycled()) {
            mapSurface.startAnimation(new PanAnimation(oldCenter, centerPt, new RefreshOnAnimationEnd()));
          }
        }
      } else {
        mapSurface.setMapAnchor(centerPt);
        this.refreshFeatureLayers();
      }
    }
  }

  /**
   * Converts a MapViewPoint to a ScreenPoint.
   * 
   * @param mapPoint the MapViewPoint to be converted to a ScreenPoint.
   * @return the ScreenPoint.
   */
  public Point toScreenPoint(Point mapPoint) {
    return mapSurface == null ? null : mapSurface.toScreenPoint(mapPoint);
  }

  /**
   * Converts a ScreenPoint to a MapViewPoint.
   * 
   * @param screenPoint the ScreenPoint to be converted to a MapViewPoint.
   * @return the MapViewPoint.
   */
  public Point toMapPoint(Point screenPoint) {
    return mapSurface == null ? null : mapSurface.toMapPoint(screenPoint);
  }

  /**
   * Converts a ScreenPoint to a MapViewPoint.
   * 
   * @param screenx the x-coordinate of a ScreenPoint to convert to a MapViewPoint.
   * @param screeny the y-coordinate of a ScreenPoint to convert to a MapViewPoint.
   * @return a MapViewPoint for the given ScreenPoint.
   */
  public Point toMapPoint(float screenx, float screeny) {
    return mapSurface == null ? null : mapSurface.screenToMap(screenx, screeny);
  }

  /**
   * Gets the scale displayed at the current zoom level .
   * 
   * @return the display scale.
   */
  public double getScale() {
    return mapSurface == null ? 0 : mapSurface.getScale();
  }

  /**
   * Sets a particular scale for the map.
   * 
   * @param scale the scale to set the map to.
   */
  public void setScale(double scale) {
    if (!Double.isNaN(scale) && mapSurface != null) {
      mapSurface.setScale(scale);
    }
  }

  /**
   * Gets the event handler for when the zoom motion is performed on the map.
   * 
   * @return the zoom listener instance.
   */
  public OnZoomListener getOnZoomListener() {
    return zoomListener;
  }

  /**
   * Sets the event handler to fire when the zoom motion is performed on the map.
   * 
   * @param onZoomListener the zoom listener instance.
   */
  public void setOnZoomListener(OnZoomListener onZoomListener) {
    this.zoomListener = onZoomListener;
  }

  /**
   * Gets the event handler for when the pan motion is performed on the map.
   * 
   * @return the pan listener instance.
   */
  public OnPanListener getOnPanListener() {
    return panListener;
  }

  /**
   * Sets the event handler to fire when the pan motion is performed on the map.
   * 
   * @param onPanListener the pan listener instance.
   */
  public void setOnPanListener(OnPanListener onPanListener) {
    this.panListener = onPanListener;
  }

  /**
   * Gets the event handler for when the long press motion is performed.
   * 
   * @return the long press listener instance.
   */
  public OnLongPressListener getOnLongPressListener() {
    return longPressListener;
  }

  /**
   * Sets the event handler that fires when the long press motion is performed.
   * 
   * @param onLongPressListener the long press listener instance.
   */
  public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
    this.longPressListener = onLongPressListener;
  }

  /**
   * Gets the event handler for the pinch event.
   * 
   * @return the pinch event listener instance.
   */
  public OnPinchListener getOnPinchListener() {
    return pinchListener;
  }

  /**
   * Sets the event handler to handle the pinch event.
   * 
   * @param onPinchListener the pinch listener instance.
   */
  public void setOnPinchListener(OnPinchListener onPinchListener) {
    this.pinchListener = onPinchListener;
  }

  /**
   * Gets the event handler for the single tap motion on the map.
   * 
   * @return the single tap event listener instance.
   */
  public OnSingleTapListener getOnSingleTapListener() {
    return singleTapListener;
  }

  /**
   * Sets the event handler to handle the single tap event.
   * 
   * @param onSingleTapListener the single tap listener instance.
   */
  public void setOnSingleTapListener(OnSingleTapListener onSingleTapListener) {
    this.singleTapListener = onSingleTapListener;
  }

  /**
   * Gets the event handler for when the status of the map has changed.
   * 
   * @return the status changed listener instance.
   */
  public OnStatusChangedListener getOnStatusChangedListener() {
    return statusChangedListener;
  }

  /**
   * Sets the event handler to fire when the status of the map changes.
   * 
   * @param onStatusChangedListener the status changed listener instance.
   */
  public void setOnStatusChangedListener(OnStatusChangedListener onStatusChangedListener) {
    this.statusChangedListener = onStatusChangedListener;
  }

  /**
   * Sends an event by given status code.
   * 
   * @param status status
   */
  void sendStatus(OnStatusChangedListener.STATUS status) {
    final Message msg = statusHandler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putInt("status", status.getValue());
    msg.setData(bundle);
    // obj is the view itself, so an INITIALIZATION_FAILED status takes the map-level branch in
    // handleMessage. Messages go through the queue even when sent from the handler's own thread.
    msg.obj = this;
    statusHandler.sendMessage(msg);
  }

  /**
   * Indicates whether MapView has finished initialization.
   * 
   * @return true if the map is ready.
   */
  public boolean isLoaded() {
    return mapSurface == null ? false : mapSurface.isMapReady();
  }

  /**
   * Returns the location service, creating it on first use.
   * 
   * @return The location service instance
   */
  public LocationService getLocationService() {
    // Created on first use; the gpsSymbol drawable is applied only at creation.
    if (locationService == null) {
      locationService = new LocationService(this);
      if (this.gpsSymbolDrawable != null) {
        locationService.setSymbol(new PictureMarkerSymbol(this.gpsSymbolDrawable));
      }
    }
    return locationService;
  }

  /**
   * Returns the Callout instance for the MapView.
   * 
   * @return the Callout instance for the MapView.
   */
  public Callout getCallout() {
    if (callout == null) {
      // Created lazily. initView calls this, so outside edit mode the callout exists once
      // construction finishes.
      callout = new Callout(MapView.this);
      this.addView(callout.calloutView, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }
    return callout;
  }

  /**
   * Clears out the resources of the MapView.
   */
  public void recycle() {
    if (locationService != null) {
      locationService.release();
    }
    if (mapSurface != null) {
      mapSurface.finalize();
    }
  }

  /**
   * Sets counter-clockwise rotation of map about the anchor point.
   * 
   * @param degree in degrees.
   */
  public void setRotationAngle(double degree) {
    rotationAngle = degree;
    if (mapSurface != null && !isRecycled()) {
      this.mapSurface.setOrientation(degree);
    }
  }

  /**
   * Sets counter-clockwise rotation of map to the specified angle.
   * 
   * @param degree in degrees.
   * @param centerPt the center point of the map.
   */
  public void setRotationAngle(final double degree, Point centerPt, boolean animate) {
    rotationAngle = degree;
    if (mapSurface != null) {
      // rotationAngle is already updated, but this reads the surface, which still holds the old
      // angle.
      double oldRotation = this.getRotationAngle();
      if (animate && isLoaded()) {
        // Changes of 0.01 degrees or less only pan, with animation.
        if (Math.abs(oldRotation - degree) > 0.01) {
          Point oldCenter = getCenter();
          if (oldCenter != null && !oldCenter.isEmpty()) {
        	if (mapSurface != null && !isRecycled()) {
              mapSurface.startAnimation(new RotateCenterAnimation(oldCenter, centerPt, oldRotation, degree,
                  new RefreshOnAnimationEnd()));
        	}
          }
        } else {
          centerAt(centerPt, true);
        }
      } else {
        // Without animation the map is centered first and then rotated.
        centerAt(centerPt, false);
        setRotationAngle(degree);
      }
    }
  }

  /**
   * Sets counter-clockwise rotation of map to the specified angle at a given pivot point.
   * 
   * @param degree in degrees.
   * @param pivotX the x-component of the pivot point.
   * @param pivotY the y-component of the pivot point.
   * @see com.esri.android.map.MapSurface#setOrientationAt(double, float, float)
   */
  public void setRotationAngle(double degree, float pivotX, float pivotY) {
    rotationAngle = degree;
    if (mapSurface != null) {
      mapSurface.setOrientationAt(degree, pivotX, pivotY);
    }
  }

  /**
   * Gets the counter-clockwise rotation of the map in degrees.
   * 
   * @return the rotation angle in degrees.
   */
  public double getRotationAngle() {
    return mapSurface == null ? 0 : mapSurface.getOrientation();
  }

  /**
   * Causes the MapView to pause.
   */
  public void pause() {
    if (locationService != null && locationService.isStarted()) {
      locationService.pause();
    }
    if (mapSurface != null && mapSurface.isMapReady()) {
      mapSurface.setPaused(false);
    }
  }

  /**
   * Resumes the MapView after a pause.
   */
  public void unpause() {
    if (locationService != null && locationService.isStarted()) {
      locationService.resume();
    }
    if (mapSurface != null && mapSurface.isMapReady()) {
      mapSurface.resume();
    }
  }

  public void zoomToScale(Point centerPt, double scale) {
    // Centers first, then sets the scale.
    centerAt(centerPt, false);
    setScale(scale);
  }

  /**
   * Zoom to a specified geometry center and resolution.
   * 
   * @param centerPt center of map
   * @param res resolution
   */
  public void zoomToResolution(Point centerPt, double res) {
    centerAt(centerPt, false);
    setResolution(res);
  }

  /**
   * Indicates when a child view has been removed from MapView.
   * 
   * @param parent the parent of the child view.
   * @param child the child view that has been removed.
   */
  public void onChildViewRemoved(final View parent, final View child) {
  }

  /**
   * Applies the initial rotation and extent once the map is initialized.
   */
  void onInitialized() {
    adjustMapInitExtent();
  }

  /**
   * Adjusts the initial Envelope on the map based on the width of the MapView.
   */
  private void adjustMapInitExtent() {
    if (mapSurface == null) {
      return;
    }
    // The cast truncates, so angles strictly between -1 and 1 degrees (for example 0.5) are not
    // applied here.
    if ((int) this.rotationAngle != 0) {
      this.mapSurface.setOrientation(this.rotationAngle);
    }
    if (this.initExtent != null && !this.initExtent.isEmpty()) {
      Envelope tmpExt = this.initExtent;
      // the initial extent is in WGS 84, project it onto the current spatial reference
      SpatialReference currentSr = this.mapSurface.getSpatialReference();
      if (currentSr != null && currentSr.getID() != 4326) {
        tmpExt = (Envelope) GeometryEngine.project(this.initExtent, SpatialReference.create(4326), currentSr);
    	Log.d("ArcGIS.LifeCycle", "set webmap.InitExtent");
      }
      // An empty or null projected envelope leaves the view where it is.
      if (tmpExt != null && !tmpExt.isEmpty()) {
        Point center = tmpExt.getCenter();
        // Resolution is map units per pixel: an extent 20000 wide on a view 1000 px wide gives 20.
        // width is the last value from onSizeChanged; before the first size change it is 0 and the
        // quotient is Infinity.
        double res = tmpExt.getWidth() / this.width;
        mapSurface.centerAndResolution(center, res);
      }
    }
    Log.d("ArcGIS.LifeCycle", "->map.adjustMapInitExtent");
  }

  /**
   * Stops the location service and releases layer resources when the MapView is detached from the window.
   */
  @Override
  protected void onDetachedFromWindow() {
    if (locationService != null && locationService.isStarted()) {
      locationService.stop();
    }
    super.onDetachedFromWindow();
    if (mapSurface == null) {
      return;
    }
    // When the view leaves the window, feature layers are cleared and KML layers are hidden,
    // nested ones included.
    for (Layer layer : mapSurface.layers) {
      if (layer instanceof ArcGISFeatureLayer) {
        ((ArcGISFeatureLayer) layer).clear();
      }
      if (layer instanceof KMLLayer) {
        hideKmlLayer((KMLLayer) layer);
      }
    }
  }

  private void hideKmlLayer(KMLLayer layer) {
    layer.setVisible(false);
    if (layer.getLayers() != null && layer.getLayers().length > 0) {
      for (Layer sublayer : layer.getLayers()) {
        if (sublayer instanceof KMLLayer) {
          hideKmlLayer((KMLLayer) sublayer);
        }
      }
    }
  }

  /**
   * Gets the minimum resolution that the data frame of MapView can be zoomed to.
   * 
   * @return the minimum resolution.
   */
  public double getMinResolution() {
    return mapSurface.getMinResolution();
  }

  /**
   * Sets the minimum resolution that the data frame can be zoomed to.
   * 
   * @param minResolution the minimum resolution.
   */
  public void setMinResolution(double minResolution) {
    mapSurface.setMinResolution(minResolution);
  }

  /**
   * Gets the maximum resolution that the data frame of MapView can be zoomed to.
   * 
   * @return the maximum resolution.
   */
  public double getMaxResolution() {
    return mapSurface.getMaxResolution();
  }

  /**
   * Sets the maximum resolution that the data frame can be zoomed to.
   * 
   * @param maxResolution the maximum resolution.
   */
  public void setMaxResolution(double maxResolution) {
    mapSurface.setMaxResolution(maxResolution);
  }

  public Grid getGrid() {
    return grid;
  }

  /**
   * Called when layer is added; shows the Bing logo for a Bing layer.
   * 
   * @param layer the added layer
   */
  void onLayerAdded(final Layer layer) {
    if (layer != null && layer instanceof BingMapsLayer) {
      if (statusHandler != null) {
        // Posted to the status handler so the logo view is changed on that handler's thread,
        // whichever thread added the layer.
        statusHandler.post(new Runnable() {
          @Override
          public void run() {
            esriLogoView.setBingLogoVisible(true, (BingMapsLayer)layer);
          }
        });
      }
    }
  }

  /**
   * Sets ESRI logo to be visible on the UI thread.
   * 
   * @param visible logo visible
   */
  public void setEsriLogoVisible(final boolean visible) {
    if (statusHandler != null) {
      statusHandler.post(new Runnable() {
        @Override
        public void run() {
          esriLogoView.setEsriLogoVisible2(visible);
        }
      });
    }
  }

  public Bitmap getDrawingMapCache(float x, float y, int w, int h) {
    return mapSurface.requestBitmap(x, y, w, h);
  }

  private static class EsriLogoView extends LinearLayout {

    /**
     * Constructor.
     * 
     * @param context the context of map view.
     */
    public EsriLogoView(Context context) {
      super(context);
      // Bottom gravity together with the fill-parent size puts the logos along the bottom edge of
      // the map.
      this.setGravity(Gravity.BOTTOM);
      this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.FILL_PARENT));
      setPadding(5, 0, 0, 5);
    }

    ImageView bingLogoImage = null, esriLogoImage = null;

    /** ESRI logo file name */
    static final String logoResourceName = "G39405_Esri1.png";
    /** Checksum of for the ESRI logo */
    static final double logoChecksum = 8.92264981E09;

    /**
     * Adds or Removes ESRI logo on top of the mapview.
     * 
     * @param visible
     */
    void setEsriLogoVisible2(boolean visible) {
      if (!visible) {
        // remove the logo
        if (esriLogoImage != null) {
          this.removeView(esriLogoImage);
          esriLogoImage = null;
        }
      } else {
        // visible true
        if (esriLogoImage == null) {
          Bitmap bm = loadEsriLogo();
          if (bm != null) {
            esriLogoImage = new ImageView(this.getContext());
            // remove the blue border
            esriLogoImage.setBackgroundDrawable(null);
            esriLogoImage.setClickable(false);
            esriLogoImage.setImageBitmap(bm);
            // make the esri logo to locate at a good position
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = 8;
            params.bottomMargin = 5;
            if (esriLogoImage.getParent() == null) {
              // Index 0 keeps this logo ahead of the Bing logo in the horizontal row.
              this.addView(esriLogoImage, 0, params);
            }
          } else {
            Log.e("ArcGIS", "fails to add ESRI logo for invalid image supplied");
          }
        }
      }
    }

    /**
     * Adds or Remove Bing logo on top of the mapview.
     * 
     * @param visible
     * @param bingLayer
     */
    void setBingLogoVisible(boolean visible, BingMapsLayer bingLayer) {
      if (!visible && bingLogoImage != null) {
        // remove the logo
        this.removeView(bingLogoImage);
        bingLogoImage = null;
      } else if (bingLayer != null && bingLogoImage == null) {
        Bitmap bm = loadBingLogo(bingLayer);
        if (bm != null) {
          bingLogoImage = new ImageView(this.getContext());
          bingLogoImage.setBackgroundDrawable(null);
          bingLogoImage.setClickable(false);
          bingLogoImage.setImageBitmap(bm);
          this.addView(bingLogoImage);
        } else {
          Log.e("ArcGIS", "fail to add the Bing Map Logo.");
        }
      }
    }

    /**
     * Loads ESRI logo into a bitmap.
     * 
     * @return the ESRI logo after loading the bitmap.
     */
    private Bitmap loadEsriLogo() {
      return createLogoBitmap(false, null);
    }

    /**
     * Loads the Bing logo into a bitmap.
     * 
     * @param bmlayer Bing Map Layer.
     * @return the Bing logo after loading the bitmap.
     */
    private Bitmap loadBingLogo(BingMapsLayer bmlayer) {
      return createLogoBitmap(true, bmlayer);
    }

    /**
     * Calculates and create the bitmap for the logo.
     * 
     * @param isBing if map should display in Bing logo mode.
     * @param bmlayer Bing Map Layer
     * @return Bitmap of loaded logo.
     */
    private Bitmap createLogoBitmap(boolean isBing, BingMapsLayer bmlayer) {
      // get the screen resolution, so we can shows larger logo on
      // HDPI devices
      WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics dm = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(dm);
      // average DPI
      float dpi = (float) Math.sqrt(dm.xdpi * dm.ydpi);

      // the size of the view in inches
      MapView parent = (MapView) this.getParent();
      // The shorter side of the map in inches: 720 px at 320 dpi is 2.25. This view must be a
      // child of the MapView for the cast above to hold.
      float parentInches = Math.min(parent.getWidth(), parent.getHeight()) / dpi;
      // 90 survives only when parentInches is NaN, which fails both comparisons.
      int width = 90;
      if (parentInches <= 2.7) {
        // smaller logo
        width = (int) (dpi * 0.47);
      } else if (parentInches > 2.7) {
        // larger logo
        width = (int) (dpi * 0.6d);
      }
      // Logos keep a 2.8:1 ratio. At 320 dpi the small logo is 150 x 53 and the large one 192 x
      // 68.
      int height = (int) (width / 2.8);

      if (isBing) {
        return bmlayer.getBingLogo(width, height);
      }
      return this.decodeLogo(width, height);
    }

    /**
     * Decode the logo.
     * 
     * @param width logo's width
     * @param height logo's width
     * @return the decoded logo.
     */
    private Bitmap decodeLogo(int width, int height) {
      // read from the class resources
      double checksum = logoChecksum;
      String resource = logoResourceName;
      InputStream is = this.getClass().getResourceAsStream(resource);
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.outWidth = width;
      opts.outHeight = height;
      opts.inPurgeable = true;
      Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          // ignored
        }
      }
      if (isLogoValid(bm, bm.getWidth() / 2, bm.getHeight() / 2, checksum)) {
        return bm;
      }
      return null;
    }

    /**
     * Checks if the logo being loaded is valid.
     * 
     * @param bm the bitmap instance of the original logo.
     * @param xCenter center x-coordinate.
     * @param yCenter center y-coordinate.
     * @param checksum checksum value of the map.
     * @return true if original ESRI logo otherwise false.
     */
    private boolean isLogoValid(Bitmap bm, int xCenter, int yCenter, double checksum) {
      // Sums the 3x3 block that starts at the given center and extends two pixels right and down.
      // The packed ARGB values are added as signed ints.
      double sum = 0;
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) {
          int x = xCenter + i;
          int y = yCenter + j;
          int pixel = bm.getPixel(x, y);
          sum += pixel;
        }
      }
      // Exact equality with logoChecksum. Any change to the image resource, or to how it is
      // decoded, makes this fail, and the logo is then not shown.
      if (checksum == sum) {
        return true;
      }
      return false;
    }
  }

  public boolean isRecycled() {
    try {
      // Any exception while checking counts as recycled.
      return mapSurface == null || mapSurface.destroyed.get();
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * @see com.esri.android.map.MapSurface#setWrapAround(boolean)
   */
  public void enableWrapAround(boolean enable) {
    if (mapSurface != null) {
      mapSurface.setWrapAround(enable);
    }
  }

  /**
   * Automatically call recycle upon gc.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      super.finalize();
    } finally {
      // recycle runs even if super.finalize throws.
      this.recycle();
    }
  }

  /**
   * Create symbol image of given size.
   * 
   * @param symbol the symbol to draw.
   * @param geometry the geometry to draw the symbol with.
   * @param width image width.
   * @param height image height.
   * @param color background color.
   * @return the symbol image.
   */
  public Bitmap createSymbolImage(Symbol symbol, Geometry geometry, int width, int height, int color) {
    if (mapSurface == null) {
      // In edit mode there is no surface to draw with.
      throw new UnsupportedOperationException("The method is only supported on layers added to MapView.");
    }
    return mapSurface.createSwatch(symbol, geometry, width, height, color);
  }

  /**
   * Create multiple symbol images of given size.
   * 
   * @param symbol list of symbols
   * @param geometry list of geometries
   * @param width image width.
   * @param height image height.
   * @param color background color.
   * @return symbol image array
   */
  public Bitmap[] createSymbolImages(Symbol[] symbol, Geometry[] geometry, int width, int height, int color) {
    if (mapSurface == null) {
      throw new UnsupportedOperationException("The method is only supported on layers added to MapView.");
    }
    return mapSurface.createSwatches(symbol, geometry, width, height, color);
  }

  /**
   * The FlingAnimation allows MapView to continue its fling motion after the user removed his/her fingers from the
   * screen to create an animated motion on the MapView.
   */
  class FlingAnimation extends Animation {

    float velX;
    float velY;

    public FlingAnimation(float velocityX, float velocityY) {
      // Scales the velocity down so neither component exceeds flingSpeedDivisor in magnitude,
      // keeping its direction. With a divisor of 30, (-90, 30) becomes (-30, 10), and (12, -6) is
      // left unchanged.
      final float max = Math.max(Math.abs(velocityX / flingSpeedDivisor), Math.abs(velocityY / flingSpeedDivisor));
      final float divisor = max > 1 ? max : 1;
      velX = velocityX / divisor;
      velY = velocityY / divisor;
      this.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
          MapView.this.clearAnimation();
          MapView.this.refreshFeatureLayers();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
          // not used
        }

        @Override
        public void onAnimationStart(Animation animation) {
          // not used
        }
      });
      this.setDuration(MapView.animationDuration);
      this.setFillEnabled(false);
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // The step shrinks linearly from the full velocity to 0 over the animation. It is applied
      // once per frame, so the total distance depends on how many frames are drawn within
      // animationDuration.
      float ktime = (1.0f - interpolatedTime);
      if (MapView.this.isLoaded()) {
        MapView.this.panMap(ktime * velX, ktime * velY);
      }
      if (MapView.this.callout != null) {
        MapView.this.callout.calloutView.pan();
      }
    }
  }

  /**
   * The PanAnimation creates an animated pan motion between two map points.
   */
  class PanAnimation extends Animation {

    double startX, startY;
    double deltaX, deltaY;

    /**
     * Pans the MapView to the geometrical point passed in through the method.
     * 
     * @param ptFrom the original map point before the pan motion was started.
     * @param ptTo the point the MapView needs to be added to on the map.
     * @see android.view.animation.Animation#setAnimationListener(AnimationListener)
     */
    public PanAnimation(Point ptFrom, Point ptTo, AnimationListener listener) {
      deltaX = ptTo.getX() - ptFrom.getX();
      deltaY = ptTo.getY() - ptFrom.getY();
      startX = ptFrom.getX();
      startY = ptFrom.getY();
      this.setAnimationListener(listener);
      this.setDuration(MapView.animationDuration);
      this.setFillEnabled(false);
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Linear interpolation in map units: from (0, 0) to (100, 50) at t = 0.4 the center is (40,
      // 20). The non-animated centerAt also refreshes the feature layers on every frame.
      Point ct = new Point(startX + deltaX * interpolatedTime, startY + deltaY * interpolatedTime);
      MapView.this.centerAt(ct, false);
    }
  }

  class RotateCenterAnimation extends Animation {

    double startX, startY;
    double deltaX, deltaY;
    double startRotation, endRotation, rotationDelta;
    Point targetCenterPt;

    public RotateCenterAnimation(Point ptFrom, Point ptTo, double startRotation, double endRotation,
        AnimationListener listener) {
      this.startRotation = startRotation;
      this.endRotation = endRotation;
      rotationDelta = endRotation - startRotation;
      // Turns the short way when the increase exceeds 180 degrees: from 10 to 350 the delta 340
      // becomes -20, so at t = 0.75 the angle is 10 - 20 * 0.5 = 0.
      rotationDelta = rotationDelta > 180 ? rotationDelta - 360 : rotationDelta;
      rotationDelta = rotationDelta < -180 ? rotationDelta + 360 : rotationDelta;
      deltaX = ptTo.getX() - ptFrom.getX();
      deltaY = ptTo.getY() - ptFrom.getY();
      startX = ptFrom.getX();
      startY = ptFrom.getY();
      this.targetCenterPt = ptTo;
      this.setAnimationListener(listener);
      this.setDuration(MapView.animationDuration);
      this.setFillEnabled(false);
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // The first half of the animation pans toward the target and the exact midpoint snaps onto
      // it. The second half only rotates, with time rescaled to run from 0 to 1.
      if (interpolatedTime * 2 < 1) {
        Point center = new Point(startX + deltaX * interpolatedTime * 2, startY + deltaY * interpolatedTime * 2);
        MapView.this.centerAt(center, false);
      } else if (interpolatedTime * 2 == 1) {
        MapView.this.centerAt(targetCenterPt, false);
      } else {
        MapView.this.setRotationAngle(startRotation + rotationDelta * (interpolatedTime * 2 - 1));
      }
    }
  }

  class RefreshOnAnimationEnd implements Animation.AnimationListener {
    //not used
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      MapView.this.clearAnimation();
      if (callout != null && calloutWasShowing) {
        // Reshows a callout that zoomByFactor hid before the animation started.
        callout.show();
        calloutWasShowing = false;
      }
      MapView.this.refreshFeatureLayers();
    }
  }

  /**
   * Velocity tracker for touch events.
   */
  VelocityTracker velocityTracker = null;
}
