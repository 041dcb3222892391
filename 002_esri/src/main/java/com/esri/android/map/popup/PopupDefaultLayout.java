/*
 * Stacks four empty frames in one vertical column inside a scroll view, so that the popup's title,
 * attributes, media and attachments views can be put into their holders and scroll together.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** The default popup layout: title, attributes, media and attachments, one under the other. */
class PopupDefaultLayout extends ScrollView {

  final FrameLayout titleViewPlaceHolder;

  final FrameLayout attributesViewPlaceHolder;

  final FrameLayout mediaViewPlaceHolder;

  final FrameLayout attachmentsViewPlaceHolder;

  PopupDefaultLayout(Context context) {
    super(context);
    LinearLayout column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    titleViewPlaceHolder = new FrameLayout(context);
    attributesViewPlaceHolder = new FrameLayout(context);
    mediaViewPlaceHolder = new FrameLayout(context);
    attachmentsViewPlaceHolder = new FrameLayout(context);
    // The order of adding fixes the order on screen, from top to bottom.
    column.addView(titleViewPlaceHolder);
    column.addView(attributesViewPlaceHolder);
    column.addView(mediaViewPlaceHolder);
    column.addView(attachmentsViewPlaceHolder);
    // A ScrollView hosts a single direct child, so the column wraps all four holders.
    addView(column);
  }
}
