/*
 * Runs a layer query by building a QueryTask from this task's own parameters, URL and credentials.
 * It executes that task in the same call and wraps the returned FeatureSet in a FeatureResult.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureResult;

/** Queries a layer ({layer url}/query), as QueryTask does, and returns a FeatureResult. */
public class QueryFeaturesTask extends AbstractServiceTask<FeatureResult> {
  private static final long serialVersionUID = 1L;

  public QueryFeaturesTask(QueryParams params, String url, UserCredentials credentials) {
    this(params, url, credentials, null);
  }

  public QueryFeaturesTask(QueryParams params, String url, UserCredentials credentials,
      TaskListener<FeatureResult> listener) {
    super(params, url, credentials, listener);
  }

  @Override
  public FeatureResult execute() throws Exception {
    // The inner QueryTask comes from the three-argument constructor, so it gets a null listener.
    // Any failure of its request or JSON parsing propagates out of this execute unchanged.
    return new FeatureResult(new QueryTask((QueryParams) getActionInput(), getServiceURL(),
        getCredentials()).execute());
  }
}
