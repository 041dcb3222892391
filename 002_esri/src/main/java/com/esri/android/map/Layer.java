package com.esri.android.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.popup.ArcGISAttachmentsView;
import com.esri.android.map.popup.ArcGISAttributeView;
import com.esri.android.map.popup.ArcGISLayout;
import com.esri.android.map.popup.ArcGISMediaView;
import com.esri.android.map.popup.ArcGISTitleView;
import com.esri.android.map.popup.Popup;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Graphic;
import com.esri.core.portal.WebMapLayer;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The abstract base class of all map layers.
 * 
 * <p>
 * Subclasses must override the base methods.</p>
 */
public abstract class Layer {
  /**
   * volatile because getters and setters read it without locking while recycle may clear it.
   */
  protected volatile long nativeHandle = 0;
  boolean visible = true;
  float opacity = 1.0f;
  String url;
  // Usefull to cache query url for service layers.

  Map<Integer, String> queryUrls = null;
  int urlHashCode;
  private String title;
  protected Map<Integer, ArcGISPopupInfo> popUpInfos;
  private SpatialReference defaultSpatialReference;
  private Envelope fullExtent;
  private String name;
  private double minScale = Double.NaN;
  private double maxScale = Double.NaN;
  private volatile boolean recycled = false;

  MapSurface mapSurface = null;

  /**
   * 0 means no status has been reported yet, 1 means the last status was INITIALIZED, and -1 means
   * any other status was reported.
   */
  private final AtomicInteger initState = new AtomicInteger(0);

  transient Handler listenerHandler = null;
  OnStatusChangedListener statusListener;
  protected UserCredentials credentials = null;
  final transient Handler statusHandler;// listener

  private boolean webMapBaselayer = false;

  private boolean showLegend = true;
  protected Object serviceInfo = null;
private WeakReference<WebMapLayerLoader> loaderRef;
private WeakReference<WebMapLayer> webMapLayerRef;
Layer parent = null;  
  private String webMapLayerId;

  /**
   * create() runs before subclass constructors and field initializers, so implementations must not
   * rely on subclass fields.
   */
  public Layer() {
    statusHandler = createStatusHandler();
    nativeHandle = create();
  }

  /**
   * Takes ownership of the handle. recycle and finalize will release it.
   */
  protected Layer(long nativeHandle) {
    statusHandler = createStatusHandler();
      this.nativeHandle = nativeHandle;
  }

  
  /**
   * With false, the handle stays 0, and every setter that needs it is skipped until a handle is
   * assigned.
   */
  protected Layer(boolean createNativeLayer) {
    statusHandler = createStatusHandler();
    if (createNativeLayer)
      this.nativeHandle = create();
  }
  
  
  static {
    // The native library must be loaded before any native method of any layer is called.
    com.esri.android.io.NativeLibraryLoader.load();
  }

  private Handler createStatusHandler() {
    // The handler is bound to the main looper, so the status listener always runs on the UI
    // thread, whichever thread called changeStatus. When no listener is set, the callback returns
    // false and the message falls through to the handler's own handleMessage.
    return new Handler(Looper.getMainLooper(), new Handler.Callback() {
      public boolean handleMessage(Message message) {
        boolean handled = false;
        if (null != statusListener) {
          statusListener.onStatusChanged(Layer.this, OnStatusChangedListener.STATUS
              .fromInt(message.getData().getInt("status")));
          handled = true;
        }
        return handled;
      }
    });
  }

  void setServiceInfo(Object serviceInfo) {
    this.serviceInfo = serviceInfo;
  }

  Object getServiceInfo() {
    return this.serviceInfo;
  }

  /**
   * Weak references keep this layer from holding the loader and web map layer alive. The ID is
   * copied now so getWebMapLayerID still answers after they are collected.
   */
  void attachWebMapLayer(WebMapLayerLoader webMapLoadTask, WebMapLayer webLayer) {
    
    this.loaderRef = new WeakReference<WebMapLayerLoader>(webMapLoadTask);
    this.webMapLayerRef = new WeakReference<WebMapLayer>(webLayer);
    if (webLayer!=null)
      this.webMapLayerId = webLayer.getID();
  }

  /**
   * callableTask must be an AbstractTask, or the cast throws ClassCastException. The loader is
   * used only while both weak references are still alive, and it may replace credentials. A null
   * result returns null and leaves credentials untouched. Otherwise the task runs on the calling
   * thread.
   */
  protected <T> T loadServiceInfo(Callable<T> callableTask) throws Exception {
    WebMapLayer layer = webMapLayerRef == null ? null : webMapLayerRef.get();
    WebMapLayerLoader loader = loaderRef == null ? null : loaderRef.get();

    AbstractServiceTask task = (AbstractServiceTask) callableTask;

    if ( layer != null && loader != null ){
      WebMapLoadTask.LoadResult result = loader.loadServiceInfo(task, this, layer);
      if (result==null) return null;
      
      this.credentials = result.credentials;
      return (T)result.value;
    }
    
    return (T)task.execute();
  }
  
  
  
