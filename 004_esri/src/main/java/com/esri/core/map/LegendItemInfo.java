/*
 * Holds one legend entry, with its label, values, content type and an image given either inline or
 * by URL, parsed from JSON by fromJson. The image URL is resolved on first request and cached, and
 * a relative URL is expanded against the parent layer's service URL and layer id. Image bytes are
 * fetched on demand from that URL and kept Base64-encoded unless imageData text was read from the
 * JSON.
 */
package com.esri.core.map;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.util.JsonHelper;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LegendItemInfo {

	private String label;
	private String url;
	private String imageUrl;
	private byte[] imageBytes;
	private String contentType;
	private ArrayList<String> values;
	private LayerLegendInfo parentLegendInfo;

	private LegendItemInfo() {
		values = new ArrayList<String>();
	}

	private LegendItemInfo(LayerLegendInfo parentLegendInfo) {
		this();
		this.parentLegendInfo = parentLegendInfo;
	}

	public String getLabel() {
		return label;
	}

	public String getImageUrl() {
		// Resolved once, then cached, so later calls return the same string.
		if (imageUrl == null)
			imageUrl = resolveImageUrl();
		return imageUrl;
	}

	public byte[] getImageBytes() {
		// Fetches only when neither fromJson nor an earlier call has set the bytes; if fetching
		// throws, the exception is caught, nothing is cached and null is returned, so the next
		// call tries again.
		if (imageBytes == null) {
			try {
				String url = this.getImageUrl();
				if (url != null && url.length() > 0)
					imageBytes = Base64.encodeBase64(ResourceFetcher.fetch(url, (Map) null));
			} catch (Exception e) {
			}
		}		
		return imageBytes;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this item.
	 */
	public ArrayList<String> getValues() {
		return values;
	}

	public static LegendItemInfo fromJson(JsonParser jp, LayerLegendInfo parentLegendInfo) throws Exception {
		if (!JsonHelper.isStartObject(jp))
			return null;

		LegendItemInfo _lItemLegendInfo = new LegendItemInfo(parentLegendInfo);

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();

			if ("label".equals(name)) {
				_lItemLegendInfo.label = jp.getText();
				continue;
			}

			if ("url".equals(name)) {
				_lItemLegendInfo.url = jp.getText();
				continue;
			}

			if ("imageData".equals(name)) {
				// Stores the text's bytes in the platform default charset, without further
				// encoding.
				_lItemLegendInfo.imageBytes = jp.getText().getBytes();
				continue;
			}

			if ("contentType".equals(name)) {
				_lItemLegendInfo.contentType = jp.getText();
				continue;
			}

			if ("values".equals(name)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						_lItemLegendInfo.values.add(jp.getText());
					}
				}
				continue;
			}

			jp.skipChildren();
		}

		return _lItemLegendInfo;
	}

	@Override
	public String toString() {
		return "LegendItemInfo [Label=" + label + ", Image URL=" + imageUrl + ", Content Type=" + contentType + "]";
	}

	private String resolveImageUrl() {
		String _url = this.url;
		// Any URL without "http" in it counts as relative: service URL S, layer id 3 and url
		// "a.png" give "S/3/images/a.png".
		if (!_url.contains("http"))
			_url = String.format("%s/%d/images/%s", parentLegendInfo.getServiceUrl(), new Integer(parentLegendInfo.getLayerId()), this.url);

		return _url;
	}
}
