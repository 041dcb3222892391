package com.esri.android.map;

import java.util.concurrent.RejectedExecutionException;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * A layer drawn from one image of the map's extent at a time, which a service makes on request.
 * The engine asks for an image through {@link #requestImage}; the image is fetched on the layer's
 * pool with {@link #getImage} and handed back to the engine.
 */
public abstract class DynamicLayer extends Layer {

  private Envelope requested;

  /** The native layer is made at once, so that the layer can join a map before it is initialized. */
  public DynamicLayer(String url) {
    super(true);
    setUrl(url);
  }

  @Override
  protected long create() {
    return nativeCreateLayer();
  }

  /** Gives the native layer its spatial reference and extent and reports the layer initialized. */
  @Override
  protected void initLayer() {
    SpatialReference sr = getDefaultSpatialReference();
    Envelope full = getFullExtent();
    if (nativeHandle != 0 && sr != null && full != null && !full.isEmpty()
        && nativeInitialize(nativeHandle, sr.getID(), sr.getText(), full.getXMin(), full.getYMin(), full.getXMax(),
            full.getYMax())) {
      changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    } else {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
    }
  }

  /**
   * The image of the given size of the given extent of the map, as encoded image bytes.
   */
  protected abstract byte[] getImage(int width, int height, Envelope extent) throws Exception;

  /** Called by the engine when the map needs an image of this extent. */
  protected void requestImage(final int width, final int height, double xmin, double ymin, double xmax,
      double ymax) {
    final Envelope extent = new Envelope(xmin, ymin, xmax, ymax);
    requested = extent;
    try {
      getPoolExecutor().submit(new Runnable() {
        @Override
        public void run() {
          byte[] image = null;
          try {
            image = getImage(width, height, extent);
          } catch (Exception e) {
            Log.e("ArcGIS", "image request failed: " + getUrl(), e);
          }
          if (nativeHandle != 0) {
            byte[] data = image == null ? new byte[0] : image;
            nativeSetImage(nativeHandle, extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax(), data,
                data.length);
          }
        }
      });
    } catch (RejectedExecutionException e) {
    }
  }

  /** Asks the engine for a new image of the current extent. */
  public void refresh() {
    if (nativeHandle != 0) {
      nativeRefresh(nativeHandle);
    }
  }

  protected boolean isWrapAroundEnabled() {
    return mapSurface != null && mapSurface.isWrapAroundEnabled();
  }

  /** The longitude in degrees at the centre of the image asked for last. */
  protected double getCenterMeridan() {
    SpatialReference sr = getSpatialReference();
    if (requested == null || sr == null) {
      return 0;
    }
    return sr.getID() == 4326 ? requested.getCenterX() : requested.getCenterX() / 20037508.342789244 * 180;
  }

  /** Whether the image asked for last reaches over the 180th meridian of a wrapped-around map. */
  protected boolean isCrossDateline() {
    SpatialReference sr = getSpatialReference();
    if (requested == null || sr == null || !isWrapAroundEnabled()) {
      return false;
    }
    double halfWorld = sr.getID() == 4326 ? 180 : 20037508.342789244;
    return requested.getXMin() < -halfWorld || requested.getXMax() > halfWorld;
  }

  native long nativeCreateLayer();

  native boolean nativeInitialize(long handle, int wkid, String wkt, double xmin, double ymin, double xmax,
      double ymax);

  native void nativeSetImage(long handle, double xmin, double ymin, double xmax, double ymax, byte[] image,
      int length);

  native void nativeRefresh(long handle);
}