  protected abstract long create();

  /**
   * This method should be implemented by the layer that raises the layer_loaded
   * event. Each layer should know how to initialize itself. This method should
   * take care of getting the service information and spatial reference and
   * raise layer_loaded event. initLayer is the place where actual storing of
   * service info and spatialReference occur upon reception by the layer itself.
   */
  protected abstract void initLayer();

  /**
   * Credentials are replaced and serviceInfo is cleared before scheduling, so initLayer fetches
   * service info again. It returns before initLayer runs.
   */
  public void reinitializeLayer(UserCredentials layerUserCredentials) {
    this.setCredentials(layerUserCredentials);
    serviceInfo = null;
    scheduleInitLayer();
  }

  /**
   * If the executor rejects the task, initLayer is not run and no status is reported.
   */
  void scheduleInitLayer() {
    try {
      ExecutorService taskPool = getServiceExecutor();
      taskPool.submit(new Runnable() {
        @Override
        public void run() {
          initLayer();
        }
      });
    } catch (RejectedExecutionException e) {
    }
  }

  @Override
  protected void finalize() throws Throwable {
    recycle();
  }

  /**
   * Recycles the Layer. Called by the garbage collector on an object when
   * garbage collection determines that there are no more references to the
   * object.
   */
  public void recycle() {
    // The handle is cleared before nativeRelease, so a second recycle call or the finalizer never
    // releases it twice. recycled becomes true only when a live handle was actually released.
    synchronized (this) {
      if (nativeHandle != 0) {
        long handle = nativeHandle;
        nativeHandle = 0;
        nativeRelease(handle);
        recycled = true;
      }
    }
  }

  public boolean isRecycled() {
    return recycled;
  }

  native void nativeSetInitialExtent(long nativeHandle, double xmin, double ymin, double xmax, double ymax);

  native double[] navtiveGetInitialExtent(long nativeHandle);

  native double[] nativeGetFullExtent(long nativeHandle);

  native void nativeSetVisible(long nativeHandle, boolean visible);

  native void nativeSetName(long nativeHandle, String name);

  native void nativeSetOpacity(long nativeHandle, float opacity);

  native double nativeGetMaxScale(long nativeHandle);

  native double nativeGetMinScale(long nativeHandle);
  
  native void nativeSetMaxScale(long nativeHandle,double maxScale);
  
  native void nativeSetMinScale(long nativeHandle,double minScale);

  native void nativeRelease(long nativeHandle);

  native long nativeLock(long nativeHandle);

  native long nativeUnlock(long nativeHandle);

  /**
   * Gets whether or not to show the layer.
   * 
   * <p>
   * For more information on layer visibility, see setVisible.</p>
   * 
   * @return
   * <br>True: Layer is visible.
   * <br>False: Layer is not visible.
   * 
   * @see {@link #setVisible(boolean)}
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * Sets whether or not to show the layer.
   * 
   * @param visible
   *          Specifies whether to show the layer.
   * <br>True: Show layer.
   * <br>False: Do not show layer.
   * 
   * @see {@link #isVisible()}
   * 
   */
  public void setVisible(boolean visible) {
    // With no native layer, the call has no effect and isVisible keeps its previous value.
    if (nativeHandle != 0) {
      nativeSetVisible(nativeHandle, visible);
      this.visible = visible;
    }
  }

  /**
   * Gets the transparency of a layer.
   * 
   * @return Transparency of a layer.
   * @see {@link #setOpacity(float)}
   */
  public float getOpacity() {
    return opacity;
  }

  /**
   * Sets the transparency of the layer.
   * 
   * @param opacity
   *          Transparency of the layer. 1 is totally opaque and 0 is
   *          transparent.
   * 
   * @see {@link #getOpacity()}
   * 
   */
  public void setOpacity(float opacity) {
    if (nativeHandle != 0) {
      nativeSetOpacity(nativeHandle, opacity);
      this.opacity = opacity;
    }
  }

  /**
   * The listener to trace the layer's status.
   * 
   * @param listener
   *          OnStatusChangedListener
   * 
   * @see {@link OnStatusChangedListener}
   * 
   */
  public void setOnStatusChangedListener(OnStatusChangedListener listener) {
    statusListener = listener;
  }

