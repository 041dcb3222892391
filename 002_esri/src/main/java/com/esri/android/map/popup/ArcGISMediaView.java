/*
 * Shows a popup's media items in a grid and opens a tapped item in a full-screen dialog. The view
 * hides itself while its adapter is null or empty, and the setVisibility override keeps it hidden
 * then, so refresh, setEditMode and outside callers cannot show an empty grid. After each measure
 * pass, the grid's adjusted column width is handed to the adapter.
 */
package com.esri.android.map.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

public class ArcGISMediaView extends ArcGISAbstractMediaView implements
		PopupEditable, PopupRefreshable {

	ArcGISMediaAdapter mediaAdapter;

	public ArcGISMediaView(Context context, Popup popup) {
		super(context, popup, "Media");
		mediaAdapter = new ArcGISMediaAdapter(context, this.popup);
		mGrid.setAdapter(mediaAdapter);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each tap builds a new full-screen view and dialog; the view shares this grid's
				// adapter and receives the tapped position.
				ArcGISMediaFullScreenView fullScreenView = new ArcGISMediaFullScreenView(ArcGISMediaView.this.getContext(), ArcGISMediaView.this.mediaAdapter, position);
				Dialog dialog = new Dialog(ArcGISMediaView.this.getContext(), android.R.style.Theme_NoTitleBar_Fullscreen);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Both MATCH_PARENT values make the full-screen view fill the dialog in each direction.
				dialog.setContentView(fullScreenView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				dialog.show();
			}
		});
		// Called last so an empty adapter hides the view as soon as it is built.
		refresh();
	}

	@Override
	public void refresh() {
		if ((mediaAdapter == null) || (mediaAdapter.getCount() < 1))
			setVisibility(View.GONE);
		else {
			// With items present the grid is only redrawn; visibility is not restored here.
			mGrid.postInvalidate();
		}
	}

	@Override
	public void setEditMode(boolean editMode) {
		// With no items nothing changes, so the view stays hidden in both modes.
		if ((mediaAdapter != null) && (mediaAdapter.getCount() > 0))
			setVisibility(editMode ? View.GONE : View.VISIBLE);
	}

	public ArcGISMediaAdapter getMediaAdapter() {
		return mediaAdapter;
	}

	public void setMediaAdapter(ArcGISMediaAdapter mediaAdapter) {
		this.mediaAdapter = mediaAdapter;
		mGrid.setAdapter(mediaAdapter);
		refresh();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mediaAdapter != null) {
			mediaAdapter.setColumnWidth(mAdjustedColumnWidth);
		}
	}

	@Override
	public void setVisibility(int v) {
		// stays hidden while there is no media to show
		if ((View.VISIBLE == v) && ((mediaAdapter == null) || (mediaAdapter.getCount() < 1)))
			return;
		super.setVisibility(v);
	}
}
