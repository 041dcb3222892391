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

	/**
	 * @return whether a view shows the image as a thumbnail
	 */
	public boolean shouldResize() {
		return resize;
	}
}
