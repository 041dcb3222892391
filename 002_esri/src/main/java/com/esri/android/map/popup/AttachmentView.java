package com.esri.android.map.popup;

import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * Pending attachment changes for a feature: new files to add, and ids of existing attachments to
 * delete, read back separately.
 */
public interface AttachmentView {

	/**
	 * Adds an attachment to the list of attachments to add, based on the uri
	 * of the file.
	 * @param uri the uri of the file to add as attachment.
	 */
	void addAttachment(Uri uri);

	/**
	 * Gets the list of files that are to be added as attachments.
	 * Attachments marked for deletion are available from {@link #getDeletedAttachmentIDs()}
	 * @return a list of {@link java.io.File}.
	 */
	List<File> getAddedAttachments();
	
	/**
	 * Gets the list of IDs for attachments that are to be deleted.
	 * @return a list of {@link java.lang.Integer}.
	 */
	List<Integer> getDeletedAttachmentIDs();

}
