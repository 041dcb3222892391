package com.esri.core.extensions;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.value.Layer;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.corebounce.util.TextUtilities;

public class FeatureService implements AbstractUpdate.IUpdateFactory
{
	public enum SyncDirection { download, upload, bidirectional, snapshot }
	
	/**
	 * Extent and feature count of one layer, as returned by a count/extent query. The extent is
	 * null if the server did not report one.
	 */
	public static class LayerInfo 
	{
		public final Layer layer;
		public final MapGeometry extent;
		public final int featureCount;
		
		public LayerInfo(Layer layer, MapGeometry extent, int featureCount)
		{
			this.layer        = layer;
			this.extent       = extent;
			this.featureCount = featureCount;
		}
	}
	
	public static final String SHARED_REPLICA_NAME         = "CityEngine";
	public static final String SHARED_REPLICA_WITH_ENVELOPE_NAME = "CityEngineEnv";
	
	static final String MAX_RECORD_COUNT                   = "maxRecordCount";
	static final String REPLICA_ID                         = "replicaId";
	static final String SERVER_GEN                         = "serverGen";
	static final String ID                                 = "id";
	static final String LAYERS                             = "layers";
	static final String EXTENT                             = "extent";
	static final String DEFAULT_CAPABILITIES               = "Create,Delete,Query,Update,Editing,Sync";
	static final String CAPABILITIES                       = "capabilities";
	static final String ALLOW_GEOMETRY_UPDATES             = "allowGeometryUpdates";
	static final String REPLICA_NAME                       = "replicaName";
	static final String F                                  = "f";
	static final String JSON                               = "json";	
	static final String EDITS                              = "edits";
	static final String WHERE                              = "where";
	static final String DEFAULT_WHERE_CLAUSE               = "1=1";
	static final String TRUE                               = "true";
	static final String USE_FILTER                         = "useFilter";
	
	//layer and service properties
	private int maxRecordCount;
	private MapGeometry fullExtent;
	private List<Layer> layers;
	private Map<Integer,Layer> tableOrLayerDetails = new HashMap<Integer,Layer>();
	private List<Layer> tables;
	private boolean syncEnabled;
	private boolean supportsPerLayerSync;
	
	//service properties
	private String serviceItemId;
	private String url;
	private SpatialReference spatialReference;
	private String currentVersion;
	private ServiceCredentials credentials;
	
	public int getMaxRecordCount() 
	{
		return maxRecordCount;
	}

	/**
	 * Returns the feature layers of this service.
	 * @see FeatureService#getTables()
	 */
	public List<Layer> getLayers() 
	{
		return layers;
	}

	/**
	 * Returns the layer details of all tables.
	 * @see FeatureService#getLayers()
	 */
	public List<Layer> getTables() 
	{
		return tables;
	}

	/**
	 * Returns the layer with the specified id.
	 * @see FeatureService#getLayerOrTable(String)
	 */
	public Layer getLayer(int layerId) 
	{
		// Linear search over the feature layers only; tables are not checked. Returns null if no
		// layer has the id.
		for (Layer layer : layers)
			if (layer.getId() == layerId)
				return layer;
		return null;
	}

	/**
	 * Returns the layer or table with the specified name.
	 * @see FeatureService#getLayer(int)
	 */
	public Layer getLayerOrTable(final String name) 
	{
		// Tables are searched before layers, so a table wins over a layer with the same name.
		// Throws NoSuchElementException if neither has that name.
		return Stream.concat(getTables().stream(), getLayers().stream()).filter(l -> name.equals(l.getName())).findFirst().get();
	}

	/**
	 * Get details for a table/layer given its layerId.  If the details have previously
	 * been fetched, return the saved details.  Otherwise, fetch and store.
	 */
	public Layer getTableOrLayerDetails(int layerId) throws Exception
	{
		// Cached entries also come from fetchAllLayerDetails, which fills this map for every layer
		// it returns.
		Layer detail = tableOrLayerDetails.get(layerId);
		if (detail == null)
		{
			detail = fetchLayerDetails(layerId);
			tableOrLayerDetails.put(layerId, detail);
		}
		return detail;
	}
	
	/**
	 * Returns the feature service extent.
	 */
	public MapGeometry getFullExtent() 
	{
		return fullExtent;
	}

