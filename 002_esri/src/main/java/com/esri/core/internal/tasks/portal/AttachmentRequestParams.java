package com.esri.core.internal.tasks.portal;

import com.esri.core.internal.tasks.TaskParams;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link TaskParams} for making a request related to attachments.
 * 
 **/
public class AttachmentRequestParams extends TaskParams {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 until setObjectId is called; it becomes a path segment of the attachment URLs.
	 */
	int objectId;
	int[] attachmentIds;
	File file;
	String fileName;

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int id) {
		objectId = id;
	}

	public int[] getAttachmentIds() {
		return attachmentIds;
	}

	public void setAttachmentIds(int[] ids) {
		attachmentIds = ids;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file, String fileName) {
		this.file = file;
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	@Override
	public Map<String, String> toRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");

		// attachmentIds is omitted entirely when the array is null or empty.
		if (attachmentIds != null && attachmentIds.length > 0) {
			params.put("attachmentIds", joinIds(attachmentIds));
		}

		return params;
	}

	/**
	 * Utility method for joining the non-negative ids into a comma separated string.
	 * @param ids the ids to be joined.
	 * @return the string of comma separated ids.
	 * @throws Exception
	 */
	String joinIds(int[] ids) throws Exception {
		// Negative IDs are dropped: {3, -1, 7} gives "3,7". If every ID is negative the result is
		// an empty string, and the key is still sent.
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (int id : ids) {
			if (id >= 0) {
				if (first) {
					sb.append(id);
					first = false;
				} else {
					sb.append(',');
					sb.append(id);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public boolean isPostRequest() {
		return true;
	}

}
