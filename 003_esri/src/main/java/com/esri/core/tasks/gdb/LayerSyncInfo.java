package com.esri.core.tasks.gdb;

import com.esri.core.annotations.Beta;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.tasks.geodatabase.SyncDirection;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines the synchronization server generation, client generation and the type
 * of synchronization operation that will be performed for each layer or table
 * in the geodatabase.
 */
@Beta
public class LayerSyncInfo {

	private final static String SYNC_DIRECTION_FIELDNAME = "syncDirection";
	private final static String SERVER_GEN_FIELDNAME = "serverGen";
	private final static String CLIENT_GEN_FIELDNAME = "clientGen";
	private final static String ID_FIELDNAME = "id";

	/**
	 * -1 marks a layer id that was never set. Both generations default to 0.
	 */
	private int _layerId = -1;
	private long _serverGen = 0;
	private long _clientGen = 0;
	private SyncDirection _syncDirection;

	/**
	 * Unique layer ID.
	 * 
	 * @return int unique id of the layer.
	 */
	public int getLayerId() {
		return _layerId;
	}

	/**
	 * Unique layer ID.
	 * 
	 * @param _layerID
	 *            id of the layer for the sync. operation definition.
	 */
	public void setLayerId(int _layerID) {
		this._layerId = _layerID;
	}

	/**
	 * The server geodatabase generation number.
	 * 
	 * @return long server generation number.
	 */
	public long getServerGen() {
		return _serverGen;
	}

	/**
	 * Server generation number for synchronization.
	 * 
	 * @param serverGen
	 *            long server generation number.
	 */
	public void setServerGen(long serverGen) {
		this._serverGen = serverGen;
	}

	/**
	 * Client generation number.
	 * 
	 * @return long client generation number.
	 */
	public long getClientGen() {
		return _clientGen;
	}

	/**
	 * Set client generation number.
	 * 
	 * @param clientGen
	 *            client generation number.
	 */
	public void setClientGen(long clientGen) {
		this._clientGen = clientGen;
	}

	/**
	 * Type of sync, upload, download, or bidirectional.
	 * 
	 * @return Enum representing type of synchronization (upload, download,
	 *         bidirectional)
	 */
	public SyncDirection getSyncDirection() {
		return _syncDirection;
	}

	/**
	 * Type of sync, upload, download, or bidirectional
	 * 
	 * @param syncDirection
	 *            synchronization type.
	 */
	public void setSyncDirection(SyncDirection syncDirection) {
		this._syncDirection = syncDirection;
	}

	/**
	 * @param generator
	 * @throws IOException
	 * @throws JsonGenerationException
	 * 
	 * @exclude
	 */
	public void toJson(JsonGenerator generator) throws JsonGenerationException, IOException {
		// syncDirection must be set before this is called, since getValue is invoked on it
		// directly.
		generator.writeStartObject();
		// Field names match those read by fromJson, so output from this method parses back into an
		// equal set of values.
		generator.writeNumberField(ID_FIELDNAME, this._layerId);
		generator.writeNumberField(SERVER_GEN_FIELDNAME, this._serverGen);
		generator.writeNumberField(CLIENT_GEN_FIELDNAME, this._clientGen);
		generator.writeStringField(SYNC_DIRECTION_FIELDNAME, this._syncDirection.getValue());
		generator.writeEndObject();
	}

	public static LayerSyncInfo fromJson(JsonParser jsonParser) throws Exception {

		// Printed on every call, including calls that return null below.
		System.out
				.println("WARNING: LayerSyncInfo is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");

		// Returns null when isObjectStart rejects the parser position.
		if (!JsonUtil.isObjectStart(jsonParser))
			return null;

		LayerSyncInfo lsi = new LayerSyncInfo();
		// Fields absent from the JSON keep their defaults. Unknown fields are skipped along with
		// any nested content.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if (ID_FIELDNAME.equals(fieldname)) {
				lsi._layerId = jsonParser.getIntValue();
			} else if (SERVER_GEN_FIELDNAME.equals(fieldname)) {
				lsi._serverGen = jsonParser.getLongValue();
			} else if (CLIENT_GEN_FIELDNAME.equals(fieldname)) {
				lsi._clientGen = jsonParser.getLongValue();
			} else if (SYNC_DIRECTION_FIELDNAME.equals(fieldname)) {
				lsi._syncDirection = SyncDirection.fromString(jsonParser.getText());
			} else {
				jsonParser.skipChildren();
			}
		}

		return lsi;
	}
}
