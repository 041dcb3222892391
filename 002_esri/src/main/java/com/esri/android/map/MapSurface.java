/*
 * Hosts a native map engine inside an OpenGL ES surface view that is also its own renderer, so
 * drawing runs on the GL thread while gesture, layer and conversion calls arrive from other
 * threads. The native handle in nativeMap is the shared state: operations first check that it is
 * nonzero, and most also require initState to be 1, which spatialReferenceInitialized sets and
 * destroyContext2 clears. The EGL context factory drives the lifecycle: creating a context calls
 * resume to create or unpause the native map, destroying one pauses it, and finalize queues
 * destroyContext2 on the GL thread to release layers and the handle once. onDrawFrame renders to
 * the screen, or, after requestBitmap switches RenderState to mode 0, renders into an offscreen
 * bitmap. Layers are also kept in a synchronized Java list, inserted at the same index that is
 * passed to the native map.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.esri.android.io.FileSupport;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskThreadPool;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * A surface for displaying the map and rendering layers.
 * This class renders the map on a separate thread based on GLES.
 */
class MapSurface extends GLSurfaceView implements GLSurfaceView.Renderer  {

  /**
   * Parameters and result of an offscreen render request, shared between requestBitmap callers and
   * the GL thread; onDrawFrame reads mode to choose between on-screen and bitmap rendering.
   */
  static class RenderState {
    AtomicBoolean drawPending = new AtomicBoolean(false);
    /**
     * Starts at -1, which onDrawFrame treats like 1 (draw to screen), until request sets it to 0.
     */
    short mode = -1;
    float centerX = 0.0f;
    float centerY = 0.0f;
    int width = 0;
    int height = 0;
    Bitmap bitmap;

    /**
     * Static, so one options object is shared by every RenderState; each constructor call sets
     * inPurgeable on it again.
     */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    RenderState(){
      decodeOptions.inPurgeable = true;
    }

    public boolean isReady(){
      return mode == 1;
    }

    /**
     * Records the wanted center and size and sets mode 0, so the next onDrawFrame renders into a w
     * by h bitmap instead of the screen.
     */
    void request(float centerX, float centerY, int w, int h){
      this.centerX = centerX;
      this.centerY = centerY;
      width = w;
      height = h;
      mode = 0;
    }

    public Bitmap getBitmap(){
      return bitmap;
    }
  }

  /**
   * Java-side layer list; addLayer inserts at the same index it passes to the native map, and
   * removeLayer removes by that index from both.
   */
  final List<Layer> layers;
  /**
   * Flips to true once, so destroyContext2 runs its release work at most one time.
   */
  final AtomicBoolean destroyed = new AtomicBoolean(false);
  final transient Handler handler;
  WeakReference<WebMapLoadTask2> webMapTask;
  /**
   * Gate read by isMapReady: becomes 1 in spatialReferenceInitialized and is reset to 0 at the
   * start of destroyContext2.
   */
  final AtomicInteger initState = new AtomicInteger(0); /*1 - initialized*/
  /**
   * Placeholder until initialize replaces it with the geometric mean of the display's x and y dpi.
   */
  private float dpi = 120;
  /**
   * When Build.MODEL is in this set, the native map is created with qualifiedTexture false.
   */
  private static final HashSet<String> unsupportedModels = new HashSet<String>();
  static{
    unsupportedModels.add("PC36100");
    unsupportedModels.add("Nexus One");
  }

  SpatialReference spatialReference = null;
  final RenderState renderState = new RenderState();
  // 0 paused, 1 unpaused, -1 released
  final AtomicInteger pauseState = new AtomicInteger(0);
  /**
   * Shut down in destroyContext2, after which it is not recreated in this class.
   */
  final transient TaskThreadPool taskPool;

  // animation
  private final AtomicBoolean animating = new AtomicBoolean(false);

  /**
   * Notified from onSurfaceChanged, only after the native map has been set up with the new size.
   */
  SizeChangedListener sizeChangedListener;
  /**
   * Java copy of the wrap-around setting; besides configuring the native map it turns off
   * horizontal clamping in animateTo.
   */
  boolean wrapAround;

  static final class LayerEntry {
    Layer layer;
    int index;

    public LayerEntry(Layer layer, int index) {
      super();
      this.layer = layer;
      this.index = index;
    }
  }

  /**
   * Zoom animation that converts the overall target scale into a series of relative zoomAt calls
   * around a fixed pivot, one per animation frame.
   */
  final class MapAnimation extends  Animation {

    private float targetScale;
    private float pivotX;
    private float pivotY;
    private float lastScale = Float.NaN;

    public MapAnimation(float targetScale, float pivotX, float pivotY, AnimationListener listener) {
      this.targetScale = targetScale;
      this.pivotX = pivotX;
      this.pivotY = pivotY;
      // Duration is taken from MapView.panDuration; fill is disabled so the transformation is not
      // reapplied after the animation ends.
      setDuration(MapView.panDuration);
      setFillEnabled(false);
      if(listener != null) {
        setAnimationListener(listener);
      }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Linear interpolation from 1 to targetScale: with targetScale 2, interpolatedTime 0.5 gives
      // 1.5 and 1.0 gives 2.
      final float newScale = 1f + interpolatedTime * (targetScale - 1);
      if(newScale > 0f) {
        // zoomAt is relative, so each frame applies only the change since the last frame: 1.5
        // first (lastScale NaN), then 2 / 1.5 = 1.333, whose product is the target 2.
        zoomAt(Float.isNaN(lastScale) ? newScale : newScale / lastScale, pivotX, pivotY);
      }
      lastScale = newScale;
    }
  }

  /**
   * Zero means no native map exists or it has been released; volatile because the GL thread, UI
   * thread and finalize path read and clear it.
   */
  volatile long nativeMap = 0L;
  /**
   * Null in edit mode or when FileSupport reports no cache directory.
   */
  final String cacheDir;

