/*
 * Turns GetMap settings, given once to the constructor, into the ordered request map for a WMS
 * server. It picks the CRS key name and the bounding-box axis order according to the version.
 */
package com.esri.core.internal.tasks.ogc.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a WMS GetMap request (WMS 1.1.1 names the CRS "SRS"; 1.3.0 names it "CRS" and
 * gives geographic EPSG boxes latitude first).
 */
public class WmsMapParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private final String version;
	private final String[] layers;
	private final String crs;
	private final Envelope extent;
	private final int width;
	private final int height;
	private final String format;
	private final boolean transparent;

	public WmsMapParameters(String version, String[] layers, String crs, Envelope extent, int width, int height,
			String format, boolean transparent) {
		this.version = version;
		this.layers = layers;
		this.crs = crs;
		this.extent = extent;
		this.width = width;
		this.height = height;
		this.format = format;
		this.transparent = transparent;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		StringBuilder names = new StringBuilder();
		StringBuilder styles = new StringBuilder();
		// A null layers array yields empty LAYERS and STYLES. For n layers, STYLES gets n-1 commas
		// and no names, so 3 layers give ",,", which requests each layer's default style.
		for (int i = 0; layers != null && i < layers.length; i++) {
			names.append(i > 0 ? "," : "").append(layers[i]);
			styles.append(i > 0 ? "," : "");
		}
		double[] box = { extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax() };
		// When WmsUtil.isLatLon reports latitude-first axes, each x/y pair is swapped. For
		// example, xmin -10, ymin 40, xmax 5, ymax 50 goes out as 40.0,-10.0,50.0,5.0.
		if (WmsUtil.isLatLon(version, crs)) {
			box = new double[] { box[1], box[0], box[3], box[2] };
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("SERVICE", "WMS");
		params.put("REQUEST", "GetMap");
		params.put("VERSION", version);
		params.put("LAYERS", names.toString());
		params.put("STYLES", styles.toString());
		// Only the exact string "1.3.0" selects the CRS key; any other version, including null,
		// uses SRS.
		params.put("1.3.0".equals(version) ? "CRS" : "SRS", crs);
		// Values are written with Java's default double formatting, so 40 appears as 40.0.
		params.put("BBOX", box[0] + "," + box[1] + "," + box[2] + "," + box[3]);
		params.put("WIDTH", String.valueOf(width));
		params.put("HEIGHT", String.valueOf(height));
		params.put("FORMAT", format);
		params.put("TRANSPARENT", transparent ? "TRUE" : "FALSE");
		return params;
	}

	@Override
	public boolean validate() {
		// Requires a CRS, an extent and positive pixel sizes; version, layers and format may be
		// null.
		return crs != null && extent != null && width > 0 && height > 0;
	}
}
