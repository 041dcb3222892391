/*
 * Shows a popup's attachments in the media grid under an "Attachments" header, with a text message
 * that replaces the grid while attachments are being fetched or when none exist. The adapter
 * reports fetch, add and remove events through its listener, and those callbacks switch between
 * the message and the grid through showMessage and hideMessage. Visibility follows the popup info:
 * hidden without popup info, hidden for an ArcGIS popup info whose layer has no attachments,
 * otherwise shown only when attachments are set to be shown; setEditMode can reveal it for
 * editing. Added files and deleted attachment ids are read back from the adapter.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.AttachmentInfo;

import java.io.File;
import java.util.List;

public class ArcGISAttachmentsView extends ArcGISAbstractMediaView implements
		AttachmentView, PopupEditable, PopupRefreshable {
	ArcGISAttachmentsAdapter att;
	/**
	 * Created on the first showMessage and discarded by hideMessage, so it is null whenever no
	 * message is shown.
	 */
	ArcGISReadOnlyAttributesAdapter.FieldValueView messageView;
	public ArcGISAttachmentsView(Context context, Popup popup) {
		super(context,popup,"Attachments");
		if (popup.popupInfo == null) {
			setVisibility(GONE);
			return;
		}

		if (!(popup.popupInfo instanceof ArcGISPopupInfo) || ((ArcGISPopupInfo)popup.popupInfo).isHasAttachments() == true) {
			//check the visibility on for attachment view; if false, hide the view
			if (popup.popupInfo.isShowAttachments() == false)
				setVisibility(GONE);
		} else {
			//the layer has no attachments, hide the view
			if (popup.popupInfo instanceof ArcGISPopupInfo)
			{
				setVisibility(GONE);
			}
		}

		// The adapter is built even when the view was hidden above, so edit mode can still show
		// and use it.
		att = new ArcGISAttachmentsAdapter(context,popup, null);
		att.setAttachmentAdapterListener(new ArcGISAttachmentsAdapter.InternalAttachmentAdapterListener(){

			@Override
			public void onAttachmentsRetrieved(List<AttachmentInfo> infos) {
				if (infos == null || infos.size() < 1){
					String message = Popup.getPopupString("ags_no_attachments_found", "No attachments found", getContext());
					showMessage(message,true);
				} else {
					hideMessage(true);
				}				
			}

			@Override
			public void onAttachmentRetrieving() {
				String message = Popup.getPopupString("ags_retrieving_attachments", "Searching...", getContext());
				showMessage(message,true);
			}

			@Override
			public void onAttachmentAdded(AttachmentInfo info) {
				// Brings the grid back only if a message had hidden it.
				if (View.GONE == mGrid.getVisibility())
					hideMessage(true);
			}

			// Only a drop to zero items brings the message back; removals that leave items change
			// nothing here.
			@Override
			public void onAttachmentRemoved(AttachmentInfo info) {
				if (att.getCount() == 0 ){
					String message = Popup.getPopupString("ags_no_attachments_found", "No attachments found", getContext());
					showMessage(message,true);
				} 
			}
			
		});
		mGrid.setAdapter(att);
		
		refresh();
		
	}
	/**
	 * A newly created message view is appended after the grid, so it sits below the header,
	 * separator and grid; passing true hides the grid so only the message shows.
	 */
	void showMessage(String msg, boolean bHideListView){
		if (messageView != null){   
			messageView.setText(msg);
		}else {
			messageView = new ArcGISReadOnlyAttributesAdapter.FieldValueView(getContext(),msg,(ArcGISPopupStyle)popup.getLayout().getStyle());
			addView(messageView);
		}
		messageView.setVisibility(VISIBLE);
		mGrid.setVisibility(bHideListView? GONE:VISIBLE);	}
	
	/**
	 * Here the flag works the other way: true makes the grid visible again.
	 */
	void hideMessage(boolean bHideListView){
		if (messageView != null){	   
			removeView(messageView);
			messageView = null;
		}
		if(bHideListView){
			mGrid.setVisibility(VISIBLE);			
		}
			
	}
	@Override
	public void refresh() {
		if (popup.popupInfo == null)
			return;
		// send update request to gridview;
		mGrid.postInvalidate();
	}

	/**
	 * Precedence makes the second test (ArcGIS info without attachments) OR (attachments not
	 * shown). Example: entering edit mode with an ArcGIS info that has attachments but hides them
	 * makes the view visible; leaving edit mode with the same info hides it again; when
	 * attachments are shown, visibility is left as it is.
	 */
	@Override
	public void setEditMode(boolean editMode) {
		if (popup.popupInfo == null)
			return;
		// check popup.popupInfo is showAttachment and  editMode is true 
		// make it visible here
		if (editMode && !popup.popupInfo.isShowAttachments() && (popup.popupInfo instanceof ArcGISPopupInfo) && ((ArcGISPopupInfo)(popup.popupInfo)).isHasAttachments()) {
			//if already have attachment, then set it to visible
			setVisibility(VISIBLE);
		} else if ((popup.popupInfo instanceof ArcGISPopupInfo) && ((ArcGISPopupInfo)(popup.popupInfo)).isHasAttachments() == false || popup.popupInfo.isShowAttachments() == false) 
		{
			setVisibility(GONE);
		}
		if (att != null)
			att.setEditMode(editMode);
	}

	@Override
	public List<File> getAddedAttachments() {
		// Null when no adapter exists.
		return (att!=null?att.getNewAttachmentFiles():null);
	}

	@Override
	public List<Integer> getDeletedAttachmentIDs() {
		return(att!=null?att.getDeletedAttachmentIds():null);
	}

	@Override
	public void addAttachment(Uri uri) {
		if (att != null)
			att.addAttachmentFromUri(uri);
	}

	/**
	 * super.onMeasure measures the grid first, which sets mAdjustedColumnWidth, so the adapter
	 * receives this pass's width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec , heightMeasureSpec);
		// reset the column width of grid view
		att.setColumnWidth(mAdjustedColumnWidth);
	}

}
