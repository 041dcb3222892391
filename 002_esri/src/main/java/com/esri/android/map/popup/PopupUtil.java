package com.esri.android.map.popup;

import android.content.Context;

/** Helpers of the popup views. */
public final class PopupUtil {

  private PopupUtil() {
  }

  /** Density-independent pixels in the screen's pixels, rounded. */
  public static int convertDpInPixels(Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }
}
