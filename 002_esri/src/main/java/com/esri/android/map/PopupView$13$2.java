/*
 * Handles taps on items of an endlessly repeating popup media gallery. A tap first maps the
 * gallery position back to a media item. For a chart view, the touch point kept by the gallery is
 * looked up in the chart, the info view shows either the hit's values or the item title, and the
 * outer progress bar is hidden. For an image whose media value carries a link, the resolved link
 * is opened with an ACTION_VIEW intent.
 */
package com.esri.android.map;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.core.internal.widget.InfiniteGallery;
import com.esri.core.map.popup.PopupImageMediaValue;

import java.text.DecimalFormat;

import org.achartengine.internal.GraphicalView;
import org.achartengine.internal.model.ValueObject;
import org.achartengine.internal.model.b;

final class PopupView$13$2 implements AdapterView.OnItemClickListener {
    final TextView infoView;
    final PopupView$13 outer;

    PopupView$13$2(PopupView$13 outer, TextView infoView) {
        this.outer = outer;
        this.infoView = infoView;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The gallery repeats its items endlessly, so map the position back into the list
        position %= outer.val$b.mediaItems.size();
        // The modulo keeps the index in range: with 3 media items, a tap at position 7 selects
        // item 1.
        PopupView.MediaItem item = outer.val$b.mediaItems.get(position);
        if (view instanceof GraphicalView) {
            float x = ((InfiniteGallery) parent).getTouchX();
            float y = ((InfiniteGallery) parent).getTouchY();
            ValueObject point;
            // The gallery's last touch coordinates are passed to the chart. Only a b result
            // produces point text; any other result falls back to the item title.
            if ((point = ((GraphicalView)view).a(x, y)) instanceof b) {
                b point0  = (b) point;
                // The c() value is shown only when it is a number, scaled by 100 with two
                // decimals, so 0.4567 becomes " (45.67%)"; a NaN adds nothing.
                infoView.setText(
                        point0.a() + " " + point0.b() + (Double.isNaN(point0.c()) ? "" : " (" + new DecimalFormat("##.00").format(point0.c() * 100) + "%)")
                );

            } else {
                infoView.setText(outer.val$b.mediaItems.get(position).title);
            }
            if (outer.progressBar != null) {
                outer.progressBar.setVisibility(View.GONE);
            }
            infoView.invalidate();
        } else if (view instanceof ImageView && item.mediaInfo.getValue() instanceof PopupImageMediaValue) {
            PopupImageMediaValue value = (PopupImageMediaValue)item.mediaInfo.getValue();
            String linkUrl;
            // Nothing happens when the link resolves to null or to an empty string.
            if ((linkUrl = outer.this$0.resolveUrl(value.getLinkURL(), null)) != null && linkUrl.length() > 0) {
                Uri uri = Uri.parse(linkUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(268435456);
                // The activity is started from the application context, not from the popup view's
                // own context.
                outer.this$0.getContext().getApplicationContext().startActivity(intent);
            }
        }
    }
}
