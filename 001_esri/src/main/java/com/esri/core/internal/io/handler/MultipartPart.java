package com.esri.core.internal.io.handler;

import java.io.InputStream;
import java.util.HashMap;

/**
 * One part of a multipart upload: the content under its part name, with the form parameters that
 * go with it.
 */
public class MultipartPart {

	final InputStream content;
	final String fileName;
	final String partName;
	final String contentType;
	final HashMap<String, String> params;

	public MultipartPart(InputStream content, String fileName, String partName, String contentType,
			HashMap<String, String> params) {
		this.content = content;
		this.fileName = fileName;
		this.partName = partName;
		this.contentType = contentType;
		this.params = params;
	}
}