  //native methods
  private native long nativeMapCreate(String cacheDir, int width, int height, float dpi, boolean qualifiedTexture);
  private native void nativeMapRelease(long handle);
  private native void nativeMapSetup(long handle, int w, int h);
  private native void nativeMapRender(long handle);
  private native boolean nativeMapRenderToFile(long handle, float centerX, float centerY, Bitmap bmp);
  private native void nativeMapPan(long handle, float offsetX, float offsetY);
  private native void nativeMapSetScale(long handle, double scale);
  private native double nativeMapGetScale(long handle);
  private native void nativeMapSetResolution(long handle, double resoltuion);
  private native void nativeMapSetResolutionAt(long handle, double resoltuion, float x, float y);
  private native void nativeMapZoom(long handle, double offset);
  private native void nativeMapZoomAt(long handle, double offset, float x, float y);
  private native double nativeMapGetResolution(long handle);
  private native void nativeMapPause(long handle, boolean pause);
  private native void nativeMapUnPause(long handle);
  native int nativeMapAddLayer(long handle, long layer, int index);
  native void nativeMapRemoveLayerAtIndex(long handle, long layer, int index);
  native double[] nativeMapGetMapAnchor(long handle);
  native void nativeMapSetMapAnchor(long handle, double x, double y);
  native float[] nativeMapToScreenPoint(long handle, double x, double y);
  native double[] nativeMapToMapPoint(long handle, float x, float y);
  native int nativeMapGetLayerCount(long handle);
  native void nativeMapSetOrientation(long handle, double degree);
  native void nativeMapSetOrientationAt(long handle, double degree, float x, float y);
  native double nativeMapGetOrientation(long handle);
  native String[] nativeMapGetSpatialReference(long handle);
  native double[] nativeMapGetMaxExtent(long handle);
  native boolean nativeMapSetMaxExtent(long handle, double xmin, double ymin, double xmax, double ymax);
  native void nativeMapSetExtent(long handle, double xmin, double ymin, double xmax, double ymax);
  native void nativeSetBackground(long handle, int[] color1, int color2[], float x, float y);
  native boolean nativeSetSpatialReference(long handle, int wkid, String wkt, double xmin, double ymin, double xmax, double ymax);
  native double nativeGetMinResolution(long handle);
  native double nativeGetMaxResolution(long handle);
  native void nativeSetMinResolution(long handle, double minResolution);
  native void nativeSetMaxResolution(long handle, double maxResolution);
  native void nativeForceRedraw(long handle);
  native void nativeCreateGraphicImage(long handle, String symbolJson, int color, Bitmap bmp,
      byte[] data);
  native void nativeCreateGraphicImages(long handle, int count, String[] symbolJsons,
      Object[] symbolAttributes, int width, int height, int symbolColor, Bitmap[] bitmap);
  native double[] nativeQueryExtent(long handle);
  native long nativeGetGPSLayer(long handle);

  native long nativeLock(long handle);
  native long nativeUnlock(long handle);
  native void nativeSetAnimating(long handle, boolean on);

  native void nativeEnableWrapAround(long handle);
  native void nativeDisableWrapAround(long handle);
  native boolean nativeIsWrapAroundEnabled(long handle);

  static {
    // Runs when the class loads, before any instance can call a native method.
    FileSupport.initialize();
  }

  /**
   * In edit mode the constructor returns before initialize, so nativeMap stays 0 and every
   * operation that checks it does nothing.
   */
  public MapSurface(Context context, Handler handler) {
    super(context);
    this.handler = handler;
    layers = Collections.synchronizedList(new ArrayList<Layer>());
    sizeChangedListener = null;
    taskPool = new TaskThreadPool();
    if(isInEditMode()) {
      this.cacheDir = null;
      return;
    }
    File cacheDir = FileSupport.getCacheDirectory(context);
    this.cacheDir = cacheDir == null? null : cacheDir.getAbsolutePath();
    initialize(context);
  }

  private void initialize(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics dm = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(dm);
    // Geometric mean of the two axis densities, e.g. xdpi 240 and ydpi 160 give sqrt(38400), about
    // 196.
    dpi = (float)Math.sqrt(dm.xdpi * dm.ydpi);
    contextFactory = new ContextFactory();
    setEGLContextFactory(contextFactory);

    // Asks for an exact 5-6-5 color layout with no alpha, and depth and stencil sizes of at least
    // 0.
    setEGLConfigChooser(new MapSurface.ConfigChooser(5, 6, 5, 0, 0, 0));
    setRenderer(this);
    // Frames are drawn only when requested; the native map is then created at a 100 by 100
    // placeholder size that onSurfaceChanged replaces through nativeMapSetup.
    setRenderMode(RENDERMODE_WHEN_DIRTY);

    //create native map
    nativeMap = this.nativeMapCreate(this.cacheDir, 100, 100, dpi,
            Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && !unsupportedModels.contains(Build.MODEL));
    Log.d("ArcGIS.LifeCycle","   MapSurface initialize " + this.toString());
  }

  @Override
  public void finalize() {
    // Release is queued with queueEvent so it runs on the renderer thread; any Throwable from the
    // superclass finalize is swallowed.
    queueEvent(new Runnable() {

      @Override
      public void run() {
        destroyContext2();
      }
    });
    try {
      super.finalize();
    } catch (Throwable ignore){

    }
  }

