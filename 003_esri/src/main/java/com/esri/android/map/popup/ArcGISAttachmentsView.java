/*
 * Shows a feature's attachments as a grid under an Attachments header. While searching, or when
 * there are none, a single text line takes the grid's place. The constructor hides the view when
 * there is no popup info, when an ArcGIS popup info reports no attachments, or when attachments
 * are not to be shown. It then wires an attachments adapter whose callbacks switch between the
 * message and the grid. Edit calls pass through to that adapter, and each measure pass hands it
 * the column width the grid computed.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.AttachmentInfo;

import java.io.File;
import java.util.List;

public class ArcGISAttachmentsView extends ArcGISAbstractMediaView implements AttachmentView,
    PopupEditable, PopupRefreshable {

  ArcGISAttachmentsAdapter attachmentsAdapter;
  protected ArcGISReadOnlyAttributesAdapter.FieldValueView mSpecialMessage; 

  public ArcGISAttachmentsView(Context context, Popup popup) {
    super(context, popup, "Attachments");
    
    if (popup.popupInfo == null) {
      this.setVisibility(GONE);
      // Returning here leaves the adapter null, which is why the edit and attachment methods check
      // it before use.
      return;
    }
    
    // check if this view should be visible
    if ((popup.popupInfo instanceof ArcGISPopupInfo &&
        (!((ArcGISPopupInfo) popup.popupInfo).isHasAttachments())) ||
        (!this.popup.popupInfo.isShowAttachments())){
      setVisibility(GONE);
    }
    
    // initialize attachments adapter
    attachmentsAdapter = new ArcGISAttachmentsAdapter(context,popup,null);
    attachmentsAdapter.setInternalAttachmentAdapterListener(new ArcGISAttachmentsAdapter.InternalAttachmentAdapterListener() {

      @Override
      public void onAttachmentsRetrieved(List<AttachmentInfo> attachments) {
        if (attachments == null || attachments.size() < 1) {
          String message = Popup.getPopupString("ags_no_attachments_found", "No attachments found", getContext());
          displayMessage(message, true);
        } else {
          showGrid(true);
        }
      }

      @Override
      public void onAttachmentRetrieving() {
        String message = Popup.getPopupString("ags_retrieving_attachments", "Searching...", getContext());
        displayMessage(message, true);

      }

      @Override
      public void onAttachmentAdded(AttachmentInfo addedAttachment) {
        // The grid is revealed when popupInfo asks to show attachments or the view is shown for editing.
        if (popup.popupInfo.isShowAttachments() || View.VISIBLE == getVisibility()) {
          // Showing the grid through showGrid also removes a "No attachments found" line left over
          // from an empty result.
          if (View.GONE == mGrid.getVisibility()) {
            showGrid(true);
          }
        }
      }

      @Override
      public void onAttachmentRemoved(AttachmentInfo removedAttachment) {
        if (attachmentsAdapter.getCount() == 0) {
          String message = Popup.getPopupString("ags_no_attachments_found", "No attachments found", getContext());
          displayMessage(message, true);
        }
      }
    });
    mGrid.setAdapter(attachmentsAdapter);
    refresh();
  }
  
  
  
  /**
   * One message view is reused: the first call creates it and appends it after the grid. With
   * hideGrid false, the message and the grid are both visible.
   */
  protected void displayMessage(String message, boolean hideGrid) {
    if (mSpecialMessage != null) {
      mSpecialMessage.setText(message);
    } else {
      mSpecialMessage = new ArcGISReadOnlyAttributesAdapter.FieldValueView(getContext(), message, (ArcGISPopupStyle)popup.getLayout().getStyle());
      addView(mSpecialMessage);
    }
    
    mSpecialMessage.setVisibility(View.VISIBLE);
    mGrid.setVisibility(hideGrid ? View.GONE : View.VISIBLE);
  }
  
  /**
   * The message view is removed rather than hidden, so the next displayMessage builds a new one.
   * With animated false, only the removal happens and the grid keeps its current visibility.
   */
  void showGrid(boolean animated) {
    if (mSpecialMessage != null) {
      this.removeView(mSpecialMessage);
      mSpecialMessage = null;
    }
    
    if (animated) {
      mGrid.setVisibility(View.VISIBLE);
    }
  }
  

  @Override
  public void refresh() {
    if (popup.popupInfo == null) {
      return;
    }
    
    // Only redraws the grid; the adapter's data is not reloaded here.
    mGrid.postInvalidate();
  }
  
  @Override
  public void setEditMode(boolean editMode) {
    if (popup.popupInfo == null) {
      return;
    }
    
    //popupInfo has attachments and not set to show attachments and in edit mode
    if (editMode && !popup.popupInfo.isShowAttachments() && popup.popupInfo instanceof ArcGISPopupInfo 
        && ((ArcGISPopupInfo) popup.popupInfo).isHasAttachments()) {
      this.setVisibility(VISIBLE);
    } else if ((popup.popupInfo instanceof ArcGISPopupInfo &&
        (!((ArcGISPopupInfo) popup.popupInfo).isHasAttachments())) ||
        (!this.popup.popupInfo.isShowAttachments())){
      setVisibility(GONE);
    }
    
    if (attachmentsAdapter != null) {
      attachmentsAdapter.setEditMode(editMode);
    }
  }

  @Override
  public List<File> getAddedAttachments() {
    return (attachmentsAdapter != null) ? attachmentsAdapter.getAddedAttachments() : null;
  }

  @Override
  public List<Integer> getDeletedAttachmentIDs() {
    return (attachmentsAdapter != null) ? attachmentsAdapter.getDeletedAttachmentIDs() : null ;
  }

  @Override
  public void addAttachment(Uri contentUri) {
    if (attachmentsAdapter != null) {
      attachmentsAdapter.addAttachment(contentUri);
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // mAdjustedColumnWidth was just updated by the grid's own onMeasure during super.onMeasure, so
    // the adapter receives the width from this pass.
    attachmentsAdapter.setColumnWidth(mAdjustedColumnWidth);
  }


}
