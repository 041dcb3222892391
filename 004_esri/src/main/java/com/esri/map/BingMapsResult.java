package com.esri.map;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.bing.Result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Metadata for a Bing Maps Layer.
 * 
 */
public class BingMapsResult implements Result, Serializable {

	private static final long serialVersionUID = 1L;

	private String imageUrl;
	/**
	 * Starts empty, and fromJson only ever assigns a built array here.
	 */
	private String[] imageUrlSubdomains = new String[0];
	private int imageWidth;
	private int imageHeight;
	private String vintageEnd;
	private String vintageStart;
	private int zoomMin;
	private int zoomMax;

	/**
	 * Gets the image url template used to access tiles
	 * 
	 * @return
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Gets a list of subdomains substituted into the image url to represent
	 * different servers.
	 * 
	 * @return
	 */
	public String[] getImageUrlSubdomains() {
		return imageUrlSubdomains;
	}

	/**
	 * Gets the image width for each tile
	 * 
	 * @return
	 */
	public int getImageWidth() {
		return imageWidth;
	}

	/**
	 * Gets the image height for each tile
	 * 
	 * @return
	 */
	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Gets when the images end was captured
	 * 
	 * @return
	 */
	public String getVintageEnd() {
		return vintageEnd;
	}

	/**
	 * Gets when the images start was captured
	 * 
	 * @return
	 */
	public String getVintageStart() {
		return vintageStart;
	}

	/**
	 * Gets the minimum zoom level for this imagery
	 * 
	 * @return
	 */
	public int getZoomMin() {
		return zoomMin;
	}

	/**
	 * Gets the maximum zoom level for this imagery
	 * 
	 * @return
	 */
	public int getZoomMax() {
		return zoomMax;
	}

	@Override
	public void fromJson(JsonParser parser, int nothing) throws Exception {

		// The parser must sit on an object start; anything else is rejected.
		if (!JsonHelper.isObjectStart(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String property = parser.getCurrentName();
			// Each pass reads a property name and then moves to its value. Numeric fields that are
			// absent stay 0.
			parser.nextToken(); // get the value of the property

			if ("imageUrl".equals(property)) {
				imageUrl = parser.getText();
			} else if ("imageUrlSubdomains".equals(property)) {
				// read all of the subdomains into a string array
				List<String> subs = new ArrayList<String>();
				// Assumes the value is an array and reads every entry up to its closing bracket.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					subs.add(parser.getText());
				}
				imageUrlSubdomains = subs.toArray(new String[0]);
			} else if ("imageWidth".equals(property)) {
				imageWidth = parser.getIntValue();
			} else if ("imageHeight".equals(property)) {
				imageHeight = parser.getIntValue();
			} else if ("vintageStart".equals(property)) {
				vintageStart = parser.getText();
			} else if ("vintageEnd".equals(property)) {
				vintageEnd = parser.getText();
			} else if ("zoomMin".equals(property)) {
				zoomMin = parser.getIntValue();
			} else if ("zoomMax".equals(property)) {
				zoomMax = parser.getIntValue();
			} else {
				// Unknown properties are skipped whole, including nested objects or arrays, so the
				// loop stays on property names.
				parser.skipChildren();
			}
		}
		
	}

	@Override
	public String toString() {
		return "BingMapsResult [imageUrl=" + imageUrl
				+ ", imageUrlSubdomains="
				+ Arrays.toString(imageUrlSubdomains) + ", imageWidth="
				+ imageWidth + ", imageHeight=" + imageHeight + ", vintageEnd="
				+ vintageEnd + ", vintageStart=" + vintageStart + ", zoomMin="
				+ zoomMin + ", zoomMax=" + zoomMax + "]";
	}
}
