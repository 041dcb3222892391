/*
 * Downloads one feature attachment on the thread it runs on and records the outcome for the popup
 * view. The request URL is built from the popup layer's URL, the popup's object id and the
 * attachment id. The stream is saved to the file the view picks for the attachment, and the
 * attachment's status is set to DOWNLOADED or ERROR. In both cases the view's attachment list is
 * then refreshed through runOnUiThread, which requires the view's context to be an Activity.
 */
package com.esri.android.map;

import android.app.Activity;

import com.esri.core.internal.io.request.RequestCredentials;
import com.esri.core.internal.io.request.RequestHandler;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.popup.PopupInfoUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

final class PopupView$5 implements Runnable {
    final AttachmentInfo attachment;
    final PopupView popupView;

    PopupView$5(PopupView popupView, AttachmentInfo attachment) {
        this.popupView = popupView;
        this.attachment = attachment;
    }

    public final void run() {
        try {
            String layerUrl = PopupInfoUtil.getLayer(popupView.popup).getLayerUrl();
            InputStream attachmentInputStream;
            File outputFile;
            if (layerUrl == null) {
                // With no layer URL the task ends without setting a status or refreshing.
                return;
            }

            // For example, a layer URL ending in /0, object id 12 and attachment id 3 give
            // .../0/12/attachments/3.
            StringBuilder sbAttachmentsurl = new StringBuilder(layerUrl);
            sbAttachmentsurl.append('/');
            sbAttachmentsurl.append(popupView.objectId);
            sbAttachmentsurl.append("/attachments/");
            sbAttachmentsurl.append(attachment.getId());

            HashMap param = new HashMap();
            param.put("f", "json");
            // The credentials are tied to the layer URL and carry the popup's credential.
            attachmentInputStream = RequestHandler.openStream(sbAttachmentsurl.toString(), param, RequestCredentials.create(layerUrl, PopupInfoUtil.getCredential(popupView.popup)));
            outputFile = popupView.getAttachmentFile(attachment);
            // A missing stream or missing target file is reported as an error, and the stream is
            // closed first if it was opened.
            if (attachmentInputStream == null || outputFile == null) {
                if (attachmentInputStream != null) {
                    attachmentInputStream.close();
                }
                throw new Exception("Could not save attachment to disk. Please check that your device has external storage attached such as a SD card.");
            }
            popupView.saveStream(attachmentInputStream, outputFile);
            // Statuses are keyed by attachment id, so a later download of the same id replaces the
            // entry.
            popupView.attachmentStatuses.put(new Integer(attachment.getId()), PopupView.AttachmentDownloadStatus.DOWNLOADED);
            ((Activity) popupView.getContext()).runOnUiThread(new Runnable() {
                        public final void run() {
                            popupView.refreshAttachments();
                        }
                    }

            );
        } catch (Exception exception) {
            PopupView.AttachmentDownloadStatus attachmentdownloadstatus;
            attachmentdownloadstatus = PopupView.AttachmentDownloadStatus.ERROR;
            // The exception message is stored on the ERROR status value so the refresh can show
            // it.
            attachmentdownloadstatus.message = exception.getMessage();
            popupView.attachmentStatuses.put(new Integer(attachment.getId()), attachmentdownloadstatus);
            ((Activity) popupView.getContext()).runOnUiThread(new Runnable() {
                        public final void run() {
                            popupView.refreshAttachments();
                        }

            });
            return;
        }


    }

}
