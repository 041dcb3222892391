package com.esri.core.tasks.gdb;

import com.esri.core.annotations.Beta;
import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ServerError;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Status of a geodatabase task as reported by the server.
 */
@Beta
public class GeodatabaseStatusInfo {

	/**
	 * Field names shared by toJson and fromJsonInternal, so a status written by toJson can be read
	 * back by fromJson.
	 */
	private final static String LAYER_SERVER_GENS_FIELD = "layerServerGens";
	private final static String REPLICA_SERVER_GEN_FIELD = "replicaServerGen";
	private final static String UPDATE_URL_FIELD = "updateUrl";
	private final static String RESULT_URL_FIELD = "resultUrl";
	private final static String STATUS_FIELD = "status";
	private final static String LAST_UPDATED_TIME_FIELD = "lastUpdatedTime";
	private final static String SUBMISSION_TIME_FIELD = "submissionTime";
	private final static String REPLICA_NAME_FIELD = "replicaName";
	private final static String RESPONSE_TYPE_FIELD = "responseType";
	private String _replicaName;
	private long _submissionTime;
	private long _lastUpdateTime;

	/**
	 * Status of the synchronize operation; can be one of the following: COMPLETED,
	 * COMPLETED_WITH_ERRORS, IN_PROGRESS, FAILED, FAILED_IMPORT_CHANGES, PENDING ,
	 * EXPORT_CHANGES , EXPORTING_DATA , EXPORTING_SNAPSHOT , EXPORT_ATTACHMENTS ,
	 * IMPORT_ATTACHMENTS , PROVISIONING_REPLICA, UNREGISTERING_REPLICA
	 */
	public enum Status {
		/**
		 * The request for the synchronize operation has been submitted but has not
		 * been started.
		 */
		PENDING("Pending"), /**
		 * The synchronize operation is in progress.
		 */
		IN_PROGRESS("InProgress"), /**
		 * The synchronize operation completed successfully.
		 */
		COMPLETED("Completed"), /**
		 * The synchronize operation failed.
		 */
		FAILED("Failed"), /**
		 * Changes uploaded by the client could not be incorporated in a synchronized
		 * geodatabase.
		 */
		FAILED_IMPORT_CHANGES("Failed" + " " + "ImportChanges"), /**
		 * The changes made on the client side are being sent to the server.
		 */
		EXPORT_CHANGES("ExportChanges"), /**
		 * Server is generating replica data.
		 */
		EXPORTING_DATA("ExportingData"), /**
		 * Server is generating a geodatabase.
		 */
		EXPORTING_SNAPSHOT("ExportingSnapshot"), /**
		 * Server is generating attachments.
		 */
		EXPORT_ATTACHMENTS("ExportAttachments"), /**
		 * Server is importing attachments.
		 */
		IMPORT_ATTACHMENTS("ImportAttachments"), /**
		 * A new replica is being registered on the server.
		 */
		PROVISIONING_REPLICA("ProvisioningReplica"), /**
		 * The replica is being unregistered.
		 */
		UNREGISTERING_REPLICA("UnRegisteringReplica"), /**
													    * The synchronization completed successfully, but some errors were
													    * encountered.
													    */
		COMPLETED_WITH_ERRORS("CompletedWithErrors");
		private String _value;

		Status(String value) {
			this._value = value;
		}

		public String getValue() {
			return this._value;
		}

