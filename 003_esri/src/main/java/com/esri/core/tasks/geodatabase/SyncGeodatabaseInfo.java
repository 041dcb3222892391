package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Information about the local geodatabase.
 * 
 */
public class SyncGeodatabaseInfo {

	/**
	 * replica id.
	 */
	private static final String REPLICA_ID_FIELDNAME = "replicaID";
	/**
	 * server generation.
	 */
	private static final String REPLICA_SERVER_GEN_FIELDNAME = "replicaServerGen";
	/**
	 * client generation.
	 */
	private static final String REPLICA_CLIENT_GEN_FIELDNAME = "replicaClientGen";
	/**
	 * direction of the synchronization.
	 */
	private static final String SYNC_DIRECTION_FIELDNAME = "syncDirection";
	/**
	 * synchronization layers.
	 */
	private static final String SYNC_LAYERS_FIELDNAME = "syncLayers";
	/**
	 * synchronization model.
	 */
	private static final String SYNC_MODEL_FIELDNAME = "syncModel";
	/**
	 * reference replica id.
	 */
	private static final String REF_REPLICA_ID_FIELDNAME = "refReplicaId";
	/**
	 * reference server generation.
	 */
	private static final String REF_REPLICA_SERVER_GEN_FIELDNAME = "refReplicaServerGen";
	/**
	 * reference layer server generation.
	 */
	private static final String REF_LAYER_SERVER_GENS_FIELDNAME = "refLayerServerGens";

	/**
	 * replica id.
	 */
	private String _replicaId;

	/**
	 * server generation.
	 */
	private long _replicaServerGen;

	/**
	 * client generation.
	 */
	private long _replicaClientGen;

	/**
	 * direction of the synchronization.
	 */
	private SyncDirection _syncDirection;

	/**
	 * synchronization layers.
	 */
	private LayerSyncInfos _syncLayers;

	/**
	 * synchronization model.
	 */
	private SyncModel _syncModel;

	/**
	 * Gets the replica ID of the geodatabase.
	 * @return String representing the replica ID of this geodatabase
	 */
	public String getReplicaId() {
		return _replicaId;
	}

	/**
	 * Sets the replica ID of the geodatabase.
	 * @param replicaId
	 *            the replica ID.
	 */
	public void setReplicaId(String replicaId) {
		this._replicaId = replicaId;
	}


    /**
	 * Gets the replica server generation.
	 * 
	 * @return long representing the replica server generation
	 */
	public long getReplicaServerGen() {
		return _replicaServerGen;
	}

	/**
	 * Set the replica server generation.
	 * 
     * @param replicaServerGen
     *            the replica server generation.
	 */
	public void setReplicaServerGen(long replicaServerGen) {
		this._replicaServerGen = replicaServerGen;
	}

	/**
	 * Gets the replica client generation.
	 * 
	 * @return long representing the replica client generation
	 */
	public long getReplicaClientGen() {
		return _replicaClientGen;
	}

	/**
	 * Set the replica client generation.
	 * @param replicaClientGen
     *            the replica client generation.
	 */
    public void setReplicaClientGen(long replicaClientGen) {
		this._replicaClientGen = replicaClientGen;
	}

	/**
	 * Gets sync direction.
	 * 
	 * @return SyncDirection representing the sync direction for this
	 *         geodatabase
	 */
	public SyncDirection getSyncDirection() {
		return _syncDirection;
	}

	/**
	 * Sets sync direction for this geodatabase
	 * @param syncDirection
	 * 			  sync direction
	 */
    public void setSyncDirection(SyncDirection syncDirection) {
		this._syncDirection = syncDirection;
	}

	/**
	 * Gets LayerSyncInfos.
	 * 
	 * @return LayerSyncInfos representing synchronization info for the layers
	 */
	public LayerSyncInfos getSyncLayers() {
		return _syncLayers;
	}

	/**
	 * Sets layer synchronization infos.
	 * @param syncLayers
	 *            layer synchronization information.
	 */
    public void setSyncLayers(LayerSyncInfos syncLayers) {
		this._syncLayers = syncLayers;
	}

	/**
	 * Gets sync model.
	 * 
	 * @return SyncModel representing the sync model for this
	 *         geodatabase
	 */
	public SyncModel getSyncModel() {
		return _syncModel;
	}

	/**
	 * Sets sync model.
	 * @param syncModel
	 *            the synchronization model
	 */
    public void setSyncModel(SyncModel syncModel) {
		this._syncModel = syncModel;
	}

