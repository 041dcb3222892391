/*
 * Wraps a PopupLayout's view and passes edit mode and refresh on to its title, attributes, media
 * and attachments views, each only when it implements the matching interface.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** The view of one popup: its layout, whose parts follow the popup's edit mode and refresh. */
class PopupView extends FrameLayout {

  private final PopupLayout layout;

  PopupView(Context context, PopupLayout layout) {
    super(context);
    this.layout = layout;
    // A layout without a view leaves this frame empty, but its parts still get edit mode and
    // refresh.
    if (layout.getLayout() != null) {
      addView(layout.getLayout());
    }
  }

  void setEditMode(boolean editMode) {
    for (View part : parts()) {
      if (part instanceof PopupEditable) {
        ((PopupEditable) part).setEditMode(editMode);
      }
    }
  }

  void refresh() {
    for (View part : parts()) {
      if (part instanceof PopupRefreshable) {
        ((PopupRefreshable) part).refresh();
      }
    }
  }

  /**
   * A fresh array is built on each call, so parts replaced in the layout are seen. Null parts fail
   * instanceof and are skipped.
   */
  private View[] parts() {
    return new View[] { layout.getTitleView(), layout.getAttributesView(), layout.getMediaView(),
        layout.getAttachmentsView() };
  }
}
