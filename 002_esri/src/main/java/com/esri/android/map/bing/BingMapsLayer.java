package com.esri.android.map.bing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;

/**
 * A basemap layer of Bing Maps tiles for an application key. Reading Bing's metadata and tiles is
 * not written yet (the web map job, issue 15): the layer fails to initialize with the Bing code.
 */
public class BingMapsLayer extends TiledServiceLayer {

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

  private final MapStyle style;

  public BingMapsLayer(String appId, MapStyle style, boolean initLayer) {
    super(false);
    this.style = style;
    isBingMap = true;
  }

  @Override
  protected void initLayer() {
    changeStatus(OnStatusChangedListener.STATUS.fromInt(-1005));
  }

  @Override
  protected byte[] getTile(int level, int col, int row) {
    return null;
  }

  /** The Bing logo at the given size: a plain placeholder. */
  public Bitmap getBingLogo(int width, int height) {
    Bitmap logo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    logo.eraseColor(style == MapStyle.Road ? Color.DKGRAY : Color.WHITE);
    return logo;
  }
}