  /**
   * Tears down the map: stops readiness, cancels the web map task, stops the task pool, pauses
   * native rendering, recycles and clears layers, then frees the native handle.
   */
  void destroyContext2(){
    // Cleared first so that calls guarded by isMapReady stop even before the once-only block
    // starts.
    initState.set(0);
    if(destroyed.compareAndSet(false, true)){
      synchronized (this) {
        // The handle is copied and the field zeroed, so other threads checking nativeMap stop
        // making native calls while the copy is still used below for pausing and release.
        final long nativeHandle = nativeMap;
        // mark for destroy
        nativeMap = 0;
        Log.d("ArcGIS.LifeCycle","   MapSurface.destroyContext <- release WebMapTask>:" + Thread.currentThread().getName());
        // The task is held weakly and may already be gone; a NullPointerException during
        // cancellation is ignored.
        if (this.webMapTask != null) {
          try {
            WebMapLoadTask2 task = webMapTask.get();
            if(task != null) {
              task.cancel(true);
              task = null;
            }
            webMapTask = null;
          }catch (NullPointerException ignore){

          }
        }
        Log.d("ArcGIS.LifeCycle","   MapSurface.destroyContext <- shutdown threadpool>");
        this.taskPool.shutdown();

        Log.d("ArcGIS.LifeCycle","   MapSurface.destroyContext <- pause (release)>");
        try {
          // Moves pauseState to -1 and pauses the native map unless it is already -1; this thread
          // already holds the monitor, so the synchronized call re-enters.
          updatePauseState(true, nativeHandle);
        }catch (Exception e){
          Log.w("ArcGIS", "Can not release the context.", e);
        }

        Log.d("ArcGIS.LifeCycle","   MapSurface.destroyContext <- recycle layers>");
        // Each layer is recycled; the list is cleared in finally even if a recycle throws.
        try {
          for(Layer layer : layers){
            layer.recycle();
          }
        }catch (Exception e){
          Log.w("ArcGIS", "Can not release layers.", e);
        } finally {
          layers.clear();
        }

        Log.d("ArcGIS.LifeCycle","   MapSurface.destroyContext <- release map>");
        // A zero copy means the map was never created or was already released, so there is nothing
        // to free.
        if (nativeHandle != 0) {
          nativeMapRelease(nativeHandle);
          Log.d("ArcGIS.LifeCycle"," < MapSurface.Context recycled. " + this.toString());
        }
      }
      Log.d("ArcGIS.LifeCycle","   MapSurface.destroyContext <- release done!>");
    }
  }

  private void spatialReferenceInitialized() {
    Log.d("ArcGIS.LifeCycle","   MapSurface SpatialReference initialized!");
    // getAndSet makes INITIALIZED go out only on the transition to 1, not on repeated calls.
    if(initState.getAndSet(1) != 1) {
      dispatchStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    }
    // Called after initState is 1 so that the isMapReady check inside passes and the spatial
    // reference gets cached.
    getSpatialReference();
  }

  /**
   * Tells if the map surface is ready.
   */
  boolean isMapReady(){
    // compareAndSet(1, 1) leaves the value unchanged and returns true only when initState is
    // exactly 1.
    return initState.compareAndSet(1, 1);
  }

  //===================Map Events =====================//
  void pan(float x, float y){
    // Like the other gesture calls, silently ignored until the map is initialized.
    if(nativeMap != 0 && isMapReady()){
      nativeMapPan(nativeMap, x, y);
    }
  }

  void setScale(double scale){
    if(nativeMap != 0 && isMapReady()){
      this.nativeMapSetScale(nativeMap, scale);
    }
  }

  double getScale() {
    // NaN signals that there is no initialized map to ask.
    return (nativeMap != 0 && isMapReady())? nativeMapGetScale(nativeMap) : Double.NaN;
  }

  /**
   * Clamps the zoom pivot to the max extent's screen bounds before starting a MapAnimation with
   * the target scale.
   */
  void animateTo(double scale, float x, float y, Animation.AnimationListener listener){
    if(nativeMap != 0 && isMapReady()){
      // restrict the animation within the max extent
      Envelope mExtent = getMaxExtent();
      // The clamp is skipped when there is no max extent or a corner cannot be converted to screen
      // coordinates.
      if(mExtent != null && !mExtent.isEmpty()) {
        // ul holds the extent's lower-left corner and lr its upper-right; on an unrotated screen
        // the lower-left has the larger screen y.
        Point ul = mExtent.getLowerLeft();
        Point lr = mExtent.getUpperRight();
        Point screenUL = toScreenPoint(ul);
        Point screenLR = toScreenPoint(lr);
        if(screenUL != null && screenLR != null && !screenUL.isEmpty() && !screenLR.isEmpty()) {
          if (!wrapAround && getOrientation() == 0) {
            // x is kept between the two corners' screen x values, e.g. corners at 10 and 500 turn
            // a pivot of 600 into 500; skipped when wrapping or rotated.
            x  = Math.min(Math.max(x, (float) screenUL.getX()), (float) screenLR.getX());
          }
          if(getOrientation() == 0) {
            // y is kept between screenLR.y (top) and screenUL.y (bottom), e.g. 40 and 700 turn a
            // pivot of 20 into 40; skipped when rotated.
            y = Math.max(Math.min(y, (float) screenUL.getY()), (float) screenLR.getY());
          }
        }
      }
      // process the animation
      this.startAnimation(new MapAnimation((float)scale, x, y, listener));
    }
  }

  public void zoomTo(double factor){
    if(nativeMap != 0 && isMapReady()){
      nativeMapZoom(nativeMap, factor);
    }
  }

  /**
   * Relative zoom about a screen point; MapAnimation drives its frames through this method.
   */
  public void zoomAt(double factor, float x, float y){
    if(nativeMap != 0 && isMapReady()){
      nativeMapZoomAt(nativeMap, factor, x, y);
    }
  }
  
  //=====================Pause/Resume support ==========================//
  public void setPaused(boolean paused){
    // Uses the current handle, which destroyContext2 may already have set to 0, in which case
    // nothing happens.
    updatePauseState(paused, nativeMap);
  }

  /**
   * pauseState transitions: paused true moves any state to -1 and pauses the native map once;
   * paused false moves only 1 to 0.
   */
  synchronized void updatePauseState(boolean paused, long nativeContext){
    if (nativeContext != 0){
      if(paused) {
        if (pauseState.getAndSet(-1) != -1){
          Log.d("ArcGIS.LifeCycle","   MapSurface released");
          nativeMapPause(nativeContext, true);
        }
      } else {
        // Only an unpaused map (state 1) is moved to 0; from -1 or 0 this does nothing.
        if(pauseState.compareAndSet(1, 0)){
          Log.d("ArcGIS.LifeCycle","   MapSurface paused");
          nativeMapPause(nativeContext, false);
        }
      }
    }
  }

