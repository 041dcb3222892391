/*
 * Sends a related-records query to the layer's queryRelatedRecords endpoint and splits the single
 * JSON response into one FeatureSet per source object id. execute fetches the response, and groups
 * rebuilds a feature-set JSON string for each group. Each string is then parsed again with
 * FeatureSet.fromJson, and the result keeps the response's group order.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Queries the records related to features ({layer url}/queryRelatedRecords) and returns one
 * feature set per object id.
 */
public class QueryRelatedRecordsTask extends AbstractServiceTask<Map<Integer, FeatureSet>> {
  private static final long serialVersionUID = 1L;

  public QueryRelatedRecordsTask(RelatedRecordsParams params, String url,
      UserCredentials credentials) {
    this(params, url, credentials, null);
  }

  public QueryRelatedRecordsTask(RelatedRecordsParams params, String url,
      UserCredentials credentials, TaskListener<Map<Integer, FeatureSet>> listener) {
    super(params, url, credentials, listener);
  }

  @Override
  public Map<Integer, FeatureSet> execute() throws Exception {
    // The endpoint is the service URL plus /queryRelatedRecords, so the URL must name a layer. The
    // parameters come straight from the action input's generateRequestParams.
    JsonParser jp = JsonRequestHandler.fetchJson(getServiceURL() + "/queryRelatedRecords",
        getActionInput().generateRequestParams(), getServiceCredentials());
    Map<Integer, FeatureSet> result = new LinkedHashMap<Integer, FeatureSet>();
    for (Map.Entry<Long, String> group : groups(jp).entrySet()) {
      JsonParser p = QueryParams.MAPPER.getJsonFactory().createJsonParser(group.getValue());
      // Moves the fresh parser onto the opening brace before FeatureSet.fromJson reads it.
      p.nextToken();
      // The map is keyed by the group's object id as an Integer.
      result.put(Integer.valueOf(group.getKey().intValue()), FeatureSet.fromJson(p));
    }
    return result;
  }

  /**
   * Splits a response, {fields, geometryType, spatialReference, relatedRecordGroups:[{objectId,
   * relatedRecords}]}, into one feature set JSON per object id, the shared members copied into each.
   */
  static Map<Long, String> groups(JsonParser jp) throws Exception {
    // The root is cast to an object node. Removing relatedRecordGroups first leaves only the
    // shared members (fields, geometryType, spatialReference) to copy into each group.
    ObjectNode root = (ObjectNode) QueryParams.MAPPER.readTree(jp);
    JsonNode groups = root.remove("relatedRecordGroups");
    Map<Long, String> result = new LinkedHashMap<Long, String>();
    // A response without relatedRecordGroups yields an empty map.
    if (groups != null) {
      for (Iterator<JsonNode> it = groups.getElements(); it.hasNext();) {
        JsonNode group = it.next();
        ObjectNode fs = QueryParams.MAPPER.createObjectNode();
        fs.putAll(root);
        fs.put("features", group.get("relatedRecords"));
        // Each group's relatedRecords array becomes the features member. A repeated objectId
        // overwrites the earlier group's entry.
        result.put(Long.valueOf(group.get("objectId").getLongValue()), fs.toString());
      }
    }
    return result;
  }
}
