/*
 * Holds a sync payload parsed from JSON: replica name and id, the server generation for each layer
 * id, and a list of updates. fromJson walks one object and collects generation elements through
 * readServerGen. It builds each element of a layers or edits array through
 * AbstractUpdate.fromJson, using the caller's factory. ReplicaInfo reuses readServerGen.
 */
package com.esri.core.extensions;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncData {

	private String replicaName;
	private String replicaId;
	private Map<Integer, Long> layerServerGens;
	/**
	 * Starts empty so that parsing and callers can append to it. Both the layers and the edits
	 * arrays feed this list, in document order.
	 */
	private List<AbstractUpdate<?>> edits = new ArrayList<>();

	@SuppressWarnings("unused")
	private SyncData() { }

	public SyncData(String replicaId, Map<Integer, Long> layerServerGens) {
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

	public List<AbstractUpdate<?>> getEdits() {
		return edits;
	}

	@SuppressWarnings("unchecked")
	public static SyncData fromJson(JsonParser parser, AbstractUpdate.IUpdateFactory factory) throws Exception {
		if (!JsonUtil.isObjectStart(parser)) { return null; }
		SyncData result = new SyncData();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();

			parser.nextToken();
			if (name.equals("replicaName")) {
				result.replicaName = parser.getText();
			} else if (name.equals("replicaId") || name.equals("replicaID")) {
				result.replicaId = parser.getText();
			} else if (name.equals("layerServerGens")) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					result.layerServerGens = new HashMap<Integer, Long>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						readServerGen(parser, result.layerServerGens);
					}
				}
			} else if (name.equals("layers") || name.equals("edits")) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						AbstractUpdate<?> update = (AbstractUpdate<Object>) AbstractUpdate.fromJson(parser, factory);
						if (update != null) {
							result.edits.add(update);
						}
					}
				}
			} else {
				parser.skipChildren();
			}
		}
		return result;
	}

	/**
	 * Reads one array element. Example: {"id":2,"serverGen":1500} maps 2 to 1500. A missing
	 * serverGen stores 0, and a missing or negative id stores nothing. A later element with the
	 * same id replaces the earlier one. Elements that are not objects are ignored.
	 */
	static void readServerGen(JsonParser parser, Map<Integer, Long> gens) throws IOException {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) { return; }
		int id = -1;
		long serverGen = 0;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if (name.equals("id")) {
				id = parser.getValueAsInt();
			} else if (name.equals("serverGen")) {
				serverGen = parser.getValueAsLong();
			} else {
				parser.skipChildren();
			}
		}
		if (id >= 0) {
			gens.put(id, serverGen);
		}
	}

}