  /**
   * A released map (nativeMap 0) is recreated at the current view size. Unpausing happens only on
   * the 0 or -1 to 1 transition, so repeated calls do not unpause twice.
   */
  public synchronized void resume(){
    // Holds this object's monitor, the same one used by updatePauseState, lockNative and
    // destroyContext2's release block, so recreation and release do not overlap.
    if(nativeMap == 0) {
      nativeMap = this.nativeMapCreate(cacheDir, getWidth(), getHeight(), dpi,
          Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && !unsupportedModels.contains(Build.MODEL));
    }
    if (nativeMap != 0 && (pauseState.compareAndSet(0, 1) || pauseState.compareAndSet(-1, 1))){
      Log.d("ArcGIS.LifeCycle","   MapSurface unpaused");
      nativeMapUnPause(nativeMap);
    }
  }

  //======================================================//
  volatile ContextFactory contextFactory;
  /**
   * Attribute key sent with the value 2 in createContext's attribute list.
   */
  private static final int eglClientVersion = 0x3098;
  /**
   * Creates and destroys the EGL contexts for the surface view and ties the native map's pause
   * state to their lifetime.
   */
  class ContextFactory implements GLSurfaceView.EGLContextFactory {

    public EGLContext createContext(EGL10 egl, EGLDisplay display,
        EGLConfig config) {
      Log.d("ArcGIS.LifeCycle", ">  MapSurface.Context created. " + MapSurface.this.toString());
      checkEglError("Before eglCreateContext", egl);
      int[] attrib_list = {
          eglClientVersion, 2, EGL10.EGL_NONE
      };
      // The context is created without sharing resources with another context.
      EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
      checkEglError("After eglCreateContext", egl);
      // Each new context recreates the native map if it was released and moves the pause state to
      // 1.
      resume();
      return context;
    }

    public void destroyContext(EGL10 egl, EGLDisplay display,
            EGLContext context) {
      Log.d("ArcGIS.LifeCycle", "   MapSurface.destroyContext <start>:" + Thread.currentThread().getName());
      // The native map is moved to the -1 pause state before the EGL context it draws with is
      // destroyed.
      setPaused(true);
      egl.eglDestroyContext(display, context);
      Log.d("ArcGIS.LifeCycle","   MapSurface.destroyContext <done>");
    }
  }

