/*
 * Adapter that builds a new gallery view for a popup's media item on each call. For each position
 * it sets the shared name and caption views and hides the outer progress bar, then picks a view.
 * Images without a usable source URL get an error text, and items still loading get a spinner,
 * with their load started. Items with a built chart get a chart view, pie charts without a chart
 * get an error text, and everything else gets an image of the item's bitmap. The count comes from
 * the outer data source, while views come from its media item list by position.
 */
package com.esri.android.map;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupMediaInfo;

import org.achartengine.internal.GraphicalView;

final class PopupView$13$3 extends BaseAdapter {
    /**
     * Spinner of the most recent loading placeholder built by getView; each such call replaces it.
     */
    ProgressBar progressBar;
    final TextView nameView;
    final TextView descriptionView;
    final PopupView$13 outer;

    PopupView$13$3(PopupView$13 outer, TextView nameView, TextView descriptionView) {
        super();
        this.outer = outer;
        this.nameView = nameView;
        this.descriptionView = descriptionView;
    }

    public final View getView(int position, View aView, ViewGroup viewgroup) {
        PopupView.MediaItem item = outer.val$b.mediaItems.get(position);
        // Shared by the chart view and image view returned below.
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-1, -1);
        params.gravity = Gravity.CENTER_VERTICAL;
        // These text views sit outside the gallery, so the last position rendered decides what
        // they show.
        nameView.setText(item.title);
        descriptionView.setText(item.caption);
        if (outer.progressBar != null) {
            outer.progressBar.setVisibility(View.GONE);
        }

        if (item.mediaInfo.getType() == PopupMediaInfo.MEDIA_TYPE.IMAGE) {
            PopupImageMediaValue value = (PopupImageMediaValue) item.mediaInfo.getValue();
            String sourceUrl = null;
            // A missing image value leaves sourceUrl null, which leads to the no-URL message
            // below.
            if (value!= null) {
                sourceUrl = outer.this$0.resolveUrl(value.getSourceURL(), null);
            }

            if (sourceUrl == null || sourceUrl.isEmpty()) {
                TextView aView2 = new TextView(outer.this$0.getContext());
                aView2.setTextColor(Color.RED);
                aView2.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                aView2.setText(PopupView.getLocalizedString(PopupContainer.PopupString.ags_no_url_provided));
                aView2.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                aView2.setGravity(Gravity.CENTER);
                return aView2;
            }

        }

        if (!item.loaded) {
            // Media not loaded yet: start loading it and show a spinner meanwhile
            item.load(position);
            LinearLayout llayout = new LinearLayout(outer.this$0.getContext());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -1);
            llayout.setLayoutParams(p);
            llayout.setGravity(17);
            progressBar = new ProgressBar(outer.this$0.getContext());
            progressBar.setIndeterminate(true);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-2, -2);
            progressBar.setLayoutParams(params2);
            llayout.addView(progressBar);
            return llayout;
        } else if (item.chart != null) {
            GraphicalView graphicalview = new GraphicalView(outer.this$0.getContext(), item.chart);
            item.chart.a(0.0F, 0.0F);
            graphicalview.setLayoutParams(params);
            return graphicalview;
        } else if (item.mediaInfo.getType() == PopupMediaInfo.MEDIA_TYPE.PIECHART) {
            TextView textView = new TextView(outer.this$0.getContext());
            textView.setTextColor(Color.RED);
            textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            textView.setText(PopupView.getLocalizedString(PopupContainer.PopupString.ags_data_for_pie_chart_is_invalid));
            textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            textView.setGravity(Gravity.CENTER);
            return textView;
        } else {
            // Every remaining loaded item is shown as its bitmap.
            ImageView iimageview = new ImageView(outer.this$0.getContext());
            iimageview.setImageBitmap(item.bitmap);
            iimageview.setLayoutParams(params);
            return iimageview;
        }
    }

    /**
     * Items and item ids are not provided, so callers work with positions only.
     */
    public final long getItemId(int i) {
        return 0L;
    }

    public final Object getItem(int i) {
        return null;
    }

    /**
     * The count is taken from the outer source rather than from mediaItems.size(), so getView
     * relies on the list having an entry for every position below this count.
     */
    public final int getCount() {
        return outer.val$b.getCount();
    }

}
