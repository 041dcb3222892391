package com.esri.core.map.popup;

/**
 * The value of an image media item: the image's source URL and the URL it links to, both
 * templates that may hold {field} placeholders.
 */
public class PopupImageMediaValue extends PopupMediaValue
{
	String sourceURL;
	String linkURL;
	boolean resize;

	@Override
	public VALUE_TYPE getType() {
		return VALUE_TYPE.IMAGE;
	}

	public String getSourceURL() {
		return sourceURL;
	}

	public String getLinkURL() {
		return linkURL;
	}

	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	/**
	 * Whether a popup shows a wide image as a thumbnail; false for values read from JSON.
	 */
	public boolean shouldResize() {
		return resize;
	}

	public void setResize(boolean resize) {
		this.resize = resize;
	}
}