  /**
   * Drains every pending EGL error, logging each in hex, until eglGetError reports success.
   */
  static void checkEglError(String prompt, EGL10 egl) {
    int error;
    while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
      Log.e("ArcGIS", String.format("%s: EGL error: 0x%x", prompt, error));
    }
  }

  /**
   * Picks an EGL config whose color sizes match exactly and whose depth and stencil sizes meet
   * minimums.
   */
  private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    int redSize;
    int greenSize;
    int blueSize;
    int alphaSize;
    int depthSize;
    int stencilSize;

    public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
      redSize = r;
      greenSize = g;
      blueSize = b;
      alphaSize = a;
      depthSize = depth;
      stencilSize = stencil;
    }

    /* This EGL config specification is used to specify 2.0 rendering.
     * We use a minimum size of 4 bits for red/green/blue, but will
     * perform actual matching in chooseConfig() below.
     */
    private static int glesVersionBit = 4;
    private static int[] configSpec = {
    EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE,
        glesVersionBit, EGL10.EGL_NONE };

    /**
     * Two passes: the first call only counts the configs matching configSpec, the second fills an
     * array of that size.
     */
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

      /* Get the number of minimally matching EGL configurations
               */
      int[] num_config = new int[1];
      egl.eglChooseConfig(display, configSpec, null, 0, num_config);

      int numConfigs = num_config[0];

      // Throws when the device offers no config that meets even the minimum spec.
      if(numConfigs <= 0) {
        throw new IllegalArgumentException("No configs match configSpec");
      }

      /* Allocate then read the array of minimally matching EGL configs
               */
      EGLConfig[] configs = new EGLConfig[numConfigs];
      egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);

      /* Now return the "best" one
      */
      return findMatchingConfig(egl, display, configs);
    }

    /**
     * Returns the first config with depth and stencil at least the requested sizes and exactly the
     * requested color sizes, or null; with 5,6,5,0 an 8-8-8 config is skipped.
     */
    public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display,
        EGLConfig[] configs) {
      for(EGLConfig config : configs) {
        int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
        int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
        if((d >= depthSize) && (s >= stencilSize)) {
          int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
          int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
          int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
          int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
          if((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
            return config;
          }
        }
      }
      return null;
    }

    /**
     * Reads one attribute into the shared mValue scratch array, returning defaultValue when the
     * query fails.
     */
    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

      if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
        return mValue[0];
      }
      return defaultValue;
    }

    private int[] mValue = new int[1];
  }

  //====================== Renderer =================//
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    Log.d("ArcGIS.LifeCycle","   MapSurface SurfaceCreated");
  }

  /**
   * Sets up the native map at the real surface size, replacing the placeholder size given at
   * creation, then notifies sizeChangedListener.
   */
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    Log.d("ArcGIS.LifeCycle","   MapSurface SurfaceChanged:" + width + "," + height);
    if(nativeMap != 0) {
      nativeMapSetup(nativeMap, width, height);
      if(sizeChangedListener != null) sizeChangedListener.onMapSurfaceSizeChanged();
    }
  }

  /**
   * Mode 0 renders the requested view into renderState.bitmap; modes 1 and -1 render to the
   * screen; both hold the native lock while drawing.
   */
  @Override
  public void onDrawFrame(GL10 gl) {
    if (nativeMap != 0){
      switch (renderState.mode){
        case 0:
          // A request with zero or negative width or height leaves the bitmap untouched.
          if(renderState.width > 0 && renderState.height > 0) {
            synchronized (renderState){
              final long ctx =  lockNative();
              try {
                // A new bitmap is made only when none exists or the size changed; otherwise the
                // existing bitmap is rendered into in place.
                if (renderState.bitmap == null || renderState.width != renderState.bitmap.getWidth() ||
                    renderState.height != renderState.bitmap.getHeight()) {
                  Bitmap mapBitmap = Bitmap.createBitmap(renderState.width, renderState.height, Bitmap.Config.ARGB_8888);
                  nativeMapRenderToFile(nativeMap, renderState.centerX, renderState.centerY, mapBitmap);
                  //dispose the old bitmap.
                  try {
                    // The field keeps the old bitmap until the new one has been rendered; the old
                    // one is recycled only then.
                    if (renderState.bitmap != null && !renderState.bitmap.isRecycled()) {
                      renderState.bitmap.recycle();
                    }
                  }catch (Exception ignore){

                  } finally {
                    renderState.bitmap = null;
                  }
                  renderState.bitmap = mapBitmap;
                } else {
                  nativeMapRenderToFile(nativeMap, renderState.centerX, renderState.centerY, renderState.bitmap);
                }
              }finally {
                unlock(ctx);
              }
            }
          }
          break;
        case 1:
        case -1:
          final long ctx =  lockNative();
          try{
            // The value returned by lockNative, not nativeMap, is what is passed to the render
            // call.
            nativeMapRender(ctx);
          } finally {
            unlock(ctx);
          }
          break;
      }
    }
  }

  interface SizeChangedListener {
    public void onMapSurfaceSizeChanged();
  }

  /**
   * Posts the status through the handler so listeners run on the handler's thread; the message
   * carries the status value under "status" and this surface as obj.
   */
  void dispatchStatus(OnStatusChangedListener.STATUS status) {
    Message msg = handler.obtainMessage();
    Bundle b = new Bundle();
    b.putInt("status", status.getValue());
    msg.setData(b);
    msg.obj = this;
    handler.sendMessage(msg);
  }

  //======= Map operations ====================//

  /**
   * Adds layer to this map.
   */
  int addLayer(Layer layer, int index){
    // Returns the native index, or -1 when the map or layer handle is 0; the display dpi is set on
    // tiled layers before the native add.
    int index2 = -1;
    if (nativeMap != 0 && layer.nativeHandle != 0){

      if(layer instanceof TiledLayer) this.prepareTiledLayer((TiledLayer) layer);
      index2 = nativeMapAddLayer( nativeMap, layer.nativeHandle, index);
      Log.d("ArcGIS.LifeCycle", "surface.addLayer ->" + layer.getUrl());
      // A negative native index throws, before the layer gets the handler or is added to the Java
      // list.
      if(index2 < 0){
        throw new RuntimeException("Failed to add the layer: " + layer);
      }

      layer.listenerHandler = handler;
      layer.mapSurface = this;
      if(layer instanceof GroupLayer){
        prepareGroupLayer((GroupLayer) layer);
      }
      // A negative index appends to the end; otherwise the layer is inserted at that position.
      if(index < 0){
        layers.add(layer);
      } else {
        layers.add(index, layer);
      }
    } else {
      Log.e("ArcGIS", "The map or layer has been destroyed or recycled.");
    }
    return index2;
  }

  /**
   * Walks nested group layers recursively; only leaf layers get the handler, this surface and, for
   * tiled layers, the display dpi.
   */
  private void prepareGroupLayer(GroupLayer layer){
    Layer[] layers = layer.getLayers();
    if (layers != null && layers.length > 0){
      for(Layer item : layers){
        if (item instanceof GroupLayer){
          prepareGroupLayer((GroupLayer) item);
        } else {
          item.listenerHandler = handler;
          item.mapSurface = this;
          if(item instanceof TiledLayer) {
            this.prepareTiledLayer((TiledLayer) item);
          }
        }
      }
    }
  }

  private void prepareTiledLayer(TiledLayer tiledLayer){
    // Layers rendering at native resolution get the full display dpi; others are capped at
    // TiledLayer.maxDpi.
    if (tiledLayer.isRenderNativeResolution()){
      tiledLayer.setDisplayDpi(dpi);
    } else {
      float newDpi = dpi >= TiledLayer.maxDpi ? TiledLayer.maxDpi : dpi;
      tiledLayer.setDisplayDpi(newDpi);
    }
  }

  /**
   * Removes the layer at the given index.
   */
  public void removeLayer(int index){
    // layers.get throws for an out-of-range index; the native map and Java list are updated with
    // the same index.
    if (nativeMap != 0 && isMapReady()){
      Layer theLayer = layers.get(index);
      if(theLayer != null){
        nativeMapRemoveLayerAtIndex(nativeMap, theLayer.nativeHandle, index);
        theLayer.listenerHandler = null;
        theLayer.mapSurface = null;
        layers.remove(index) ;
      }
    }
  }

  public double getResolution(){
    return (nativeMap != 0 && isMapReady())? nativeMapGetResolution(nativeMap) : Double.NaN;
  }

  /**
   * Returns null unless the native map returns exactly two coordinates.
   */
  Point getMapAnchor(){
    if(nativeMap != 0 && isMapReady()){
      double[] anchor = nativeMapGetMapAnchor(nativeMap);
      if(anchor != null && anchor.length == 2){
        return new Point(anchor[0], anchor[1]);
      }
    }
    return null;
  }

  void setMapAnchor(Point pt){
    // Unlike getMapAnchor, this does not require an initialized map.
    if(nativeMap != 0 && pt != null && !pt.isEmpty()){
      nativeMapSetMapAnchor(nativeMap, pt.getX(), pt.getY());
    }
  }

  /**
   * Also available before initialization; the native array is read as xmin, ymin, xmax, ymax.
   */
  Envelope getMaxExtent(){
    if(nativeMap != 0) {
      double[] extent = nativeMapGetMaxExtent(nativeMap);
      if (extent != null && extent.length == 4) {
        return new Envelope(extent[0], extent[1], extent[2], extent[3]);
      }
    }
    return null;
  }

  void setBackground(int bgColor, int fgColor, float offsetX, float offsetY){
    if(nativeMap != 0) {
      // Each color is split into 0 to 255 channels in red, green, blue, alpha order, e.g.
      // 0xFF336699 becomes {51, 102, 153, 255}.
      int[] bgColorInts = new int[]{ Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor), Color.alpha(bgColor)};
      int[] fgColorInts = new int[]{ Color.red(fgColor), Color.green(fgColor), Color.blue(fgColor), Color.alpha(fgColor)};
      nativeSetBackground(nativeMap, bgColorInts, fgColorInts, offsetX, offsetY);
    }
  }

  /**
   * Both sr and initialExtent are dereferenced; returns false when there is no native map.
   */
  boolean setSpatialReference(SpatialReference sr, Envelope initialExtent){
    if(nativeMap != 0){
      return nativeSetSpatialReference(nativeMap, sr.getID(), sr.getText(),
          initialExtent.getXMin(), initialExtent.getYMin(), initialExtent.getXMax(), initialExtent.getYMax());
    }
    return  false;
  }

  /**
   * Sets the new center and resolution and the center is in map coordinates
   * @param ptCenter map coordinates
   * @param dResolution map resolution
   */
  void centerAndResolution(Point ptCenter, double dResolution){
    // The anchor is set before the resolution, so the new resolution applies around the new
    // center.
    if (nativeMap != 0 && isMapReady()){
      nativeMapSetMapAnchor(nativeMap, ptCenter.getX(), ptCenter.getY());
      nativeMapSetResolution(nativeMap, dResolution);
    }
  }

  /**
   * Unlike centerAndResolution, this does not wait for initialization.
   */
  void setResolution(double resolution){
    if (nativeMap != 0){
      nativeMapSetResolution(nativeMap, resolution);
    }
  }

  /**
   * Zooms to the specified geometry.
   */
  public void zoomToGeometry(Geometry zoomTo, int padding) {
    // Null or empty geometry is ignored.
    if(zoomTo == null || zoomTo.isEmpty()){
      return;
    }

    if (nativeMap != 0){
      // Before initialization only the native initial extent changes, and only for an envelope
      // with positive width and height.
      if(!isMapReady()){
        // change the initial extent
        Envelope zoomToEnv = new Envelope();
        zoomTo.queryEnvelope(zoomToEnv);
        if(!zoomToEnv.isEmpty() && zoomToEnv.getWidth() > 0 && zoomToEnv.getHeight() > 0){
          nativeMapSetExtent(nativeMap, zoomToEnv.getXMin(), zoomToEnv.getYMin(), zoomToEnv.getXMax(), zoomToEnv.getYMax());
        }
      } else {
        // Zooming to a geometry
        Point[] corners = null;
        // Envelopes give their four corners; multipaths and multipoints give every vertex; a point
        // only recenters.
        if(zoomTo instanceof Envelope) {
          Envelope env = (Envelope) zoomTo;
          corners = new Point[4];
          corners[0] = env.getUpperLeft();
          corners[1] = env.getUpperRight();
          corners[2] = env.getLowerLeft();
          corners[3] = env.getLowerRight();
        } else if(zoomTo instanceof MultiPath) {
          MultiPath multipath = (MultiPath) zoomTo;
          corners = new Point[multipath.getPointCount()];
          for(int i = 0; i < corners.length; i++){
            corners[i] = multipath.getPoint(i);
          }
        } else if(zoomTo instanceof MultiPoint){
          MultiPoint mPoint = (MultiPoint) zoomTo;
          corners = new Point[mPoint.getPointCount()];
          for(int i = 0; i < corners.length; i++){
            corners[i] = mPoint.getPoint(i);
          }
        } else if(zoomTo instanceof Point){
          Point pt = (Point) zoomTo;
          setMapAnchor(pt);
          return;
        }
        // At least two points are needed to measure a screen rectangle.
        if(corners != null && corners.length > 1) {
          // Get the current screen resolution
          double currentResolution = this.getResolution();
          if (Double.isNaN(currentResolution) || currentResolution <= 0) return;
          // Convert the map rectangle to screen rectangle
          Point startScreenPoint = this.toScreenPoint((Point) corners[0].copy());
          // Conversion failing for any point aborts the zoom.
          if (startScreenPoint == null || startScreenPoint.isEmpty()) return;
          // Start and end both begin at the first corner's screen point and grow into the minimum
          // and maximum of all points.
          Point endScreenPoint = (Point) startScreenPoint.copy();
          Point currentScreenPoint = null;

          for (int i = 0; i < corners.length; i++) {
            currentScreenPoint = toScreenPoint(corners[i]);
            if (currentScreenPoint == null || currentScreenPoint.isEmpty()) return;
            if (currentScreenPoint.getX() < startScreenPoint.getX()) {
              startScreenPoint.setX(currentScreenPoint.getX());
            } else if (currentScreenPoint.getX() > endScreenPoint.getX()) {
              endScreenPoint.setX(currentScreenPoint.getX());
            }

            if (currentScreenPoint.getY() < startScreenPoint.getY()) {
              startScreenPoint.setY(currentScreenPoint.getY());
            } else if (currentScreenPoint.getY() > endScreenPoint.getY()) {
              endScreenPoint.setY(currentScreenPoint.getY());
            }
          }
          // Calculate the center of the rectangle
          double centerX = (endScreenPoint.getX() - startScreenPoint.getX()) / 2 + startScreenPoint.getX();
          // Center of the screen box, e.g. start (100, 50) and end (300, 200) give (200, 125),
          // which is converted back to map coordinates.
          double centerY = (endScreenPoint.getY() - startScreenPoint.getY()) / 2 + startScreenPoint.getY();
          Point centerMapPoint = toMapPoint((new Point(centerX, centerY)));
          if (centerMapPoint == null || centerMapPoint.isEmpty()) return;

          int mapWidth = getWidth();
          int mapHeight = getHeight();
          // Padding is used only when positive and smaller than at least one view dimension, and
          // is subtracted once from each dimension.
          int _padding = (padding > 0 && (mapWidth > padding || mapHeight > padding)) ? padding : 0;

          // Calculate the screen width and height
          double screenWidth = endScreenPoint.getX() - startScreenPoint.getX();
          double screenHeight = endScreenPoint.getY() - startScreenPoint.getY();

          // Calculate the number of pixels
          double numberOfHorizontalPixels = (double) (mapWidth - _padding);
          double numberOfVerticalPixels = (double) (mapHeight - _padding);

          // Calculate the ratio of the rectangle that would cover the map screen
          double zoomFactorHorizontal = screenWidth / numberOfHorizontalPixels;
          // Ratio of the box to the usable pixels, e.g. 200 by 150 pixels in an 800 by 600 view
          // with padding 40 give 200/760 = 0.263 and 150/560 = 0.268.
          double zoomFactorVertical = screenHeight / numberOfVerticalPixels;
          // The larger ratio is kept so the box fits on both axes; it scales the current
          // resolution, e.g. 0.268 times 10 gives 2.68.
          double newResolution = (zoomFactorHorizontal > zoomFactorVertical) ? zoomFactorHorizontal : zoomFactorVertical;
          newResolution *= currentResolution;

          // Zoom to the center of the rectangle and use the calculated resolution
          centerAndResolution(centerMapPoint, newResolution);
        }
      }
    }
  }

  /**
   * Gets the current extent outline.
   * @return null if Graphic is not ready
   */
  public Polygon getQueryExtent(){
    if (nativeMap != 0){
      double[] res = nativeQueryExtent(nativeMap);
      // All four values must be present and not NaN, read as xmin, ymin, xmax, ymax.
      if(res != null && res.length == 4 && !Double.isNaN(res[0]) && !Double.isNaN(res[1]) && !Double.isNaN(res[2]) && !Double.isNaN(res[3])){
        Polygon polygon = new Polygon();
        polygon.startPath(new Point(res[0], res[1]));
        polygon.lineTo(new Point(res[2], res[1]));
        polygon.lineTo(new Point(res[2], res[3]));
        polygon.lineTo(new Point(res[0], res[3]));
        polygon.closeAllPaths();

        return  polygon;
      }
    }
    return null;
  }

  /**
   * Converts the given point from map coordinates to screen coordinates.
   * @param pt map point
   * @return null if Graphic engine is not ready or param pt is null
   */
  Point toScreenPoint(Point pt){
    // Returns null unless the map is initialized, pt is non-null and the native call returns
    // exactly two values.
    if(nativeMap != 0 && isMapReady() && pt != null) {
      final float[] res = this.nativeMapToScreenPoint(nativeMap, pt.getX(), pt.getY());
      if (res != null && res.length == 2) {
        return new Point(res[0], res[1]);
      }
    }
    return null;
  }

  /**
   * Converts the given point from screen coordinates to map coordinates.
   * @param pt screen point
   * @return null if Graphic engine is not ready or param pt is null
   */
  Point toMapPoint(Point pt){
    if(nativeMap != 0 && isMapReady() && pt != null){
      double[] res = nativeMapToMapPoint(nativeMap, (float)pt.getX(), (float)pt.getY());
      if (res != null && res.length == 2){
        return new Point(res[0], res[1]);
      }
    }
    return null;
  }

  /**
   * Same conversion as toMapPoint but takes raw screen coordinates.
   */
  Point screenToMap(float x, float y){
    if (nativeMap != 0 && isMapReady()){
      double[] res = this.nativeMapToMapPoint(nativeMap, x, y);
      if(res != null && res.length == 2){
        return new Point(res[0], res[1]);
      }
    }
    return null;
  }

  /**
   * The currently spatial reference associated with this map
   */
  public SpatialReference getSpatialReference(){
    // Once a spatial reference is cached it is returned without asking the native map again.
    if(spatialReference == null && nativeMap != 0 && isMapReady()){
      String[] sr = nativeMapGetSpatialReference(nativeMap);
      if(sr != null && sr.length == 2){
        if(sr[0] != null){
          //check wkid first
          try {
            // A positive numeric well-known ID in the first entry wins; non-numeric text falls
            // through to the WKT in the second.
            int wkid = Integer.parseInt(sr[0]);
            if (wkid > 0){
              Log.d("ArcGIS.LifeCycle","   MapSurface SpatialReference:" + wkid);
              spatialReference = SpatialReference.create(wkid);
              return spatialReference;
            }
          }catch (NumberFormatException nfe){
          }
        }

        // An empty or null WKT leaves the cache null, so a later call asks the native map again.
        if(sr[1] != null && sr[1].length() > 0){
          Log.d("ArcGIS.LifeCycle","   MapSurface SpatialReference:" + sr[1]);
          //proceed to WKT
          spatialReference = SpatialReference.create(sr[1]);
        }
        return spatialReference;
      }
    }
    return spatialReference;
  }

  /**
   * Removes the layers from this map engine.
   */
  void removeAllLayers(){
    if(nativeMap != 0 && isMapReady()){
      Layer layer;
      // Each layer with a nonzero handle is passed with an index counted down from the list size;
      // the Java list is cleared afterward.
      int index = layers.size();
      for(Layer layer1: layers){
        layer = layer1;
        if(layer.nativeHandle != 0){
          nativeMapRemoveLayerAtIndex(nativeMap, layer.nativeHandle, --index);
        }
      }
      // clean up the layers
      layers.clear();
    }
  }

  /**
   * Returns a snapshot array, so later list changes do not affect it.
   */
  Layer[] getLayers(){
    return  layers.toArray(new Layer[]{});
  }

  /**
   * Rotates the map by the specified angle at the given location.
   */
  void setOrientationAt(double angle, float x, float y){
    if(nativeMap != 0 && isMapReady()) {
      nativeMapSetOrientationAt(nativeMap, angle, x, y);
    }
  }

  /**
   * Rotates the map by the specified angle.
   * @param angle the given angle
   */
  void setOrientation(double angle){
    if(nativeMap != 0 && isMapReady()) {
      nativeMapSetOrientation(nativeMap, angle);
    }
  }

  /**
   * Gets the current angle of rotation.
   * @return the current rotation
   */
  double getOrientation(){
    // 0 when not initialized, which animateTo treats as unrotated.
    return nativeMap != 0 && isMapReady()? nativeMapGetOrientation(nativeMap) : 0d;
  }

  /**
   * The resolution limits are read and written without waiting for initialization.
   */
  double getMinResolution(){
    return nativeMap != 0 ? nativeGetMinResolution(nativeMap) : Double.NaN;
  }

  void setMinResolution(double minResolution){
    if (nativeMap != 0){
      nativeSetMinResolution(nativeMap, minResolution);
    }
  }

  double getMaxResolution(){
    return nativeMap != 0 ? nativeGetMaxResolution(nativeMap) : Double.NaN;
  }

  void setMaxResolution(double maxResolution){
    if (nativeMap != 0){
      nativeSetMaxResolution(nativeMap, maxResolution);
    }
  }

  float getDpi(){
    return dpi;
  }


  /**
   * Asks the native map to redraw, then clears drawPending so the next requestBitmap can force
   * another one.
   */
  private void forceRedraw() {
    this.nativeForceRedraw(nativeMap);
    renderState.drawPending.set(false);
  }

  /**
   * Returns whatever bitmap onDrawFrame last produced, which is null before the first offscreen
   * frame; rendering for this request happens later on the GL thread.
   */
  Bitmap requestBitmap(float centerX, float centerY, int w, int h){
    Bitmap bitmap = null;
    if(nativeMap != 0){
      renderState.request(centerX, centerY, w, h);
      // Only the caller that flips drawPending from false to true forces a redraw.
      if(renderState.drawPending.compareAndSet(false, true)){
        forceRedraw();
      }
      bitmap = renderState.getBitmap();
    }
    return bitmap;
  }

  /**
   * Renders one symbol drawn on one geometry into a new width by height bitmap; returns null when
   * the map is released or symbol or geometry is null.
   */
  Bitmap createSwatch(Symbol symbol, Geometry geometry, int width, int height, int backgroundColor) {
    Bitmap bitmap = null;
    if (nativeMap != 0 && symbol != null && geometry != null) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      try {
        // The background is repacked with blue in the red position and red in the blue position
        // before it goes to the native call; failures become IllegalArgumentException.
        nativeCreateGraphicImage(nativeMap, symbol.toJson(), Color.argb(Color.alpha(backgroundColor), Color.blue(backgroundColor),
            Color.green(backgroundColor), Color.red(backgroundColor)), bitmap, GeometryEngine.geometryToEsriShape(geometry));
      }catch (Exception e){
        Log.e("ArcGIS", "Can not create the swatch for the symbol.", e);
        throw new IllegalArgumentException(e);
      }
    }
    return bitmap;
  }

  Bitmap[] createSwatches(Symbol[] symbols, Geometry[] graphics, int width, int height, int backgroundColor) {
    // Returns an empty array when the map is released, an input is null or the two arrays differ
    // in length.
    Bitmap[] bitmaps = new Bitmap[0];
    if (nativeMap != 0 && symbols != null && graphics != null && symbols.length == graphics.length) {
      bitmaps = new Bitmap[symbols.length];
      String[] jsons = new String[symbols.length];
      Object[] symbolAttributes = new Object[symbols.length];
      try {
        for (int i = 0; i < symbols.length; i++) {
          jsons[i] = symbols[i].toJson();
          symbolAttributes[i] = GeometryEngine.geometryToEsriShape(graphics[i]);
          bitmaps[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // All bitmaps are allocated first and then filled in one native call, with the background
        // packed as in createSwatch.
        nativeCreateGraphicImages(nativeMap, jsons.length, jsons, symbolAttributes, width, height,
            Color.argb(Color.alpha(backgroundColor), Color.blue(backgroundColor), Color.green(backgroundColor),
                Color.red(backgroundColor)), bitmaps);
      }catch (Exception e){
        Log.e("ArcGIS", "Can not create the swatch for the symbol.", e);
        throw new IllegalArgumentException(e);
      }
    }
    return bitmaps;
  }

  long getGpsLayer(){
    return nativeMap != 0 ? nativeGetGPSLayer(nativeMap) : 0;
  }

  /**
   * Synchronized on this, so a lock cannot be taken while destroyContext2's release block runs;
   * returns 0 when there is no map.
   */
  protected synchronized long lockNative(){
    if (nativeMap != 0){
      return nativeLock(nativeMap);
    }
    return 0L;
  }

  /**
   * A zero lock, from a released map, is skipped.
   */
  void unlock(long lock){
    if (lock != 0) nativeUnlock(lock);
  }

  /**
   * Called when an animation we are watching ends.
   */
  @Override
  public void onAnimationEnd() {
    super.onAnimationEnd();
    // compareAndSet means the native animating flag is cleared once per animation, even if the
    // callback repeats.
    if(animating.compareAndSet(true, false) && nativeMap != 0){
      nativeSetAnimating(nativeMap, false);
    }
  }

  /**
   * Called when an animation we are watching starts.
   */
  @Override
  public void onAnimationStart() {
    super.onAnimationStart();
    // Sets the native animating flag only on the false to true transition.
    if(animating.compareAndSet(false, true) && nativeMap != 0){
      nativeSetAnimating(nativeMap, true);
    }
  }

  /**
   * Enables or disables wrap around.
   */
  public void setWrapAround(boolean enabled) {
    // The Java field is stored even with no native map, so isWrapAroundEnabled still reports the
    // setting.
    wrapAround = enabled;
    if(nativeMap != 0) {
      if (wrapAround) {
        nativeEnableWrapAround(nativeMap);
      } else {
        nativeDisableWrapAround(nativeMap);
      }
    }
  }

  /**
   * Checks if world wrap around is enabled.
   */
  public boolean isWrapAroundEnabled(){
    // When the field is true the native map's own state is returned; otherwise false without a
    // native call.
    if(wrapAround && nativeMap != 0){
      return nativeIsWrapAroundEnabled(nativeMap);
    }
    return wrapAround;
  }
}
