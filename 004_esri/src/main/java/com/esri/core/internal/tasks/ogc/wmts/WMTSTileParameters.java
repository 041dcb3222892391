package com.esri.core.internal.tasks.ogc.wmts;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One WMTS tile: a KVP GetTile request (layer, style, format, tile matrix set, tile matrix, row,
 * column), or a REST request through a URL template.
 */
public class WMTSTileParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private String layer;
	private String format;
	private String template;
	private final String style;
	private final String tileMatrixSet;
	private final String tileMatrix;
	private final int row;
	private final int col;
	/** The template is a web map's, with {level}, {row} and {col} besides the WMTS names. */
	private boolean hasTemplate;

	public WMTSTileParameters(String layer, String style, String format, String tileMatrixSet, String tileMatrix,
			int row, int col) {
		this(null, style, tileMatrixSet, tileMatrix, row, col);
		this.layer = layer;
		this.format = format;
	}

	public WMTSTileParameters(String template, String style, String tileMatrixSet, String tileMatrix, int row,
			int col) {
		this.template = template;
		this.style = style;
		this.tileMatrixSet = tileMatrixSet;
		this.tileMatrix = tileMatrix;
		this.row = row;
		this.col = col;
	}

	public void setHasTemplate(boolean hasTemplate) {
		this.hasTemplate = hasTemplate;
	}

	/** The REST tile URL: the template with this tile's values filled in; null in KVP mode. */
	String getTileUrl() {
		if (template == null) {
			return null;
		}
		String url = template.replaceAll("(?i)\\{TileMatrixSet\\}", tileMatrixSet)
				.replaceAll("(?i)\\{TileMatrix\\}", tileMatrix).replaceAll("(?i)\\{TileRow\\}", String.valueOf(row))
				.replaceAll("(?i)\\{TileCol\\}", String.valueOf(col)).replaceAll("(?i)\\{Style\\}", style);
		if (hasTemplate) {
			url = url.replace("{level}", tileMatrix).replace("{row}", String.valueOf(row))
					.replace("{col}", String.valueOf(col));
		}
		return url;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		if (layer == null) {
			return null;
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("SERVICE", "WMTS");
		params.put("REQUEST", "GetTile");
		params.put("VERSION", "1.0.0");
		params.put("LAYER", layer);
		params.put("STYLE", style);
		params.put("FORMAT", format);
		params.put("TILEMATRIXSET", tileMatrixSet);
		params.put("TILEMATRIX", tileMatrix);
		params.put("TILEROW", String.valueOf(row));
		params.put("TILECOL", String.valueOf(col));
		return params;
	}

	@Override
	public boolean validate() {
		return layer != null || template != null;
	}
}