	/**
	 * Returns true if this service supports synchronizing edits and retrieval of decltas.
	 */
	public boolean isSyncEnabled() 
	{
		return syncEnabled;
	}
	
	/**
	 * Returns true if this service supports replica creation and registration per layer.
	 */
	public boolean supportsPerLayerSync()
	{
		return supportsPerLayerSync;
	}

	/**
	 * Returns the service URL.
	 */
	public String getUrl() 
	{
		return url;
	}

	/**
	 * Returns the spatial reference of the feature service geometries.
	 */
	public SpatialReference getSpatialReference() 
	{
		return spatialReference;
	}

	protected void setSpatialReference(SpatialReference spatialReference) 
	{
		this.spatialReference = spatialReference;
	}

	/**
	 * Get the id of the associated service item or null if there is none.
	 */
	public String getServiceItemId()
	{
		return serviceItemId;
	}

	/**
	 * Get extent and feature count of the feature layer.
	 * @param layer the layer for which the information is queried
	 * @param extent the extent to filter the result with. If null, the entire layer is queried.
	 * @param where the optional SQL where filter
	 */
	public LayerInfo queryLayerInfo(Layer layer, MapGeometry extent, String where) throws Exception
	{
		String queryUrl = url + "/" + layer.getId() + "/query";
		Map<String,String> param = new HashMap<String,String>();
		
		addQueryParams(param, extent, where);
		param.put("returnCountOnly", TRUE);
		param.put("returnExtentOnly", TRUE);
		
		JsonParser jp = JsonHandler.request(queryUrl, param, credentials);
		// A response that is not a JSON object is an error. A missing count stays 0 and a missing
		// extent stays null.
		if (!JsonUtil.isObjectStart(jp))
			throw new IOException();
		
		int count = 0;
		MapGeometry queriedExtent = null;
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String name = jp.getCurrentName();
			jp.nextToken();
			if (name.equals("count"))
				count = jp.getValueAsInt();
			else if (EXTENT.equals(name))
				queriedExtent = JsonUtil.parseMapGeometry(jp);
			else
				jp.skipChildren();
		}
		return new LayerInfo(layer, queriedExtent, count);
	}

	
	private void addQueryParams(Map<String,String> param, MapGeometry extent, String where) throws IOException
	{
		if (extent != null)
		{
			addQueryGeometry(param, extent);
			// With an extent, a where clause is added only if one is given; the geometry alone
			// filters.
			if (where != null)
				param.put(WHERE, where);
		}
		else
		{
			// A where clause is always sent when there is no extent. "1=1" selects every feature.
			param.put(WHERE, where != null ? where : DEFAULT_WHERE_CLAUSE);
		}
	}
	
	private void addQueryGeometry(Map<String,String> param, MapGeometry extent) throws IOException
	{
		param.put("geometry", GeometryEngine.geometryToJson(null, extent.getGeometry()));
		param.put("geometryType", JsonUtil.toGeometryType(extent.getGeometry().getType()));
		param.put("inSR", extent.getSpatialReference().toJson());
	}
	
	/**
	 * Download or synchronize layer data from the server.
	 * @param layerDetails the layerId specifies the layer to get data for
	 * @param extent the optional extent filter
	 * @param where the optional additional SQL where filter
	 */
	public List<FeatureSet> fetchLayerData(LayerInfo layerDetails, MapGeometry extent, String where) throws Exception
	{
		String queryUrl = url + "/" + layerDetails.layer.getId() + "/query";
		Map<String,String> parameters = new HashMap<String,String>();
		addQueryParams(parameters, extent, where);

		parameters.put("outFields", "*");
		parameters.put("returnZ", TRUE);
		parameters.put("resultRecordCount", Integer.toString(maxRecordCount));
		if (layerDetails.layer.getGeometryType() == Geometry.Type.MULTIPATCH)
			parameters.put("multipatchOption", "stripMaterials");
		
		List<FeatureSet> featureSets = new ArrayList<FeatureSet>();
		int resultOffset = 0;
		// Always sends at least one request, even when featureCount is 0. Example: maxRecordCount
		// 1000 and featureCount 2500 give offsets 0, 1000 and 2000, so three requests and three
		// FeatureSets.
		do
		{
			parameters.put("resultOffset", Integer.toString(resultOffset));
			resultOffset += maxRecordCount;
			JsonParser jsonData = JsonHandler.request(queryUrl, parameters, credentials);
			FeatureSet featureSet = FeatureSet.fromJson(jsonData);
			featureSets.add(featureSet);
		} while (resultOffset < layerDetails.featureCount);
		
		return featureSets;
	}
	
	/**
	 * Download or synchronize table data from the server.
	 * @param layerDetails the layerId specifies the table to get data for
	 * @param where the optional additional SQL where filter
	 */
	public TableData fetchTableData(LayerInfo layerDetails, String where, String... outFieldNames) throws Exception
	{
		String queryUrl = url + "/" + layerDetails.layer.getId() + "/query";
		Map<String,String> parameters = new HashMap<String,String>();
		addQueryParams(parameters, null, where);
		// Geometry is left out only for layers that have a geometry type; pure tables do not get
		// the parameter.
		if (layerDetails.layer.getGeometryType() != null)
			parameters.put("returnGeometry", "false");
		// An empty field list requests all fields ("*").
		parameters.put("outFields", outFieldNames.length == 0 ? "*" : TextUtilities.toString("", ",", "", outFieldNames, 0));
		parameters.put("resultRecordCount", Integer.toString(maxRecordCount));
		
		TableData tableData = new TableData();
		int resultOffset = 0;
		// Same paging as fetchLayerData. Every page is accumulated into the single tableData
		// instance.
		do
		{
			parameters.put("resultOffset", Integer.toString(resultOffset));
			resultOffset += maxRecordCount;
			JsonParser jsonData = JsonHandler.request(queryUrl, parameters, credentials);
			TableData.fromJson(jsonData, tableData);
		} while (resultOffset < layerDetails.featureCount);
		
		return tableData;
	}

	/**
	 * Get the details for one layer.
	 */
	private Layer fetchLayerDetails(int layerId) throws Exception
	{
		String layersUrl = url + "/" + layerId;
		JsonParser jsonData = JsonHandler.request(layersUrl, new HashMap<String,String>(), credentials);
		return Layer.fromJson(jsonData);
	}

	/**
	 * Get details for all layers and tables.
	 */
	public List<Layer> fetchAllLayerDetails() throws Exception
	{
		String layersUrl = url + "/layers";
		JsonParser jsonData = JsonHandler.request(layersUrl, new HashMap<String,String>(), credentials);
		// Stays null if the response is not an object or has no "layers" or "tables" member.
		List<Layer> layers = null;
		
		if (JsonUtil.isObjectStart(jsonData))
		{
			while (jsonData.nextToken() != JsonToken.END_OBJECT)
			{
				String name = jsonData.getCurrentName();
				jsonData.nextToken();
				if (name.equals(LAYERS) || name.equals("tables"))
				{
					List<Layer> found = layerListFromJson(jsonData);
					if (layers == null)
						layers = found;
					else
						layers.addAll(found);
					for (Layer layer : found)
						tableOrLayerDetails.put(layer.getId(), layer);
				}
				else
					jsonData.skipChildren();
			}
		}
		return layers;
	}

	/**
	 * Get all registered replicas. 
	 */
	public List<SyncData> getReplicas() throws Exception
	{
		String replicasUrl = url + "/replicas";
		JsonParser jsonData = JsonHandler.request(replicasUrl, new HashMap<String,String>(), credentials);
		List<SyncData> result = new ArrayList<SyncData>();

		// A response that is not a JSON array yields an empty list rather than an error.
		if (jsonData.getCurrentToken() == JsonToken.START_ARRAY)
		{
			while (jsonData.nextToken() != JsonToken.END_ARRAY)
				result.add(SyncData.fromJson(jsonData, this));
		}
		return result;
	}

	/**
	 * Find an existing replica of this feature service matching a given filter.
	 * @param name the replica name to match, optionally followed by an underscore and a hexadecimal suffix.
	 * @param extent the replica mask to match. If null, only replicas without a geometry filter or mask match.
	 */
	public ReplicaInfo findReplica(String name, MapGeometry extent) throws Exception
	{
		// The name is compiled as a regular expression as given, and matches() must cover the
		// whole replica name. With the name "CityEngine", "CityEngine" and "CityEngine_1a2F"
		// match, but "CityEngineEnv" does not.
		Pattern pattern = Pattern.compile(name + "(_\\p{XDigit}+)?");
		for (SyncData replica : getReplicas())
			if (pattern.matcher(replica.getReplicaName()).matches()) 
			{
				// Each name match costs one extra request for the replica details. The first
				// replica that passes the extent test is returned.
				ReplicaInfo replicaInfo = getReplicaInfo(replica.getReplicaId());
				boolean hasGeometryFilter = false;
				
				for (ReplicaInfo.ReplicaLayerInfo layerInfo : replicaInfo.getLayerInfos().values())
					hasGeometryFilter |= layerInfo.useGeometryFilter(); 
				
				if (extent != null)
				{
					// With an extent, both the geometry and the spatial reference must equal the
					// replica's stored geometry.
					if ((replicaInfo.getGeometry() != null) && extent.getGeometry().equals(replicaInfo.getGeometry().getGeometry()) &&
						JsonUtil.compareSpatialReference(extent.getSpatialReference(), replicaInfo.getGeometry().getSpatialReference()))
						return replicaInfo;
				}
				else
				{
					// Without an extent, a replica qualifies if none of its layers uses a geometry
					// filter or if it has no stored geometry.
					if (!hasGeometryFilter || (replicaInfo.getGeometry() == null))
						return replicaInfo;
				}
			}
		return null;
	}

	/**
	 * Create a server side replica for the data described by the list of layers, the geometry filter.
	 * @param replicaName the name of the new replica
	 * @param layers the layers to create the replica from
	 * @param geometry the geometry filter
	 * @param async if true, the replica creation will be processed asynchronously. 
	 * 				If false, the method will block until the replica creation has completed.
	 */
	public SyncData createReplica(String replicaName, List<Layer> layers, MapGeometry geometry, boolean async) throws Exception
	{
		String createUrl = url + "/createReplica";
		Map<String,String> parameters = new HashMap<String,String>();

		StringBuilder layerStr = new StringBuilder();
		for (Layer layer : layers)
		{
			layerStr.append(layer.getId());
			layerStr.append(',');
		}
		
		// Drops the trailing comma, e.g. "3,5," becomes "3,5". The layer list must not be empty,
		// or the length becomes -1 and setLength throws.
		layerStr.setLength(layerStr.length() - 1);
		
		parameters.put("layers", layerStr.toString());
		
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonUtil.getJsonGenerator(writer);
		generator.writeStartObject();
		for (Layer layer : layers) 
		{
			generator.writeObjectFieldStart(Integer.toString(layer.getId()));
			generator.writeStringField("queryOption", geometry == null ? "all" : USE_FILTER);
			generator.writeBooleanField("useGeometry", geometry != null);
			generator.writeBooleanField("includeRelated", false);
			generator.writeEndObject();
		}
		
		generator.writeEndObject();
		generator.close();
		parameters.put("layerQueries", writer.toString());
		
		parameters.put(REPLICA_NAME, replicaName);
		
		parameters.put("syncModel", "perLayer");
		
		//without a geometry filter, an empty envelope is sent
		if (geometry == null)
		{
			parameters.put("geometryType", "esriGeometryEnvelope");
			parameters.put("geometry", "0,0,0,0");
		}
		else
		{
			addQueryGeometry(parameters, geometry);
		}

		addDefaultReplicaRequestParameters(parameters, async);
		return SyncData.fromJson(JsonHandler.post(createUrl, parameters, credentials, false, async), this);
	}

	/**
	 * Create a new replica from a reference replica.
	 * @param replicaName the name of the new replica
	 * @param refReplicaId the id of the reference replica
	 * @param layerServerGens server generations at the time the reference replica was created.
	 */
	public SyncData createReplicaFromReference(String replicaName, String refReplicaId, Map<Integer,Long> layerServerGens) throws Exception
	{
		String createUrl = url + "/createReplica";
		Map<String,String> parameters = new HashMap<String,String>();
		
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonUtil.getJsonGenerator(writer);
		generator.writeStartObject();
		
		{
			generator.writeObjectFieldStart("registerExistingData");
			
			generator.writeStringField("refReplicaId", refReplicaId);
			generator.writeArrayFieldStart("refLayerServerGens");
			for (Map.Entry<Integer,Long> serverGen : layerServerGens.entrySet())
	        {
	        	generator.writeStartObject();
	        		generator.writeNumberField(ID, serverGen.getKey());
	        		generator.writeNumberField(SERVER_GEN, serverGen.getValue());
	        	generator.writeEndObject();
	        }
			generator.writeEndArray();

			generator.writeEndObject();
		}
		
		generator.writeEndObject();
		generator.close();
		parameters.put("replicaOptions", writer.toString());
		
		parameters.put(REPLICA_NAME, replicaName);
		
		addDefaultReplicaRequestParameters(parameters, false);
		return SyncData.fromJson(JsonHandler.post(createUrl, parameters, credentials), this);
	}
	
	/**
	 * Initiate a server side asynchronous synchronization of a replica.
	 * @param replicaInfo the replica to synchronize
	 * @param syncDirection the direction to synchronize data.
	 */
	public SyncData synchronizeReplica(ReplicaInfo replicaInfo, SyncDirection syncDirection) throws Exception
	{
		// Only download and snapshot are accepted; the other two directions fail before any
		// request is made.
		if ((syncDirection == SyncDirection.bidirectional) || (syncDirection == SyncDirection.upload))
			throw new UnsupportedOperationException("synchronizeReplica with direction 'bidirectional' or 'upload' is not yet supported");
		
		String synchronizeUrl = url + "/synchronizeReplica";
		Map<String,String> parameters = new HashMap<String,String>();
		
		addDefaultReplicaRequestParameters(parameters, false);
		parameters.put("returnIdsForAdds", TRUE);
		parameters.put("replicaID", replicaInfo.getReplicaId());
		parameters.put("syncLayers", createSyncLayersParam(replicaInfo, syncDirection));
		
		SyncData syncData = SyncData.fromJson(JsonHandler.post(synchronizeUrl, parameters, credentials), this);
		
		if (syncData == null)
			throw new IOException("An unspecified error occurred while synchronizing");
		
		return syncData;
	}

	private void addDefaultReplicaRequestParameters(Map<String,String> parameters, boolean async)
	{
		// Async requests and on-premise servers get a URL transport. Only synchronous requests to
		// hosted services get embedded data.
		parameters.put("transportType", (async || isOnPremise()) ? "esriTransportTypeUrl" : "esriTransportTypeEmbedded");
		parameters.put("async", Boolean.toString(async));
		parameters.put("dataFormat", JSON);
		parameters.put(F, JSON);
	}

	/**
	 * Execute attribute and/or geometry edits on features and with attachments.
	 * @param updates the queued operations
	 * @return the list of corresponding results for each layer
	 */
	public Collection<AbstractUpdate<?>> applyEdits(List<? extends AbstractUpdate<?>> updates) throws Exception
	{
		String applyEditsUrl = url + "/applyEdits";
		Map<String,String> parameters = new HashMap<String,String>();
		
		parameters.put(F, JSON);
		parameters.put("useGlobalIds", TRUE);

		//work on sublist to be able to handle upload errors (exceeding size or timeout)
		List<AbstractUpdate<?>> updateCopy = new ArrayList<AbstractUpdate<?>>(updates.size());
		for (AbstractUpdate<?> update : updates)
			updateCopy.add(update.clone());
		
		//initial max sizes of edit and attachment upload
		int maxEditCount = 2500;
		int maxByteSize = 2500 * 500;
		
		//parse each response and gather the results for each layer
		Map<Integer,AbstractUpdate<?>> resultsForLayers =  new HashMap<Integer,AbstractUpdate<?>>();
		
		while (updateCopy.size() > 0)
		{
			StringWriter writer = new StringWriter();
			JsonGenerator generator = JsonUtil.getJsonGenerator(writer);
			generator.writeStartArray();
			List<AbstractUpdate<?>> toWrite = new ArrayList<AbstractUpdate<?>>();
			Iterator<AbstractUpdate<?>> iterator = updateCopy.iterator();
			while (iterator.hasNext())
			{
				AbstractUpdate<?> modifications = iterator.next();
				
				//returns the modifications not written to json
				AbstractUpdate<?> unwritten = modifications.toJson(generator, false, maxEditCount, maxByteSize);
				toWrite.add(unwritten);
				// A fully written update leaves the queue. A partly written one stops the batch,
				// and its remainder goes first in the next request.
				if (modifications.isEmpty())
					iterator.remove();
				else
					break;
			}
			generator.writeEndArray();
			generator.close();
			// The same parameter map is reused for every batch; only the edits entry is
			// overwritten.
			parameters.put(EDITS, writer.toString());
			try
			{
				for (AbstractUpdate<?> results : parseApplyEditsResponse(JsonHandler.post(applyEditsUrl, parameters, credentials)))
				{
					// One request can return results for a layer already seen in an earlier batch.
					// They are merged so each layer id maps to a single combined result.
					AbstractUpdate<?> combined = resultsForLayers.get(results.getLayerId());
					if (combined != null)
						combined.mergeResults(results);
					else
						resultsForLayers.put(results.getLayerId(), results);
				}
			}
			catch (EsriServiceException | SocketTimeoutException e)
			{
				//try to resend only the edits which have not been sent already
				if (maxEditCount > 625 && (e instanceof SocketTimeoutException || "Internal Server Error".equals(e.getMessage())))
				{
					// Puts the entries collected for the failed batch back into the queue so they
					// are sent again under the halved limits.
					updateCopy.addAll(toWrite);
					maxEditCount /= 2;
					maxByteSize /= 2;
				}
				else
					throw e;
			}
		}
		
		return resultsForLayers.values();
	}
	
	private List<AbstractUpdate<?>> parseApplyEditsResponse(JsonParser jsonData) throws IOException, JsonParseException, Exception
	{
		List<AbstractUpdate<?>> results = new ArrayList<AbstractUpdate<?>>();
		
		// Anything other than an array is an error. Null per-layer results are skipped.
		if (jsonData.getCurrentToken() == JsonToken.START_ARRAY)
		{
			while (jsonData.nextToken() != JsonToken.END_ARRAY)
			{
				AbstractUpdate<?> result = AbstractUpdate.fromJsonApplyEdits(jsonData, this);
				if (result != null)
					results.add(result);
			}
		}
		else
			throw new IOException("An unspecified error occurred while synchronizing");
		return results;
	}

	/**
	 * Get the current state of a replica asynchronously created or synched.
	 * @param replicaId the id of the replica to query.
	 */
	public ReplicaInfo getReplicaInfo(String replicaId) throws Exception
	{
		String replicaUrl = url + "/replicas/" + replicaId;
		return ReplicaInfo.fromJson(JsonHandler.request(replicaUrl, new HashMap<String,String>(), credentials));
	}

	/**
	 * Delete the server replica referenced by the given id. 
	 * @param replicaId the id of the replica to delete.
	 */
	public void unregisterReplica(String replicaId) throws Exception
	{
		String unregisterUrl = url + "/unRegisterReplica";
		Map<String,String> param = new HashMap<String,String>();
		
		param.put(REPLICA_ID, replicaId);
		JsonHandler.post(unregisterUrl, param, credentials);
	}
	
	private String createSyncLayersParam(ReplicaInfo replicaInfo, SyncDirection syncDirection) throws IOException
	{
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonUtil.getJsonGenerator(writer);
		generator.writeStartArray();
		for (Map.Entry<Integer,Long> serverGen : replicaInfo.getLayerServerGens().entrySet())
        {
        	generator.writeStartObject();
        		generator.writeNumberField(ID, serverGen.getKey());
        		generator.writeNumberField(SERVER_GEN, serverGen.getValue());
        		// The enum constant name is sent as is, e.g.
        		// [{"id":0,"serverGen":42,"syncDirection":"download"}].
        		generator.writeStringField("syncDirection", syncDirection.toString());
        	generator.writeEndObject();
        }
		generator.writeEndArray();
        generator.close();
		return writer.toString();
	}

	/**
	 * Adds child layers to the feature service definition and assigns the ids returned by the server.
	 */
	public List<Layer> addLayers(List<Layer> newLayers) throws Exception
	{
		StringWriter writer = new StringWriter();
		JsonGenerator generator = JsonHandler.getJsonFactory().createJsonGenerator(writer);
		generator.writeStartObject();
		generator.writeArrayFieldStart(LAYERS);
		for (Layer layer : newLayers)
			layerToJson(generator, layer);
		generator.writeEndArray();
		generator.writeEndObject();
		generator.close();
		
		//send data to the feature service
		Map<String,String> queryParams = new HashMap<String,String>();
		queryParams.put("addToDefinition", writer.toString());
		JsonParser result = JsonHandler.post(getAdminUrl() + "/addToDefinition", queryParams, credentials);
		
		//assign the newly assigned layer ids
		while (result.nextToken() != JsonToken.END_OBJECT)
		{
			String name = result.getCurrentName();
			result.nextToken();
			if (name.equals(LAYERS))
			{			
				// Returned ids are assigned by position. The i-th object in the response's layers
				// array sets the id of newLayers.get(i), so the response must list layers in
				// request order.
				int i = 0;
				if (result.getCurrentToken() == JsonToken.START_ARRAY)
				{
					while (result.nextToken() != JsonToken.END_ARRAY)
					{
						while (result.nextToken() != JsonToken.END_OBJECT)
						{
							String subName = result.getCurrentName();
							result.nextToken();
							if (subName.equals(ID))
								newLayers.get(i).setId(result.getIntValue());
							else
								result.skipChildren();
						}
						i++;
					}
				}
			}
			else
				result.skipChildren();
		}
		// The added layers, now carrying server ids, are appended to this service's layer list.
		layers.addAll(newLayers);
		
		return newLayers;
	}
	
	private String getAdminUrl()
	{
		// Changes only the "/rest/services/" segment to "/rest/admin/services/"; a URL without
		// that segment is returned unchanged.
		return url.replace("/rest/services/", "/rest/admin/services/");
	}
	
	private void layerToJson(JsonGenerator generator, Layer layer) throws Exception
	{
		generator.writeStartObject();
		generator.writeStringField("name", layer.getName());
		generator.writeStringField("type", "Feature Layer");
		generator.writeStringField("geometryType", JsonUtil.toGeometryType(layer.getGeometryType()));
		generator.writeBooleanField(ALLOW_GEOMETRY_UPDATES, layer.isAllowGeometryUpdates());
		generator.writeBooleanField("hasAttachments", layer.isHasAttachments());
		JsonUtil.mapGeometryToJson(generator, layer.getExtent(), EXTENT);
		generator.writeBooleanField("hasZ", layer.isHasZ());
		generator.writeFieldName("drawingInfo");
		// Every added layer gets the same simple grey fill renderer with a one-pixel black
		// outline.
		generator.writeRawValue("{\"labelingInfo\":null,\"renderer\":{\"type\":\"simple\",\"label\":\"\",\"description\":\"\",\"symbol\":{\"color\":[200,200,200,255],\"outline\":{\"color\":[0,0,0,255],\"width\":1,\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\"},\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\"}},\"transparency\":0}");
		generator.writeStringField("objectIdField", layer.getObjectIdField());
		generator.writeStringField("globalIdField", layer.getGlobalIdField());
		generator.writeArrayFieldStart("fields");
		for (Field f : layer.getFields())
        	generator.writeRawValue(Field.toJson(f));
		generator.writeEndArray();
		// New layers always get DEFAULT_CAPABILITIES, whatever the source layer allowed.
		generator.writeStringField(CAPABILITIES, DEFAULT_CAPABILITIES);
        generator.writeEndObject();
	}
	
	public static FeatureService fromJson(JsonParser jsonData, ServiceCredentials credentials, String url) throws Exception
	{
		// Returns null, without an exception, when the response is not a JSON object.
		if (!JsonUtil.isObjectStart(jsonData))
			return null;
		FeatureService service = new FeatureService();
		service.credentials = credentials;
		service.url = url;
		if (JsonUtil.isObjectStart(jsonData))
		{
			while (jsonData.nextToken() != JsonToken.END_OBJECT)
			{
				String name = jsonData.getCurrentName();
				jsonData.nextToken();
				if (name.equals(LAYERS))
					service.layers = layerListFromJson(jsonData);
				else if (name.equals("tables"))
					service.tables = layerListFromJson(jsonData);
				else if (name.equals(MAX_RECORD_COUNT))
					service.maxRecordCount = jsonData.getValueAsInt();
				else if ("fullExtent".equals(name))
					service.fullExtent = JsonUtil.parseMapGeometry(jsonData);
				else if ("syncEnabled".equals(name))
					service.syncEnabled =	jsonData.getValueAsBoolean();
				else if ("syncCapabilities".equals(name))
				{
					if (jsonData.getCurrentToken() == JsonToken.START_OBJECT)
					{
						while (jsonData.nextToken() != JsonToken.END_OBJECT)
						{
							String subName = jsonData.getCurrentName();
							jsonData.nextToken();
							if ("supportsPerLayerSync".equals(subName))
								service.supportsPerLayerSync = jsonData.getValueAsBoolean();
							else
								jsonData.skipChildren();
						}
					}	
				}
				else if ("spatialReference".equals(name))
					service.spatialReference = SpatialReference.fromJson(jsonData);
				else if ("serviceItemId".equals(name))
					service.serviceItemId = jsonData.getText();
				else if ("currentVersion".equals(name))
					service.currentVersion = jsonData.getText();
				else
					jsonData.skipChildren();
			}
		}
		
		//request at least one record per query
		service.maxRecordCount = Math.max(1, service.maxRecordCount);
		
		return service;
	}
	
	private static List<Layer> layerListFromJson(JsonParser jsonData) throws JsonParseException, IOException, Exception
	{
		List<Layer> result = new ArrayList<Layer>();
		if (jsonData.getCurrentToken() == JsonToken.START_ARRAY)
		{
			while (jsonData.nextToken() != JsonToken.END_ARRAY)
				result.add(Layer.fromJson(jsonData));
		}
		return result;
	}

	public ServiceCredentials getCredentials() 
	{
		return credentials;
	}

	public boolean isOnPremise()
	{
		try {
			URL parsedUrl = new URL(url);
			// Only hosts ending in ".arcgis.com" count as hosted. Any other host, or a URL that
			// cannot be parsed, is treated as on-premise.
			return !parsedUrl.getHost().endsWith(".arcgis.com"); 
		} catch (MalformedURLException e) {
			return true;
		}
	}
	
	public boolean isSynchronizable()
	{
		boolean syncable = syncEnabled && supportsPerLayerSync;
		if (isOnPremise())
		{
			try
			{
				//on premise servers need version 10.6 or later
				String[] currentVersionNums = currentVersion.split("\\.");
				int major = Integer.parseInt(currentVersionNums[0]);
				int minor = Integer.parseInt(currentVersionNums[1].substring(0, 1));
				syncable &= major > 10 || (major == 10 && minor >= 6);
			}
			catch (NumberFormatException | IndexOutOfBoundsException e)
			{
				return false;
			}
		}
		return syncable;
	}

	/**
	 * Created a FeatureService instance reading all service metadata from the feature.
	 * @param url the service url. Use FeatureService#getUrl To remember it for subsequent service accesses. 
	 */
	public static FeatureService getFeatureService(String url, UserCredentials userCredentials) throws EsriSecurityException, Exception
	{
		ServiceCredentials credentials = ServiceCredentials.getInstance(url, userCredentials);
		JsonParser jsonData = JsonHandler.request(url, new HashMap<String,String>(), credentials);
		return FeatureService.fromJson(jsonData, credentials, url);
	}
	
	public double getResolution()
	{
		// On-premise services use a resolution of 0.0001; hosted services use 0.
		return isOnPremise() ? 1E-4 : 0;
	}

	@Override
	public AbstractUpdate<?> createUpdate(int layerId) 
	{
		Layer layer = getLayer(layerId);
		// An id not found among the feature layers is treated as a table.
		return layer == null ? new TableUpdate(layerId) : new LayerUpdate(layerId);
	}

	/**
	 * Delete the features matching a given SQL query from the service and its associated service item.
	 */
	public AbstractUpdate<?> deleteFeatures(Layer layer, String where) throws Exception
	{
		// This local url shadows the field; the field is read through this.url.
		String url = this.url + '/' + layer.getId() + "/deleteFeatures";
		Map<String, String> params = new HashMap<String, String>();
		
		params.put(F, JSON);
		// With a null where this becomes "1=1", which deletes every feature in the layer.
		addQueryParams(params, null, where);
		
		JsonParser result = JsonHandler.post(url, params, credentials);
		AbstractUpdate<?> resultUpdate = createUpdate(layer.getId());
		AbstractUpdate.fromJsonDeleteFeatures(result, resultUpdate);
		return resultUpdate;
	}
	
	
}
