package com.esri.core.ogc;

import java.io.Serializable;

/**
 * A WMTS ResourceURL: the URL template of a resource type ("tile", "FeatureInfo") in one format.
 */
public class ResourceUrlInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String resourceType;
	private final String format;
	private final String template;

	public ResourceUrlInfo(String resourceType, String format, String template) {
		this.resourceType = resourceType;
		this.format = format;
		this.template = template;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getFormat() {
		return format;
	}

	public String getTemplate() {
		return template;
	}
}
