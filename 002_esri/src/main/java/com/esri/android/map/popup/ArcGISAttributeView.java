package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;

import com.esri.core.map.popup.PopupInfo;

import java.util.Map;

/**
 * Shows attributes through one of two adapters, read-only or edit, and rebuilds its children
 * whenever the active one changes.
 */
public class ArcGISAttributeView extends LinearLayout implements AttributeView,
		PopupEditable, PopupRefreshable, PopupValid {
	private ArcGISAttributesAdapter readOnlyAdapter;
	private ArcGISAttributesAdapter editAdapter;
	Popup popup;

	/**
	 * Both adapters share this observer, so a change in either one triggers a full rebuild, even
	 * when that adapter is not on screen.
	 */
	private DataSetObserver adapterObserver = new DataSetObserver() {
		public void onChanged() {
			refresh();
		};
	};

	private boolean editMode = false;

	public ArcGISAttributeView(Context context, Popup popup) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);

		// set default layout params
		LinearLayout.LayoutParams lp = generateDefaultLayoutParams();
		// add margin to the top and the bottom
		lp.setMargins(0, 10, 0, 10);
		// set the layout params to this view holder
		this.setLayoutParams(lp);

		this.popup = popup;

		PopupInfo pi = popup.popupInfo;
		// The literal string "null" counts as no description, so the plain field listing is used.
		if (pi == null || pi.getDescription() == null || "null".equals(pi.getDescription())) {
			setReadOnlyAdapter(new ArcGISReadOnlyAttributesAdapter(context, popup));
		} else {
			try {
				setReadOnlyAdapter(new ArcGISDescriptionAdapter(context, popup));
			} catch (Exception e) {
				// If the description adapter cannot be built, the error is printed and the plain
				// field listing is used instead.
				e.printStackTrace();
				setReadOnlyAdapter(new ArcGISReadOnlyAttributesAdapter(context, popup));
			}
		}
		setEditAdapter(new ArcGISEditAttributesAdapter(context, popup));
	}

	public ArcGISAttributesAdapter getReadOnlyAdapter() {
		return this.readOnlyAdapter;
	}

	public void setReadOnlyAdapter(ArcGISAttributesAdapter adapter) {
		// release previous adapter and listener
		if (this.readOnlyAdapter != null) {
			this.readOnlyAdapter.unregisterDataSetObserver(this.adapterObserver);
		}

		// set and register an adapter
		this.readOnlyAdapter = adapter;
		this.readOnlyAdapter.registerDataSetObserver(this.adapterObserver);

		// Only refresh when this adapter is the one on screen.
		if (!editMode) {
			// update UI
			refresh();
		}
	}

	public ArcGISAttributesAdapter getEditAdapter() {
		return this.editAdapter;
	}

	public void setEditAdapter(ArcGISAttributesAdapter adapter) {
		// release previous adapter and listener
		if (this.editAdapter != null) {
			this.editAdapter.unregisterDataSetObserver(this.adapterObserver);
		}

		// set and register an adapter
		this.editAdapter = adapter;
		this.editAdapter.registerDataSetObserver(this.adapterObserver);

		if (editMode) {
			// update UI
			refresh();
		}
	}

	public void refresh() {
		// remove all child views
		removeAllViews();

		// select adapter
		ArcGISAttributesAdapter adapter = editMode ? editAdapter
				: readOnlyAdapter;

		// refresh current adapter
		adapter.refresh();

		// setup attributes to view
		for (int i = 0, len = adapter.getCount(); i < len; i++) {
			// No views are recycled: each refresh passes null and builds every row anew.
			View child = adapter.getView(i, null, this);
			if (child != null) {
				addView(child);
			}
		}
	}

	@Override
	public void setEditMode(boolean editMode) {
		// Switching to the current mode does nothing, which avoids a needless rebuild.
		if (this.editMode != editMode) {
			this.editMode = editMode;
			// refresh;
			refresh();
		}
	}

	@Override
	public Map<String, Object> getUpdatedAttributes() {

		return (this.editAdapter != null ? this.editAdapter
				.getEditedAttributes() : null);
	}

	@Override
	public boolean isAttributesUpdated() {
		return (this.editAdapter != null ? this.editAdapter
				.hasUpdatedAttributes() :false);
	}

	@Override
	public boolean isValid() {
		// Read-only mode is always valid. In edit mode the edit adapter must implement PopupValid
		// or the cast fails.
		boolean ret = true;
		if (editMode && editAdapter != null) {
			//Proceed only if the attributes are valid
			ret = ((PopupValid)editAdapter).isValid();
		} 
		return ret;
	}

}
