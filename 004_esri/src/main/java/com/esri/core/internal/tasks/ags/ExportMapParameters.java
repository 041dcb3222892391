package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.DynamicLayerInfo;

import java.util.List;
import java.util.Map;

/**
 * The parameters of a map service's export operation: the shared export parameters, the image
 * format, the hidden sublayers, layer definitions, layer time options, the geodatabase version and
 * the dynamic layers; values left unset are not sent. The image is transparent, so the map shows
 * the layers below it.
 */
public class ExportMapParameters extends ExportParameters {

	private static final long serialVersionUID = 1L;

	private String imageFormat;
	private String subLayersVisibility;
	private Map<Integer, String> layerDefinitions;
	private Map<Integer, String> layerTimeOptions;
	private float dpi;
	private String gdbVersion;
	private List<DynamicLayerInfo> dynamicLayerInfos;

	/** The extent and the image are in the given spatial reference. */
	public ExportMapParameters(Envelope extent, SpatialReference sr, int width, int height) {
		setExtent(extent);
		setExtentSpatialReference(sr);
		setOutSpatialReference(sr);
		setWidth(width);
		setHeight(height);
	}

	/** The map is drawn from the given dynamic layers, in their order. */
	public ExportMapParameters(Envelope extent, SpatialReference sr, int width, int height,
			List<DynamicLayerInfo> dynamicLayerInfos) {
		this(extent, sr, width, height);
		this.dynamicLayerInfos = dynamicLayerInfos;
	}

	/** For example "png32". */
	public void setImageFormat(String imageFormat) {
		this.imageFormat = imageFormat;
	}

	/** The comma-separated ids of the hidden sublayers, for example "3,5". */
	public void setSubLayersVisibility(String hiddenLayerIds) {
		this.subLayersVisibility = hiddenLayerIds;
	}

	/** Definition expressions keyed by layer id. */
	public void setLayerDefinitions(Map<Integer, String> layerDefinitions) {
		this.layerDefinitions = layerDefinitions;
	}

	/** The JSON time options of each layer, keyed by layer id. */
	public void setLayerTimeOptions(Map<Integer, String> layerTimeOptions) {
		this.layerTimeOptions = layerTimeOptions;
	}

	/** The screen's dots per inch, which the service draws symbols and labels for. */
	public void setDpi(float dpi) {
		this.dpi = dpi;
	}

	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = super.generateRequestParams();
		params.put("transparent", "true");
		if (imageFormat != null) {
			params.put("format", imageFormat);
		}
		if (subLayersVisibility != null && subLayersVisibility.length() > 0) {
			params.put("layers", "hide:" + subLayersVisibility);
		}
		if (layerDefinitions != null && !layerDefinitions.isEmpty()) {
			params.put("layerDefs", toJson(layerDefinitions, true));
		}
		if (layerTimeOptions != null && !layerTimeOptions.isEmpty()) {
			params.put("layerTimeOptions", toJson(layerTimeOptions, false));
		}
		if (dpi > 0) {
			params.put("dpi", String.valueOf(Math.round(dpi)));
		}
		if (gdbVersion != null) {
			params.put("gdbVersion", gdbVersion);
		}
		if (dynamicLayerInfos != null) {
			StringBuilder sb = new StringBuilder("[");
			for (DynamicLayerInfo info : dynamicLayerInfos) {
				sb.append(sb.length() > 1 ? "," : "").append(info.toJson());
			}
			params.put("dynamicLayers", sb.append("]").toString());
		}
		return params;
	}

	/** {"id":value,...}, the values as JSON strings or, when quote is false, as raw JSON. */
	private static String toJson(Map<Integer, String> values, boolean quote) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<Integer, String> e : values.entrySet()) {
			sb.append(sb.length() > 1 ? "," : "").append("\"").append(e.getKey()).append("\":");
			sb.append(quote ? "\"" + e.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : e.getValue());
		}
		return sb.append("}").toString();
	}
}
