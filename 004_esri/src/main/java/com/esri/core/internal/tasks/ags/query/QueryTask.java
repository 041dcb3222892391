/*
 * Sends a layer query built from QueryParams to the service and parses the JSON response into a
 * FeatureSet, all in one synchronous call.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParser;

/** Queries a layer ({layer url}/query) and returns the matching features, ids or statistics. */
public class QueryTask extends AbstractServiceTask<FeatureSet> {
  private static final long serialVersionUID = 1L;

  public QueryTask(QueryParams params, String url, UserCredentials credentials) {
    this(params, url, credentials, null);
  }

  public QueryTask(QueryParams params, String url, UserCredentials credentials,
      TaskListener<FeatureSet> listener) {
    super(params, url, credentials, listener);
  }

  @Override
  public FeatureSet execute() throws Exception {
    QueryParams params = (QueryParams) getActionInput();
    // Setting a dynamic layer switches the path from /query to /dynamicLayer/query; in that case
    // the parameter map also carries the layer JSON under "layer".
    JsonParser jp = JsonRequestHandler.fetchJson(getServiceURL()
        + (params.getDynamicLayerInfo() == null ? "/query" : "/dynamicLayer/query"),
        params.generateRequestParams(), getServiceCredentials());
    // A positive maxFeatures is passed to FeatureSet.fromJson as a second argument. Zero or a
    // negative value uses the one-argument form.
    return params.getMaxFeatures() > 0 ? FeatureSet.fromJson(jp, params.getMaxFeatures())
        : FeatureSet.fromJson(jp);
  }
}
