package com.esri.core.internal.tasks.wms.info;

import com.esri.core.geometry.Envelope;

import java.io.Serializable;

/**
 * The extent of a web map's WMS layer (longitude/latitude) and the CRS code that it is given in
 * for the layer's WMS version: "CRS:84" for 1.3.0 (which gives EPSG:4326 latitude first),
 * "EPSG:4326" before.
 */
public class WmsFormatInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String IMAGE_FORMAT_1_3_0 = "CRS:84";
	public static final String IMAGE_FORMAT_DEFAULT = "EPSG:4326";

	private Envelope extent;
	private String imageFormat = IMAGE_FORMAT_DEFAULT;

	public Envelope getExtent() {
		return extent;
	}

	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	public String getImageFormat() {
		return imageFormat;
	}

	public void setImageFormat(String imageFormat) {
		this.imageFormat = imageFormat;
	}
}
