/*
 * Models the server-side status of an asynchronous geodatabase job and converts it to and from
 * JSON. fromJson fills a new instance by calling fromJsonInternal, and updateFromResult calls the
 * same method to merge a fetched result into an existing instance. toJson writes the same field
 * names that fromJsonInternal reads, so a saved status can be parsed again. The two nested enums
 * map the server's strings to constants and back.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GeodatabaseStatus {
	public static enum Status {
		PENDING("Pending"),
		IN_PROGRESS("InProgress"),
		COMPLETED("Completed"),
		FAILED_IMPORT_CHANGES("Failed ImportChanges"),
		EXPORT_CHANGES("ExportChanges"),
		EXPORTING_DATA("ExportingData"),
		EXPORTING_SNAPSHOT("ExportingSnapshot"),
		EXPORT_ATTACHMENTS("ExportAttachments"),
		IMPORT_ATTACHMENTS("ImportAttachments"),
		PROVISIONING_REPLICA("ProvisioningReplica"),
		UNREGISTERING_REPLICA("UnRegisteringReplica"),
		COMPLETED_WITH_ERRORS("CompletedWithErrors");
		
	
		private String _value;
		private Status(String value){
			_value = value;
		}
		
		public String getValue(){
			return _value;
		}
		
		/**
		 * Unrecognised or null input returns null rather than PENDING, so a status parsed from an
		 * unknown string makes getStatus return null.
		 */
		public static Status fromString(String value){
			Status status = null;
			if("Pending".equals(value))
				status = Status.PENDING;
			else if("InProgress".equals(value))
				status = Status.IN_PROGRESS;
			else if("Completed".equals(value))
				status = Status.COMPLETED;
			else if("Failed ImportChanges".equals(value))
				status = Status.FAILED_IMPORT_CHANGES;
			else if("ExportChanges".equals(value))
				status = Status.EXPORT_CHANGES;
			else if("ExportingData".equals(value))
				status = Status.EXPORTING_DATA;
			else if("ExportingSnapshot".equals(value))
				status = Status.EXPORTING_SNAPSHOT;
			else if("ExportAttachments".equals(value))
				status = Status.EXPORT_ATTACHMENTS;
			else if("ImportAttachments".equals(value))
				status = Status.IMPORT_ATTACHMENTS;
			else if("ProvisioningReplica".equals(value))
				status = Status.PROVISIONING_REPLICA;
			else if("UnRegisteringReplica".equals(value))
				status = Status.UNREGISTERING_REPLICA;
			else if("CompletedWithErrors".equals(value))
				status = Status.COMPLETED_WITH_ERRORS;
			return status;
		}
		
		@Override
		public String toString(){
			return _value;
		}
	}
	
	public static enum ResponseType {
		NO_EDITS("esriReplicaResponseTypeNoEdits"),
		REGISTER_DATA("esriReplicaResponseTypeRegisterData"),
		NORMAL("");
		
		private String _value;
		private ResponseType(String value){
			_value = value;
		}
		
		public String getValue(){
			return _value;
		}
		
		/**
		 * Any string other than the two known ones, including null, maps to NORMAL, so unlike
		 * Status.fromString this method never returns null.
		 */
		public static ResponseType fromString(String value){
			ResponseType type = null;
			if("esriReplicaResponseTypeNoEdits".equals(value))
				type = ResponseType.NO_EDITS;
			else if("esriReplicaResponseTypeRegisterData".equals(value))
				type = ResponseType.REGISTER_DATA;
			else
				type = ResponseType.NORMAL;
			return type;
		}
		@Override
		public String toString(){
			return _value;
		}
	}
	
	private static final String RESPONSE_TYPE_FIELD = "responseType";
	private static final String REPLICA_NAME_FIELD = "replicaName";
	private static final String SUBMISSION_TIME_FIELD = "submissionTime";
	private static final String LAST_UPDATED_TIME_FIELD = "lastUpdatedTime";
	private static final String STATUS_FIELD = "status";
	private static final String RESULT_URL_FIELD = "resultUrl";
	private static final String UPDATE_URL_FIELD = "updateUrl";
	private static final String LAYER_SERVER_GENS_FIELD = "layerServerGens";
	private static final String REPLICA_SERVER_GEN_FIELD = "replicaServerGen";
	
	
	/**
	 * This returns null when JsonUtil.isObjectStart reports no content. Otherwise it reads fields
	 * until the closing END_OBJECT.
	 */
	public static GeodatabaseStatus fromJson(JsonParser jsonParser) throws Exception{
		if(!JsonUtil.isObjectStart(jsonParser)){
			return null;
		}
		
		GeodatabaseStatus geodatabaseStatus = new GeodatabaseStatus();
		fromJsonInternal(jsonParser, geodatabaseStatus);
		return geodatabaseStatus;
	}
	
	
	/**
	 * Apart from the update URL, every field keeps its declared default: PENDING, NORMAL, a
	 * generation of -1 and an empty layer map.
	 */
	GeodatabaseStatus(String updateUrl){
		this._updateUrl = updateUrl;
	}
	
	private GeodatabaseStatus() {
		
	}

	private String _replicaName;
	private long _submissionTime;
	private long _lastUpdateTime;
	private Status _status = Status.PENDING;
	private String _resultUrl;	
	private String _updateUrl;
	private ResponseType _responseType = ResponseType.NORMAL;
	/**
	 * -1 means no replica generation has been read, and toJson leaves the field out while it is
	 * not above -1.
	 */
	private long _replicaServerGen = -1;
	private HashMap<Integer,Long> _layerServerGens = new HashMap<Integer, Long>();
	
	public String getGeodatabaseName(){
		return this._replicaName;
	}
	
	public long getReplicaServerGen(){
		return this._replicaServerGen;
	}
	
	/**
	 * Returns the live map rather than a copy; parseLayerInfo adds entries through this getter,
	 * and outside changes alter what toJson writes.
	 */
	public Map<Integer, Long> getLayerServerGens(){
		return this._layerServerGens;
	}
	
	public long getSubmissionTime(){
		return this._submissionTime;
	}
	
	public long getLastUpdatedTime(){
		return this._lastUpdateTime;
	}
	
	public Status getStatus(){
		return this._status;
	}
	
	public String getResultUrl(){
		return this._resultUrl;
	}
	
	public String getUpdateUrl(){
		return this._updateUrl;
	}
	
	public void setUpdateUrl(String value){
		this._updateUrl = value;
	}
	
	public ResponseType getResponseType(){
		return this._responseType;
	}
	
	/**
	 * Only a REGISTER_DATA response triggers a request; for any other type this method returns
	 * without doing anything. Fields present in the result overwrite this instance, absent fields
	 * keep their values, and layer generations are added to the existing map, where an equal id
	 * replaces the old value.
	 */
	public void updateFromResult(UserCredentials credentials) throws Exception{ 
		if(this._responseType == ResponseType.REGISTER_DATA){
			JsonParser jsonParser = null;
	
			jsonParser = JsonHandler.request(_resultUrl,
					(Map) null, ServiceCredentials.getInstance(_resultUrl,credentials));

			try {
				// If no parser is returned or the response is not an object, the status is left
				// unchanged; the finally block closes the parser even when parsing throws.
				if(jsonParser != null && JsonUtil.isObjectStart(jsonParser)){
					fromJsonInternal(jsonParser, this);
				}
			} finally {
				if(jsonParser != null){
					jsonParser.close();
				}
			}
		}
	}
	
	public String toJson() throws IOException{
		StringWriter writer = new StringWriter();
		JsonGenerator jsonWriter = JsonUtil.createGenerator(writer);
		jsonWriter.writeStartObject();
		jsonWriter.writeStringField(RESPONSE_TYPE_FIELD,this._responseType.getValue());
		if(this._replicaServerGen > -1)
			jsonWriter.writeNumberField(REPLICA_SERVER_GEN_FIELD,this._replicaServerGen);
		
		if(!this._layerServerGens.isEmpty()){
			jsonWriter.writeFieldName(LAYER_SERVER_GENS_FIELD);
			jsonWriter.writeStartArray();
			// HashMap iteration order is unspecified, so the order of the layerServerGens array
			// can differ between runs.
			for(Integer key : this._layerServerGens.keySet()){
				jsonWriter.writeStartObject();
				jsonWriter.writeNumberField("id", (int) key);
				jsonWriter.writeNumberField("serverGen", this._layerServerGens.get(key));
				jsonWriter.writeEndObject();
			}
			jsonWriter.writeEndArray();
		}
		
		jsonWriter.writeStringField(RESULT_URL_FIELD, this._resultUrl);
		jsonWriter.writeStringField(REPLICA_NAME_FIELD, this._replicaName);
		jsonWriter.writeNumberField(SUBMISSION_TIME_FIELD, this._submissionTime);
		jsonWriter.writeNumberField(LAST_UPDATED_TIME_FIELD, this._lastUpdateTime);
		// A null status, which Status.fromString can produce, is written as a null value instead
		// of throwing.
		jsonWriter.writeStringField(STATUS_FIELD, this._status == null ? null : this._status.getValue());
		jsonWriter.writeStringField(UPDATE_URL_FIELD, this._updateUrl);
		jsonWriter.writeEndObject();
		jsonWriter.close();
	    return writer.toString();	
	}
	
	/**
	 * Expects the parser to sit on the START_OBJECT of the status. Each pass takes a field name,
	 * moves to its value and stores it, and the loop ends at the matching END_OBJECT. For unknown
	 * fields, skipChildren jumps over nested objects or arrays, so the loop stays at the top
	 * level.
	 */
	private static void fromJsonInternal(JsonParser jsonParser, GeodatabaseStatus gdb) throws IOException, JsonParseException {
		while(jsonParser.nextToken() != JsonToken.END_OBJECT){
			String fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if(fieldName.equals(REPLICA_NAME_FIELD)){
				gdb._replicaName = jsonParser.getText();
			}
			else if(fieldName.equals(REPLICA_SERVER_GEN_FIELD)){
				gdb._replicaServerGen = jsonParser.getLongValue();
			}
			else if(fieldName.equals(LAYER_SERVER_GENS_FIELD)){
				// the layer generations may come as an array or as a JSON string holding the array
				if(jsonParser.getCurrentToken() == JsonToken.START_ARRAY){
					parseLayerInfo(jsonParser, gdb);
				}else if(jsonParser.getCurrentToken() == JsonToken.VALUE_STRING){
					// For a string value such as "[{\"id\":3,\"serverGen\":12}]", a second parser
					// reads the text, and anything that does not start with an array is ignored.
					JsonParser parserTemp = JsonUtil.createParser(jsonParser.getText());
					parserTemp.nextToken();
					if(parserTemp.getCurrentToken() == JsonToken.START_ARRAY){
						parseLayerInfo(parserTemp, gdb);
					}
					parserTemp.close();
				}
			}
			else if(fieldName.equals(SUBMISSION_TIME_FIELD)){
				gdb._submissionTime = jsonParser.getLongValue();
			}
			else if(fieldName.equals(LAST_UPDATED_TIME_FIELD)){
				gdb._lastUpdateTime = jsonParser.getLongValue();
			}
			else if(fieldName.equals(STATUS_FIELD)){
				gdb._status = Status.fromString(jsonParser.getText());
			}
			else if(fieldName.equals(RESULT_URL_FIELD)){
				gdb._resultUrl = jsonParser.getText();
			}
			else if(fieldName.equals(UPDATE_URL_FIELD)){
				gdb._updateUrl = jsonParser.getText();
			}
			else if(fieldName.equals(RESPONSE_TYPE_FIELD)){
				gdb._responseType = ResponseType.fromString(jsonParser.getText());
			}
			else {
				jsonParser.skipChildren();
			}
		}
	}
	
	/**
	 * Expects the parser on the START_ARRAY and reads until its END_ARRAY, passing over scalar
	 * elements. Each object becomes one map entry.
	 */
	private static void parseLayerInfo(JsonParser jsonParser, GeodatabaseStatus gdb) throws IOException,
	JsonParseException {
		while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
			if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
				// A missing id or serverGen stays -1; for example, {"serverGen":7} stores -1
				// mapped to 7. If two objects share an id, the later one wins.
				int layerId = -1;
				long layerSvrGen = -1;
				while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
					String fieldname = jsonParser.getCurrentName();
					jsonParser.nextToken();
					if ("id".equals(fieldname)) {
						layerId = jsonParser.getIntValue();
					} else if("serverGen".equals(fieldname))  {
						layerSvrGen = jsonParser.getLongValue();
					}else{
						jsonParser.skipChildren();
					}
				}
				gdb.getLayerServerGens().put(new Integer(layerId), new Long(layerSvrGen));
			}
		}
	}
	
}