  /**
   * isInitialized is updated before any message is sent, so a listener already sees the new state.
   * INITIALIZED goes only to statusHandler. Every other status goes to both statusHandler and
   * listenerHandler.
   */
  protected void changeStatus(STATUS status) {
    setInitialized(status == STATUS.INITIALIZED);
    dispatchStatus(statusHandler, status);
    if (status != OnStatusChangedListener.STATUS.INITIALIZED) {
      dispatchStatus(listenerHandler, status);
    }

  }

  private void dispatchStatus(Handler handler, STATUS status) {
    if (null != handler) {

      Message msg = handler.obtainMessage();
      Bundle data = new Bundle();
      data.putInt("status", status.getValue());
      msg.setData(data);
      msg.obj = this;
      handler.sendMessage(msg);
    }
  }

  private void setInitialized(boolean init) {
    initState.set(init ? 1 : -1);
  }

  public boolean isInitialized() {
    return initState.get() == 1;
  }

  /**
   * Gets the name of this layer.
   * 
   * @return Name of this layer.
   * @see {@link #setName(String)}
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of this layer.
   * 
   * @param name
   *          Name of this layer.
   * 
   * @see {@link #getName()}
   */
  public void setName(String name) {
    this.name = name;
    // The name is always stored, but it reaches the native layer only when it is non-empty and a
    // handle exists.
    if (nativeHandle != 0 && name != null && name.length() > 0) {
      this.nativeSetName(nativeHandle, name);
    }
  }

  /**
   * Update/set the url of the layer.
   */
  protected void setUrl(String url) {
    this.url = url;
    // url must not be null. urlHashCode stays 0 until this is called.
    this.urlHashCode = this.url.hashCode();
  }

  /**
   * Gets the url of this layer. Only layers created from a url have a url.
   * Layers not using a url return null.
   * 
   * @return The url of this layer.
   */
  public String getUrl() {
    return url;
  }

  /**
   * Sets the map of query urls. Through this we cache the query urls of given
   * service layers.
   */
  public void setQueryUrls(Map<Integer, String> queryUrls) {
    this.queryUrls = queryUrls;
  }

  /**
   * Gets the cached query url of given services layers.
   * 
   * @param index
   *          layer id of sub layer
   * 
   * @return Query url of indexed sub-layer.
   */
  public String getQueryUrl(int index) {
    if (queryUrls == null)
      return null;
    return queryUrls.get(index);
  }

  /**
   * Gets the hashcode of the url.
   * 
   * @return hashcode of the url.
   */
  public int getUrlHashCode() {
    return this.urlHashCode;
  }

  /**
   * Returns the credentials of the layer.
   * 
   * @return the credentials assigned to the layer.
   */
  public UserCredentials getCredentials() {
    return credentials == null ? null : credentials.getCopy();
  }

  /**
   * This will set the layer credentials in the layer.
   * 
   * @param credentials
   *          User credentials.
   */
  protected void setCredentials(UserCredentials credentials) {
    this.credentials = credentials == null ? null : credentials.getCopy();
  }

