package com.esri.android.map.popup;

import android.content.Context;
import android.widget.FrameLayout;

/** One media item of a popup (a chart or an image) over the whole screen. */
class ArcGISMediaFullScreenView extends FrameLayout {

  ArcGISMediaFullScreenView(Context context, ArcGISMediaAdapter adapter, int position) {
    super(context);
    addView(adapter.getView(position, null, this));
  }
}
