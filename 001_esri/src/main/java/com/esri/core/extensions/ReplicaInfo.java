/*
 * Holds a replica description read from JSON: its name and id, the server generation for each
 * layer id, per-layer query settings and an optional geometry. fromJson walks a streaming parser
 * over one object and skips members it does not know. It hands layerServerGens elements to
 * SyncData.readServerGen and layers elements to readLayerInfo. The public constructor sets only
 * the id and the generations.
 */
package com.esri.core.extensions;

import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReplicaInfo {

	/**
	 * Query settings for one element of a replica's layers array.
	 */
	public static class ReplicaLayerInfo {
		private String queryOption;
		private String where;
		private boolean useGeometry;

		public String getQueryOption() {
			return queryOption;
		}

		public String getWhere() {
			return where;
		}

		public boolean isUseGeometry() {
			return useGeometry;
		}

		/**
		 * True only when queryOption is useFilter and useGeometry is true; any other option,
		 * including null, gives false.
		 */
		public boolean useGeometryFilter() {
			return "useFilter".equals(queryOption) && useGeometry;
		}

	}

	private String replicaName;
	private String replicaId;
	private Map<Integer, Long> layerServerGens;
	private Map<Integer, ReplicaLayerInfo> layerInfos;
	private MapGeometry geometry;

	@SuppressWarnings("unused")
	private ReplicaInfo() { }

	public ReplicaInfo(String replicaId, Map<Integer, Long> layerServerGens) {
		this.replicaId = replicaId;
		this.layerServerGens = layerServerGens;
	}

	public String getReplicaName() {
		return replicaName;
	}

	public String getReplicaId() {
		return replicaId;
	}

	public Map<Integer, Long> getLayerServerGens() {
		return layerServerGens;
	}

	public Map<Integer, ReplicaLayerInfo> getLayerInfos() {
		return layerInfos;
	}

	public MapGeometry getGeometry() {
		return geometry;
	}

	/**
	 * Returns null unless the parser is at an object start. Each step of the loop lands on a field
	 * name, then nextToken moves to its value. Every branch must therefore leave the parser on the
	 * value's last token, so the next step finds the following name. The spellings replicaId and
	 * replicaID both fill the id.
	 */
	public static ReplicaInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtil.isObjectStart(parser)) { return null; }
		ReplicaInfo result = new ReplicaInfo();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();

			parser.nextToken();
			if (name.equals("replicaName")) {
				result.replicaName = parser.getText();
			} else if (name.equals("replicaId") || name.equals("replicaID")) {
				result.replicaId = parser.getText();
			} else if (name.equals("layerServerGens")) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					result.layerServerGens = new HashMap<>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						SyncData.readServerGen(parser, result.layerServerGens);
					}
				}
			} else if (name.equals("layers")) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					result.layerInfos = new HashMap<>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						readLayerInfo(parser, result.layerInfos);
					}
				}
			} else if (name.equals("geometry")) {
				result.geometry = JsonUtil.parseMapGeometry(parser);
			} else {
				parser.skipChildren();
			}
		}
		return result;
	}

	/**
	 * Expects the parser on one array element and ignores elements that are not objects. Example:
	 * {"id":3,"queryOption":"useFilter","useGeometry":true} is stored under key 3, and its
	 * useGeometryFilter is true. An entry with no id or a negative id is dropped, because id then
	 * stays -1.
	 */
	private static void readLayerInfo(JsonParser parser, Map<Integer, ReplicaLayerInfo> layers) throws IOException {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) { return; }
		int id = -1;
		ReplicaLayerInfo info = new ReplicaLayerInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if (name.equals("id")) {
				id = parser.getValueAsInt();
			} else if (name.equals("queryOption")) {
				info.queryOption = parser.getText();
			} else if (name.equals("where")) {
				info.where = parser.getText();
			} else if (name.equals("useGeometry")) {
				info.useGeometry = parser.getBooleanValue();
			} else {
				parser.skipChildren();
			}
		}
		if (id >= 0) {
			layers.put(id, info);
		}
	}

}
