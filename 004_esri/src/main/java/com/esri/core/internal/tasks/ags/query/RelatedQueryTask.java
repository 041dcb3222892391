/*
 * Runs a related-records query by delegating to QueryRelatedRecordsTask with this task's
 * parameters, URL and credentials. It wraps each per-object FeatureSet in a FeatureResult and keys
 * it by object id as a Long. The LinkedHashMap keeps the group order of the inner result.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureSet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Queries the records related to features, as QueryRelatedRecordsTask does, and returns one
 * FeatureResult per object id.
 */
public class RelatedQueryTask extends AbstractServiceTask<Map<Long, FeatureResult>> {
  private static final long serialVersionUID = 1L;

  public RelatedQueryTask(RelatedRecordsParams params, String url, UserCredentials credentials) {
    this(params, url, credentials, null);
  }

  public RelatedQueryTask(RelatedRecordsParams params, String url, UserCredentials credentials,
      TaskListener<Map<Long, FeatureResult>> listener) {
    super(params, url, credentials, listener);
  }

  @Override
  public Map<Long, FeatureResult> execute() throws Exception {
    Map<Long, FeatureResult> result = new LinkedHashMap<Long, FeatureResult>();
    // The inner task is built without a listener and executed in the same call, and its exceptions
    // propagate out of this execute.
    for (Map.Entry<Integer, FeatureSet> group : new QueryRelatedRecordsTask(
        (RelatedRecordsParams) getActionInput(), getServiceURL(), getCredentials())
        .execute().entrySet()) {
      // The Integer key is widened back to long, so id 42 stays 42.
      result.put(group.getKey().longValue(), new FeatureResult(group.getValue()));
    }
    return result;
  }
}