	/**
	 * Creates a new instance of the {@link SyncGeodatabaseInfo} class from
	 * JSON.
	 * 
	 * @param parser
	 *            A JSON parser positioned at the JSON object to read.
	 * @return A new instance of the {@link SyncGeodatabaseInfo} class, or
	 *         {@code null} if the parser is not at a JSON object.
	 * @throws Exception
	 */
    public static SyncGeodatabaseInfo fromJson(JsonParser parser)
			throws Exception {
		// When JsonUtil.isObjectStart(parser) is false the method returns null, not an empty info, so callers must
		// check for null.
		if (!JsonUtil.isObjectStart(parser)) {
			return null;
		}

		// Fields missing from the JSON keep their defaults: null for the id, direction, model and
		// layers, and 0 for both generations.
		SyncGeodatabaseInfo info = new SyncGeodatabaseInfo();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Each pass reads a field name and then advances to its value. Every branch must
			// consume exactly that value, or the next name is read from the wrong token.
			parser.nextToken();
			if (REPLICA_ID_FIELDNAME.equals(name)) {
				info._replicaId = parser.getText();
			} else if (REPLICA_SERVER_GEN_FIELDNAME.equals(name)) {
				info._replicaServerGen = parser.getLongValue();
			} else if (REPLICA_CLIENT_GEN_FIELDNAME.equals(name)) {
				info._replicaClientGen = parser.getLongValue();
			} else if (SYNC_DIRECTION_FIELDNAME.equals(name)) {
				info._syncDirection = SyncDirection.fromString(parser.getText());
			} else if (SYNC_MODEL_FIELDNAME.equals(name)) {
				info._syncModel = SyncModel.fromString(parser.getText());
			} else if (SYNC_LAYERS_FIELDNAME.equals(name)) {
				// LayerSyncInfos.fromJson must leave the parser on the last token of the
				// syncLayers value. Otherwise its inner tokens would be taken as fields of this
				// object.
				info._syncLayers = LayerSyncInfos.fromJson(parser);
            } else {
                // Unknown fields are skipped whole, so nested objects or arrays inside them do not
                // end the loop early.
                parser.skipChildren();
            }
		}

		return info;
	}

	/**
	 * Creates a JSON string representing a SyncGeodatabaseInfo.
	 * @return a JSON string representing a SyncGeodatabaseInfo.
	 */
	public String toJson() throws IOException {
		return toJson(false);
	}
	
	/**
	 * Creates a JSON string representing a SyncGeodatabaseInfo.
	 * 
	 * @param forRegisterGeodatabase
	 *            Set to {@code true} for JSON used in
	 *            registerGeodatabase, otherwise set to {@code false}.
	 * @return a JSON string representing a SyncGeodatabaseInfo.
	 * @throws IOException
	 */
	public String toJson(boolean forRegisterGeodatabase)
			throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonUtil.createGenerator(writer);

		generator.writeStartObject();

		// The register form writes only the ref* keys, the id and the server generation. Client
		// generation, direction and model are left out. fromJson does not recognize the ref*
		// names, so this form does not read back.
		if (forRegisterGeodatabase) {
			generator.writeStringField(REF_REPLICA_ID_FIELDNAME, _replicaId);
			generator.writeNumberField(REF_REPLICA_SERVER_GEN_FIELDNAME,
					_replicaServerGen);
			// Both branches end on a bare field name. The raw layers JSON written below supplies
			// its value, so nothing may be written in between.
			generator.writeFieldName(REF_LAYER_SERVER_GENS_FIELDNAME);
		} else {
			generator.writeStringField(REPLICA_ID_FIELDNAME, _replicaId);
			generator.writeNumberField(REPLICA_SERVER_GEN_FIELDNAME,
					_replicaServerGen);
			generator.writeNumberField(REPLICA_CLIENT_GEN_FIELDNAME,
					_replicaClientGen);
			// In this branch _syncDirection and _syncModel must be set, or getValue throws
			// NullPointerException.
			generator.writeStringField(SYNC_DIRECTION_FIELDNAME,
					_syncDirection.getValue());
			generator.writeStringField(SYNC_MODEL_FIELDNAME,
					_syncModel.getValue());
			generator.writeFieldName(SYNC_LAYERS_FIELDNAME);
		}

		// _syncLayers must be set in both forms. Its JSON is inserted unchanged and must be one
		// complete JSON value.
		generator.writeRawValue(_syncLayers.toJson());

		generator.writeEndObject();

		// Closing flushes the generator, so the writer holds the full text only after this call.
		generator.close();

		return writer.toString();
	}

}
