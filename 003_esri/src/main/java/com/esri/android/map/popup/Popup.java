package com.esri.android.map.popup;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Java value object representing a default popup. A {@link Popup} can be used
 * on a MapView control by calling {@link PopupContainer#addPopup(Popup)} on a
 * PopupContainer.
 */
public class Popup {

	/**
	 * Listener to notify the status of the Popup
	 */
	public interface PopupListener {
		/**
		 * Event fired when popup validity is changed.
		 * 
		 * @param isValid
		 *            the new validity of the popup
		 */
		public void onPopupValidityChanged(boolean isValid);

		/**
		 * Event fired when popup properties are modified.
		 */
		public void onPopupModified();
	}

	private Context context;
	private boolean editMode = false;
	PopupInfo popupInfo;
	private PopupView popupView = null;
	Feature feature;
	UserCredentials credentials;
	protected FeatureType mFeatureType;
	private PopupLayout layout;
	private PopupListener popupListener;

	private boolean editable = false;
	private boolean deletable = false;
	private boolean allowGeometryUpdate = false;

	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}
	
	/**
	 * Gets PopupInfo object.
	 * 
	 * @return PopupInfo object used to generate the popup.
	 */
	public PopupInfo getPopupInfo() {
		return popupInfo;
	}

	/**
	 * Gets PopupLayout. PopupLayout holds the Popup child views,
	 * TitleView, AttributeView, AttachmentView and MediaView.
	 * 
	 * @return PopupLayout representing PopupLayout
	 */
	public PopupLayout getLayout() {
		return layout;
	}

	/**
	 * Sets PopupLayout. Set the layout to change the look and feel of the
	 * popups.
	 * 
	 * @param layout
	 *            PopupLayout
	 */
	public void setLayout(PopupLayout layout) {
		this.layout = layout;
	}

	/**
	 * Gets Graphic object of the Popup.
	 * 
	 * @return Graphic Graphic associated with the Popup
	 */
	public Graphic getGraphic() {
		// this function can only return a Graphic.
		if (feature != null && feature instanceof Graphic)
			return (Graphic) feature;
		else
			return null;
	}

	/**
	 * Gets Feature object of the Popup.
	 * 
	 * @return Feature Feature associated with the Popup
	 */
	public Feature getFeature() {
		return feature;
	}

	/**
	 * Gets editable value of popup
	 * 
	 * @return editable value
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Gets deletable value of popup
	 * 
	 * @return deletable value
	 */
	public boolean isDeletable() {
		return deletable;
	}

	/**
	 * Gets geometry allowEditGeometry value of popup
	 * 
	 * @return geometry allowEditGeometry
	 */
	public boolean isAllowGeometryUpdate() {
		return allowGeometryUpdate;
	}

	/**
	 * Sets editable value in Popup
	 * 
	 * @param mEditable
	 *            the editable value
	 */
	public void setEditable(boolean mEditable) {
		this.editable = mEditable;
	}

	/**
	 * Sets deletable value in Popup
	 * 
	 * @param mDeletable
	 *            the deletable value
	 */
	public void setDeletable(boolean mDeletable) {
		this.deletable = mDeletable;
	}

	/**
	 * Sets geometry allowEditGeometry value in Popup
	 * 
	 * @param mAllowGeometryUpdate
	 *            the allowEditGeometry value
	 */
	public void setAllowGeometryUpdate(boolean mAllowGeometryUpdate) {
		this.allowGeometryUpdate = mAllowGeometryUpdate;
	}

	/**
	 * Returns popup string which matches the specified popupString.
	 * 
	 * @param popupString
	 *            Name of the resource to retrieve the corresponding string
	 * @param defaultString
	 *            String value to return, if the resource is not found.
	 * @param mContext
	 *            Context
	 * @return String String matching the popupString
	 */
	public static String getPopupString(String popupString,
			String defaultString, Context mContext) {

		// A null name or context returns null, not defaultString.
		if (popupString == null || mContext == null) {
			return null;
		}

		Resources resources = mContext.getApplicationContext().getResources();
		int mId = resources.getIdentifier(popupString, "string",
				mContext.getApplicationContext().getPackageName());
		// getIdentifier returns 0 when no string resource has that name in the application
		// package.
		if (mId == 0) {
			return defaultString;
		} else {
			return resources.getString(mId);
		}
	}

	/**
	 * Returns popup string which matches the specified popupString.
	 * 
	 * @param popupString
	 *            Name of the resource to retrieve the corresponding string
	 * @param mContext
	 *            Context
	 * @return String matching the popupString, or null if not found
	 */
	public static String getPopupString(String popupString, Context mContext) {
		return getPopupString(popupString, null, mContext);
	}

	/**
	 * Creates a default popup with the provided Feature (Graphic). Add the
	 * Popup to a PopupContainer by calling
	 * {@link PopupContainer#addPopup(Popup)}.
	 * 
	 * @param mapView
	 *            the MapView to display the Popup
	 * @param feature
	 *            the Feature with required data to populate the Popup.
	 */
	public Popup(MapView mapView, Feature feature) {
		this(mapView, null, feature);
	}

	/**
	 * Like the five-argument constructor with useDefaultViews set, this one adds the default views
	 * into the default layout's placeholders, and Popup(MapView, Feature) ends up here too.
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature) {
		this(mapView, popupInfo, feature,
				createDefaultLayoutInfo(mapView.getContext()), true);
	}

	/**
	 * Creates a popup with the provided Feature (Graphic) and PopupLayout. Add
	 * the Popup to a PopupContainer by calling
	 * {@link PopupContainer#addPopup(Popup)}.
	 * 
	 * @param mapView
	 *            the MapView to display the Popup
	 * @param popupInfo
	 *            the PopupInfo describing the layout title fields.
	 * @param feature
	 *            the Feature with required data to populate the Popup.
	 * @param popupLayout
	 *            the PopupLayout instance to use in the Popup.
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature,
			PopupLayout popupLayout) {
		this(
				mapView,
				popupInfo,
				feature,
				(popupLayout == null ? createDefaultLayoutInfo(mapView
						.getContext()) : popupLayout), true);
	}

	/**
	 * Creates a popup with the provided Feature (Graphic) and PopupLayout. Add
	 * the Popup to a PopupContainer by calling
	 * {@link PopupContainer#addPopup(Popup)}.
	 * 
	 * @param mapView
	 *            the MapView to display the Popup
	 * @param popupInfo
	 *            the PopupInfo describing the layout title fields.
	 * @param feature
	 *            the Feature with required data to populate the Popup.
	 * @param popupLayout
	 *            the PopupLayout instance to use in the Popup.
	 * @param useDefaultViews
	 *            if true, create default views and add them to the popup when
	 *            created. If false, the layout Views should be already added to
	 *            the layout.
	 */
	public Popup(MapView mapView, PopupInfo popupInfo, Feature feature,
			PopupLayout popupLayout, boolean useDefaultViews) {
		// Chaining first sets context and layout, which addDefaultViews reads. The default views
		// must therefore be added after this call, not before.
		this(
				mapView.getContext(),
				popupInfo,
				feature,
				(popupLayout == null ? createDefaultLayoutInfo(mapView
						.getContext()) : popupLayout));
		if (useDefaultViews)
			addDefaultViews(mapView);
	}

	/**
	 * Placeholders are copied from the default layout so that the later set*View calls attach each
	 * view into its placeholder. Without them the views would be stored but never shown.
	 */
	private static PopupLayoutInfo createDefaultLayoutInfo(Context mapContext) {
		PopupLayoutInfo layoutInfo = new PopupLayoutInfo();
		PopupDefaultLayout popupLayout = new PopupDefaultLayout(mapContext);
		layoutInfo.setLayout(popupLayout);
		layoutInfo.setAttachmentsViewPlaceHolder(popupLayout.attachmentsViewPlaceHolder);
		layoutInfo.setAttributesViewPlaceHolder(popupLayout.attributesViewPlaceHolder);
		layoutInfo.setMediaViewPlaceHolder(popupLayout.mediaViewPlaceHolder);
		layoutInfo.setTitleViewPlaceHolder(popupLayout.titleViewPlaceHolder);
		return layoutInfo;
	}

	/**
	 * Each view receives this popup, so it must run after the fields are set. Each set*View call
	 * replaces whatever the matching placeholder held.
	 */
	private void addDefaultViews(MapView mapView) {
		final ArcGISTitleView titleView = new ArcGISTitleView(context, this,
				mapView);
		layout.setTitleView(titleView);

		final ArcGISAttributeView atrView = new ArcGISAttributeView(context,
				this);
		layout.setAttributesView(atrView);

		final ArcGISMediaView mediaView = new ArcGISMediaView(context, this);
		layout.setMediaView(mediaView);

		final ArcGISAttachmentsView attachmentsView = new ArcGISAttachmentsView(
				context, this);
		layout.setAttachmentsView(attachmentsView);

	}

	/**
	 * Creates a popup with the provided Feature (Graphic) and PopupLayout.
	 * 
	 * @param popupInfo
	 *            the PopupInfo describing the layout title fields.
	 * @param feature
	 *            the Feature with required data to populate the Popup.
	 * @param popupLayout
	 *            the PopupLayout instance to use in the Popup.
	 */
	@Deprecated
	public Popup(Context context, PopupInfo popupInfo, Feature feature,
			PopupLayout popupLayout) {
		this.context = context;
		this.popupInfo = popupInfo;
		this.feature = feature;
		this.layout = popupLayout;
	}

	/**
	 * Builds the view lazily and copies the current editMode into it before the first refresh.
	 * After destroyView, the next call builds a fresh view.
	 */
	PopupView getPopupView() {
		if (popupView == null) {
			popupView = new PopupView(context, layout);
			popupView.setEditMode(editMode);
			popupView.refresh();
		}
		return popupView;
	}

	/**
	 * Refreshes the popup. Updates all the sub views of popup: title,
	 * attributes, attachments view and media view.
	 */
	public void refresh() {
		// Does nothing until the pager has built the view.
		if (popupView != null) {
			popupView.refresh();
		}
	}

	/**
	 * Called when the pager drops this page. It assumes getPopupView has built a view since the
	 * last destroy; otherwise popupView is null here.
	 */
	void destroyView() {
		popupView.removeAllViews();
		popupView = null;
	}

	/**
	 * Checks whether the popup is in edit mode or not.
	 * 
	 * @return true if popup is in edit mode otherwise false
	 */
	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Gets a map of updated attributes.
	 * 
	 * @return map of updated attributes
	 */
	public Map<String, Object> getUpdatedAttributes() {
		// Returns null when there is no attributes view or it is not an AttributeView, so callers
		// must handle null.
		if (layout.getAttributesView() != null
				&& layout.getAttributesView() instanceof AttributeView) {
			return ((AttributeView) layout.getAttributesView())
					.getUpdatedAttributes();
		}
		return null;
	}

	/**
	 * Adds a new attachment to the popup. This method calls
	 * {@link AttachmentView#addAttachment(Uri)}
	 * 
	 * @param uri
	 *            the attachment to add
	 */
	public void addAttachment(Uri uri) {
		// Ignored without notice when there is no AttachmentView.
		if (layout.getAttachmentsView() != null
				&& layout.getAttachmentsView() instanceof AttachmentView) {
			((AttachmentView) layout.getAttachmentsView()).addAttachment(uri);
		}
	}

	/**
	 * Gets a list of added attachments.
	 * 
	 * @return list of added attachments
	 */
	public List<File> getAddedAttachments() {
		// Null when there is no AttachmentView, not an empty list.
		if (layout.getAttachmentsView() != null
				&& layout.getAttachmentsView() instanceof AttachmentView) {
			return ((AttachmentView) layout.getAttachmentsView())
					.getAddedAttachments();
		}
		return null;
	}

	/**
	 * Gets a list of deleted attachment ID.
	 * 
	 * @return list of deleted attachment ID.
	 */
	public List<Integer> getDeletedAttachmentIDs() {
		// Null when there is no AttachmentView, not an empty list.
		if (layout.getAttachmentsView() != null
				&& layout.getAttachmentsView() instanceof AttachmentView) {
			return ((AttachmentView) layout.getAttachmentsView())
					.getDeletedAttachmentIDs();
		}
		return null;
	}

	/**
	 * Checks for the validity of the popup.
	 * 
	 * @return true if the popup is valid, otherwise false.
	 */
	public boolean isPopupValid() {
		// Checks title, attributes, media, then attachments, and stops at the first invalid one.
		// Views that are null or do not implement PopupValid count as valid, so a layout with no
		// views is valid.
		if (layout.getTitleView() instanceof PopupValid) {
			if (!((PopupValid) layout.getTitleView()).isValid()) {
				return false;
			}
		}
		if (layout.getAttributesView() instanceof PopupValid) {
			if (!((PopupValid) layout.getAttributesView()).isValid()) {
				return false;
			}
		}
		if (layout.getMediaView() instanceof PopupValid) {
			if (!((PopupValid) layout.getMediaView()).isValid()) {
				return false;
			}
		}
		if (layout.getAttachmentsView() instanceof PopupValid) {
			if (!((PopupValid) layout.getAttachmentsView()).isValid()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the popup into edit mode. If the popup is already in edit mode and
	 * this method is called again with editMode set to true, nothing will
	 * happen.
	 * 
	 * @param editMode
	 *            true to enter edit mode, false to leave it
	 */
	public void setEditMode(boolean editMode) {
		// Repeating the current mode does nothing and notifies no one.
		if (this.editMode != editMode) {
			this.editMode = editMode;
			if (internalListener != null) {
				internalListener.onChangedEditMode(editMode);
			}
			// Entering edit mode reaches the view only when isEditable() is true, but the editMode
			// field and the container listener are updated either way. Leaving edit mode is always
			// passed on.
			if (popupView != null && (!editMode || isEditable())) {
				popupView.setEditMode(editMode);
			}
		}
	}

	/**
	 * Listener to notify events to the container.
	 */
	interface InternalPopupListener {
		/**
		 * Change edit mode.
		 * 
		 * @param editMode
		 *            the new edit mode
		 */
		void onChangedEditMode(boolean editMode);
	}

	private InternalPopupListener internalListener;

	/**
	 * PopupContainer.addPopup sets this. Only one listener is kept, and a later call replaces it.
	 */
	void setInternalPopupListener(InternalPopupListener listener) {
		this.internalListener = listener;
	}

	/**
	 * Gets the {@link PopupListener} to receive events for the popup.
	 * 
	 * @return {@link PopupListener} attached to listen for events
	 */
	public PopupListener getPopupListener() {
		return popupListener;
	}

	/**
	 * Sets the {@link PopupListener} to receive some basic events for the
	 * popup.
	 * 
	 * @param popupListener
	 *            the listener to set
	 */
	public void setPopupListener(PopupListener popupListener) {
		this.popupListener = popupListener;
	}
}