  /**
   * Sets the initial extent defined during layer creation and stored in
   * server.To be used if layer fails to initialize in order to set the initial
   * extent of the map.
   * 
   * @param extent
   */
  protected void setInitialExtent(Envelope extent) {
    if (nativeHandle != 0 && extent != null) {

      nativeSetInitialExtent(nativeHandle, extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
    }
  }

  /**
   * Gets the initial extent defined during layer creation and stored in
   * server.To be used if layer fails to initialize in order to set the initial
   * extent of the map.
   */
  protected Envelope getInitialExtent() {
    if (nativeHandle != 0) {
      // The native result is xmin, ymin, xmax, ymax. Anything other than four values yields null.
      double[] ret = navtiveGetInitialExtent(nativeHandle);
      if ((ret != null) && (ret.length == 4))
        return new Envelope(ret[0], ret[1], ret[2], ret[3]);

    }
    return null;
  }

  /**
   * Sets the full extent defined during layer creation and stored in server.
   */
  protected void setFullExtent(Envelope extent) {
    fullExtent = extent;
  }

  /**
   * Gets the current spatial query extent of the layer
   * 
   * @return Query extent of the layer.
   */
  public Polygon getExtent() {
    return mapSurface != null ? mapSurface.getQueryExtent() : null;
  }

  /**
   * Gets the full extent of the Layer.
   * 
   * @return the full extent defined during layer creation and stored in server.
   */
  public Envelope getFullExtent() {
    // A stored non-empty full extent takes precedence over the native one.
    if (fullExtent != null && !fullExtent.isEmpty())
      return fullExtent;
    if (nativeHandle != 0) {
      double[] ret = nativeGetFullExtent(nativeHandle);
      if ((ret != null) && (ret.length == 4))
        return new Envelope(ret[0], ret[1], ret[2], ret[3]);
    }
    return null;
  }
WebMapLoadTask2 loader = null;
WebMapLayer webMapLayer = null;

void setLoader(WebMapLoadTask2 loader){
    this.loader = loader;
  }

void setWebMapLayer(WebMapLayer webMapLayer){
  this.webMapLayer = webMapLayer;
}
/**
   * Called back with the spatial reference status of the layer.
   * 
   * @param status Integer, a value greater than zero means the spatial
   *               reference is valid and the layer has loaded.
   */
  protected void updateSpatialReferenceStatus(int status) {
    Log.d("ArcGIS.LifeCycle","Layer SpatialReference callback = "+status);
    // The weak-reference loader is preferred, and it must be a WebMapLoadTask2 or the cast throws.
    // The strong fields are the fallback. They are cleared after one use, so that path notifies at
    // most once.
    WebMapLayer layer = webMapLayerRef == null ? null : webMapLayerRef.get();
    WebMapLayerLoader loader = loaderRef == null ? null : loaderRef.get();
    
    if ( layer != null && loader != null ){
      ((WebMapLoadTask2) loader).notifyLayerAdded(layer, this, credentials);
    }
    else {
      if (this.loader != null) {
        this.loader.notifyLayerAdded(this.webMapLayer, this, credentials);
      }
      this.webMapLayer = null;
      this.loader = null;
    }
    
    // LAYER_LOADED and the failure status go only to listenerHandler, not to the status listener.
    if (status > 0)
      dispatchStatus(listenerHandler, STATUS.LAYER_LOADED);
    else 
      dispatchStatus(listenerHandler, STATUS.fromInt(-4010));// Layer failed to update spatial reference
  }
  
  /**
   * Returns id of the layer
   *
   */
  public long getID(){
    // This is the native handle, so it reads 0 after recycle or when no native layer was created.
    return nativeHandle;
  }

  /**
   * Returns id of the webmap layer if this layer is part of web map.
   * 
   *
   */
  public String getWebMapLayerID() {
    return webMapLayerId;
  }
  
  /**
   * Returns title of the layer
   */
  public String getTitle() {
    return this.title;
  }

  void setTitle(String title) {
    this.title = title;
  }

  /**
   * Creates popup for sublayer identified by specified sublayerId for graphic
   * specified.
   * 
   * @param sublayerId
   *          id of the sublayer
   * @param graphic
   */
  public Popup createPopup(MapView mapView, int sublayerId, Graphic graphic) {
    ArcGISPopupInfo popupInfo = getPopupInfo(sublayerId);
    // No popup is created for a sublayer without popup info.
    if (popupInfo ==null)
      return null;

    ArcGISLayout popupViewLayout = new ArcGISLayout(mapView.getContext());
    Popup popup = new Popup(mapView.getContext(), popupInfo, graphic, popupViewLayout);
    popup.setCredentials(this.getCredentials());
    popupViewLayout.setTitleView(new ArcGISTitleView(mapView.getContext(), popup, mapView));
    popupViewLayout.setAttributesView(new ArcGISAttributeView(mapView.getContext(), popup));
    popupViewLayout.setMediaView(new ArcGISMediaView(mapView.getContext(), popup));
    popupViewLayout.setAttachmentsView(new ArcGISAttachmentsView(mapView.getContext(), popup));
    popup.setLayout(popupViewLayout);

    // Layers that are not PopupLayer always produce popups that cannot be edited, deleted or
    // moved.
    popup.setEditable(this instanceof PopupLayer?((PopupLayer)this).isPopupEditable(graphic):false);
    popup.setDeletable(this instanceof PopupLayer?((PopupLayer)this).isPopupDeletable(graphic):false);
    popup.setAllowGeometryUpdate(this instanceof PopupLayer?((PopupLayer)this).isPopupAllowGeometryUpdate(graphic):false);
    
    return popup;
  }

  /**
   * Returns popup info for sublayer identified by specified sublayerId. If
   * layer does not have popup info, then this method returns null.
   * 
   * @param sublayerId
   */
  public ArcGISPopupInfo getPopupInfo(int sublayerId) {
    return popUpInfos == null ? null : popUpInfos.get(sublayerId);
  }

  public Map<Integer, ArcGISPopupInfo> getPopupInfos() {
    return popUpInfos;
  }

  
  public void setPopupInfos(Map<Integer, ArcGISPopupInfo> popupInfos) {
    this.popUpInfos = popupInfos;
  }

  /**
   * returns current spatial reference that has this layer
   * 
   * @return the layer's spatial reference
   */
  public SpatialReference getSpatialReference() {
    return mapSurface != null ? mapSurface.getSpatialReference() : null;
  }

  public double getResolution() {
    return mapSurface != null ? mapSurface.getResolution() : Double.NaN;
  }

  public int getWidth() {
    return mapSurface != null ? mapSurface.getWidth() : 0;
  }

  public int getHeight() {
    return mapSurface != null ? mapSurface.getHeight() : 0;
  }

  public SpatialReference getDefaultSpatialReference() {
    return defaultSpatialReference;
  }

  public boolean isWebMapBaselayer() {
    return webMapBaselayer;
  }

  void setWebMapBaselayer(boolean webMapBaselayer) {
    this.webMapBaselayer = webMapBaselayer;
  }

  public boolean isShowLegend() {
    // This layer's flag and every ancestor's flag count. For example, with root true, parent
    // false and this layer true, the result is false.
    if (this.parent != null) {
      return this.showLegend && isShowLegendInChain(this.parent);
    } 
    
    return this.showLegend;
  }

  private boolean isShowLegendInChain(Layer l) {
    if (l.getParent() != null) {
      return l.showLegend && isShowLegendInChain(l.getParent());
    }
    
    return l.showLegend;
  }

  void setShowLegend(boolean showLegend) {
    this.showLegend = showLegend;
  }
  
  public Layer getParent(){
    return parent;
  }
  
  public double getMaxScale() {
    // The Java fields are used only when there is no native layer.
    return nativeHandle == 0 ? maxScale : this.nativeGetMaxScale(nativeHandle);
  }

  public double getMinScale() {
    return nativeHandle == 0 ? minScale : this.nativeGetMinScale(nativeHandle);
  }
  
  /**
   * A value of zero or less, or NaN, is not sent to the native layer but is still stored. While a
   * handle exists, getMaxScale reports the native value, which can differ from the field.
   */
  public void setMaxScale(double maxScale){
    if (nativeHandle != 0 && maxScale >0){
      nativeSetMaxScale(nativeHandle,maxScale);
      System.out.println("nativeSetMaxScale->"+maxScale);
    }
    this.maxScale = maxScale;
  }
  
  public void setMinScale(double minScale){
    if (nativeHandle != 0 && minScale >0){
      nativeSetMinScale(nativeHandle,minScale);
      System.out.println("nativeSetMinScale->"+minScale);
    }
    this.minScale = minScale;
  }
  
  protected void setDefaultSpatialReference(SpatialReference defaultSpatialReference) {
    this.defaultSpatialReference = defaultSpatialReference;
  }

  protected float getDpi() {
    return mapSurface != null ? mapSurface.getDpi() : 0f;
  }

  /**
   * Validates the credential of Layer. Should be overridden where there is any
   * metadata to read to determine requireToken.
   */
  protected boolean verifyCredentials() {
    return false;
  }
  
  /**
   * This is synchronized on the same monitor as recycle, so the handle cannot be released between
   * the check and nativeLock. It returns 0 once recycled. Every non-zero result must be passed to
   * unlock.
   */
  protected synchronized long lock(){
    long handle = 0;
    if (nativeHandle != 0){
      handle = nativeLock(nativeHandle);
    }
    return handle;
  }
  
  protected void unlock(long handle){
    if (handle != 0){
      nativeUnlock(handle);
    }
  }

  /**
   * Scales set before initialization win over the service values. For example, setMinScale(50000)
   * followed by an initial min of 100000 keeps 50000. NaN on both sides leaves the scale unset.
   */
  protected void initializeMinMaxScale(double initalMinScale, double initalMaxScale) {
    double minS = Double.isNaN(this.minScale)?initalMinScale:this.minScale;
    if (!Double.isNaN(minS))
      setMinScale(minS);
    
    double maxS = Double.isNaN(this.maxScale)?initalMaxScale:this.maxScale;
    if (!Double.isNaN(maxS))
      setMaxScale(maxS);
  }

  protected ExecutorService getPoolExecutor() {
    // The map surface's pools are used once the layer is attached. Before that, the shared
    // executors are used.
    return mapSurface != null ? mapSurface.taskPool.poolExecutor : TaskExecutors.poolExecutor;
  }
  
  protected ExecutorService getServiceExecutor() {
    return mapSurface != null ? mapSurface.taskPool.serviceExecutor : TaskExecutors.serviceExecutor;
  }
}