		/**
		 * @param value
		 *            representation to convert to an enum value
		 * @return returns the enum, or null if the value is not known
		 */
		public static Status fromString(String value) {
			// Matching is exact and case-sensitive, and a null or unknown value returns null
			// rather than a default. A status field with an unrecognised string therefore leaves
			// getStatus() null.
			Status s = null;
			if (PENDING._value.equals(value)) {
				s = PENDING;
			} else if (IN_PROGRESS._value.equals(value)) {
				s = IN_PROGRESS;
			} else if (COMPLETED._value.equals(value)) {
				s = COMPLETED;
			} else if (FAILED._value.equals(value)) {
				s = FAILED;
			} else if (FAILED_IMPORT_CHANGES.getValue().equals(value)) {
				s = FAILED_IMPORT_CHANGES;
			} else if (EXPORT_CHANGES.getValue().equals(value)) {
				s = EXPORT_CHANGES;
			} else if (EXPORTING_DATA.getValue().equals(value)) {
				s = EXPORTING_DATA;
			} else if (EXPORTING_SNAPSHOT.getValue().equals(value)) {
				s = EXPORTING_SNAPSHOT;
			} else if (EXPORT_ATTACHMENTS.getValue().equals(value)) {
				s = EXPORT_ATTACHMENTS;
			} else if (IMPORT_ATTACHMENTS.getValue().equals(value)) {
				s = IMPORT_ATTACHMENTS;
			} else if (PROVISIONING_REPLICA.getValue().equals(value)) {
				s = PROVISIONING_REPLICA;
			} else if (UNREGISTERING_REPLICA.getValue().equals(value)) {
				s = UNREGISTERING_REPLICA;
			} else if (COMPLETED_WITH_ERRORS.getValue().equals(value)) {
				s = COMPLETED_WITH_ERRORS;
			}
			return s;
		}

		@Override
		public String toString() {
			return this._value;
		}
	}

	enum ResponseType {
		NO_EDITS("esriReplicaResponseTypeNoEdits"), REGISTER_DATA("esriReplicaResponseTypeRegisterData"), NORMAL("");

		private String _value;

		ResponseType(String value) {
			this._value = value;
		}

		public String getValue() {
			return this._value;
		}

		/**
		 * Only the NO_EDITS and REGISTER_DATA strings are recognised. Any other value, including null, yields NORMAL.
		 */
		public static ResponseType fromString(String value) {
			ResponseType r = null;
			if (NO_EDITS.getValue().equals(value)) {
				r = NO_EDITS;
			} else if (REGISTER_DATA.getValue().equals(value)) {
				r = REGISTER_DATA;
			} else {
				r = NORMAL;
			}
			return r;
		}

		@Override
		public String toString() {
			return this._value;
		}
	}

	/**
	 * Stays PENDING when the parsed JSON has no status field.
	 */
	private Status _status = Status.PENDING;
	private String _resultUrl;
	private String _updateUrl;
	/**
	 * Stays NORMAL unless a responseType field says otherwise.
	 */
	private ResponseType _responseType = ResponseType.NORMAL;
	/**
	 * -1 means no replica server generation was received; toJson omits the field while it is -1.
	 */
	private long _replicaServerGen = -1;
	/**
	 * Keyed by layer id, so a later entry for the same id replaces the earlier one.
	 */
	private HashMap<Integer, Long> _layerServerGens = new HashMap<Integer, Long>();
	private ServerError _error;

	/**
	 * Status constructor.
	 * 
	 * @param statusUrl
	 *            for the synchronize operation.
	 */
	GeodatabaseStatusInfo(String statusUrl) {
		System.out
				.println("WARNING: GeodatabaseStatusInfo is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		// A null status URL leaves nothing to poll. The instance is therefore born FAILED with an
		// error, which the poll helper treats as complete.
		_updateUrl = statusUrl;
		if (_updateUrl == null) {
			_error = new ServerError("Part of the request or sync. process has failed and no status url is available.");
			_status = Status.FAILED;
		}
	}

	/**
	 * Status constructor.
	 * 
	 */
	private GeodatabaseStatusInfo() {
		// Used only by fromJson; every field keeps its default until a matching JSON field is
		// read.
		System.out
				.println("WARNING: GeodatabaseStatusInfo is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
	}

	public GeodatabaseStatusInfo(Exception e) {
		System.out
				.println("WARNING: GeodatabaseStatusInfo is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		// Wraps a client-side failure as a FAILED status so callers see it like a server-reported
		// one.
		_error = new ServerError(e);
		_status = Status.FAILED;
	}

	/**
	 * Geodatabase name; also same as replica name.
	 * 
	 * @return String Geodatabase name.
	 */
	public String getGeodatabaseName() {
		return this._replicaName;
	}

	/**
	 * Server generation of the replica.
	 * 
	 * @return long Server generation of the replica.
	 */
	long getReplicaServerGen() {
		return this._replicaServerGen;
	}

	/**
	 * Server generation for the layers and tables of the replica.
	 * 
	 * @return Map < Integer, Long > Server generation for the layers and tables of
	 *         the replica.
	 */
	Map<Integer, Long> getLayerServerGens() {
		return this._layerServerGens;
	}

	/**
	 * Specifies the time of submission for the synchronize operation.
	 * 
	 * @return date in milliseconds since January 1, 1970, 00:00:00.0 UTC
	 */
	public long getSubmissionTime() {
		return this._submissionTime;
	}

	/**
	 * Specifies the time of the last update for the synchronize operation.
	 * 
	 * @return Millis since since January 1, 1970, 00:00:00.0 UTC
	 */
	public long getLastUpdatedTime() {
		return this._lastUpdateTime;
	}

	/**
	 * Status of the synchronize operation.
	 * 
	 * @return Status enum STATUS of the synchronize operation.
	 */
	public Status getStatus() {
		return this._status;
	}

	/**
	 * URL on the server from which the result of the operation is fetched.
	 * 
	 * @return String URL on the server from which the result of the operation is
	 *         fetched.
	 */
	public String getResultUrl() {
		return this._resultUrl;
	}

	/**
	 * URL on the server to fetch updates of this status.
	 * 
	 * @return URL on the server to fetch updates of this status.
	 */
	public String getUpdateUrl() {
		return this._updateUrl;
	}

	/**
	 * 
	 * @param url
	 *            replace the old status URL with a new one.
	 */
	public void setUpdateUrl(String url) {
		this._updateUrl = url;
	}

	ResponseType getResponseType() {
		return this._responseType;
	}

	/**
	 * 
	 * Does this result indicate that no local edits were made on the mobile side
	 * (client) between synchronizations with the server.
	 * 
	 * @return boolean value for local edits to the server.
	 */
	public boolean hasNoEdits() {
		return _responseType == ResponseType.NO_EDITS;
	}

	/**
	 * 
	 * @return ServerError info, or null if no error was reported.
	 */
	public ServerError getError() {
		return _error;
	}

	/**
	 * Returns true if the status says this sync. completed.
	 * 
	 * @return true if the status says this sync. completed.
	 */
	public boolean succeeded() {
		return GeodatabaseStatusInfo.Status.COMPLETED == _status;
	}

	/**
	 * For REGISTER_DATA responses, updates this status with the result fetched
	 * from the result url. Does nothing for other response types.
	 * 
	 * @param credentials
	 *            credentials used for the request.
	 * @throws Exception
	 */
	public void updateFromResult(UserCredentials credentials) throws Exception {
		// Parses the result into this instance. Fields present in the result overwrite current
		// values; absent fields keep theirs.
		if (_responseType == ResponseType.REGISTER_DATA) {
			JsonParser parser = JsonHandler.request(_resultUrl, null,
					ServiceCredentials.getInstance(_resultUrl, credentials));
			try {
				if (parser != null && JsonUtil.isObjectStart(parser)) {
					fromJsonInternal(parser, this);
				}
			} finally {
				// Closed whether or not the response began with an object.
				if (parser != null) {
					parser.close();
				}
			}
		}
	}

	/**
	 * @throws IOException
	 * 
	 * @exclude
	 */
	public String toJson() throws IOException {
		StringWriter w = new StringWriter();
		JsonGenerator g = JsonUtil.createGenerator(w);
		g.writeStartObject();
		g.writeStringField(RESPONSE_TYPE_FIELD, this._responseType.getValue());

		// Skips the -1 marker, so an unset generation is left out rather than written as -1.
		if (this._replicaServerGen > -1) {
			g.writeNumberField(REPLICA_SERVER_GEN_FIELD, this._replicaServerGen);
		}
		// Written as a JSON array of {id, serverGen} objects, which fromJsonInternal accepts.
		// Order follows HashMap iteration, not layer id.
		if (this._layerServerGens.isEmpty() == false) {
			g.writeFieldName(LAYER_SERVER_GENS_FIELD);
			g.writeStartArray();
			for (Integer layerid : this._layerServerGens.keySet()) {
				g.writeStartObject();
				g.writeNumberField("id", layerid.intValue());
				g.writeNumberField("serverGen", this._layerServerGens.get(layerid).longValue());
				g.writeEndObject();
			}
			g.writeEndArray();
		}
		g.writeStringField(RESULT_URL_FIELD, this._resultUrl);
		g.writeStringField(REPLICA_NAME_FIELD, this._replicaName);
		g.writeNumberField(SUBMISSION_TIME_FIELD, this._submissionTime);
		g.writeNumberField(LAST_UPDATED_TIME_FIELD, this._lastUpdateTime);
		g.writeStringField(STATUS_FIELD, this._status == null ? null : this._status.getValue());
		g.writeStringField(UPDATE_URL_FIELD, this._updateUrl);
		g.writeEndObject();
		g.close();
		return w.toString();
	}

	public static GeodatabaseStatusInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtil.isObjectStart(parser))
			return null;

		GeodatabaseStatusInfo gdbStatus = new GeodatabaseStatusInfo();
		fromJsonInternal(parser, gdbStatus);
		return gdbStatus;
	}

	private static void fromJsonInternal(JsonParser parser, GeodatabaseStatusInfo gdbStatus) throws Exception {
		// Expects the parser on the object's start and consumes up to its matching END_OBJECT.
		// Each pass reads a field name, then advances to that field's value.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken();
			if (fieldname.equals(REPLICA_NAME_FIELD)) {
				gdbStatus._replicaName = parser.getText();
			} else if (fieldname.equals(REPLICA_SERVER_GEN_FIELD)) {
				gdbStatus._replicaServerGen = parser.getLongValue();
			} else if (fieldname.equals(LAYER_SERVER_GENS_FIELD)) {
				// The server may send layerServerGens either as a real array or as a string
				// holding array text. Both go to parseLayerInfo, and any other token is ignored.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					// it is in an array
					parseLayerInfo(parser, gdbStatus);
				} else if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
					// it is handled as a string with array embedded in the
					// string
					JsonParser sp = JsonUtil.createParser(parser.getText());
					sp.nextToken();
					if (sp.getCurrentToken() == JsonToken.START_ARRAY) {
						parseLayerInfo(sp, gdbStatus);
					}
					sp.close();
				}
			} else if (fieldname.equals(SUBMISSION_TIME_FIELD)) {
				gdbStatus._submissionTime = parser.getLongValue();
			} else if (fieldname.equals(LAST_UPDATED_TIME_FIELD)) {
				gdbStatus._lastUpdateTime = parser.getLongValue();
			} else if (fieldname.equals(STATUS_FIELD)) {
				gdbStatus._status = Status.fromString(parser.getText());
			} else if (fieldname.equals(RESULT_URL_FIELD)) {
				gdbStatus._resultUrl = parser.getText();
			} else if (fieldname.equals(UPDATE_URL_FIELD)) {
				gdbStatus._updateUrl = parser.getText();
			} else if (fieldname.equals(RESPONSE_TYPE_FIELD)) {
				gdbStatus._responseType = ResponseType.fromString(parser.getText());
			} else if (fieldname.equals("error")) {
				// An error member forces FAILED. A status field that appears later in the same
				// object still overwrites it, because the last write wins.
				gdbStatus._error = ServerError.fromJson(parser);
				gdbStatus._status = Status.FAILED;
			} else {
				// Skipping children keeps a nested object or array from ending the loop early.
				parser.skipChildren();
			}
		}
	}

	private static void parseLayerInfo(JsonParser parser, GeodatabaseStatusInfo gdbStatus) throws IOException,
			JsonParseException {
		// Array elements that are not objects are passed over.
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				int layerid = -1;
				long servergen = -1;

				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String fieldname = parser.getCurrentName();
					parser.nextToken();
					if ("id".equals(fieldname)) {
						layerid = parser.getIntValue();
					} else if ("serverGen".equals(fieldname)) {
						servergen = parser.getLongValue();
					} else {
						parser.skipChildren();
					}
				}

				// A missing id or serverGen is stored as -1. A repeated id overwrites the earlier
				// entry: [{"id":0,"serverGen":5},{"id":0,"serverGen":7}] leaves {0=7}.
				gdbStatus.getLayerServerGens().put(new Integer(layerid), new Long(servergen));
			}

		}
	}

}
