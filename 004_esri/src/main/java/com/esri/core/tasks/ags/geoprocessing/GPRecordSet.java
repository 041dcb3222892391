/*
 * Wraps a FeatureSet as a geoprocessing record set and passes both reading and writing to
 * FeatureSet's JSON methods. GPFeatureRecordSetLayer builds on this: it fills the feature set
 * before writing and reads features out of it after parsing.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParser;

/** Geoprocessing record set parameter: a feature set in its REST JSON form. */
public class GPRecordSet extends GPParameter {
  private static final long serialVersionUID = 1L;
  private FeatureSet featureSet;

  public GPRecordSet(String paramName) {
    setParamName(paramName);
    dataType = "GPRecordSet";
  }

  public GPRecordSet() {
    this("");
  }

  public FeatureSet getFeatureSet() {
    return featureSet;
  }

  public void setFeatureSet(FeatureSet featureSet) {
    this.featureSet = featureSet;
  }

  @Override
  public String generateValueParams() throws Exception {
    // No feature set gives a null value rather than empty JSON.
    return featureSet == null ? null : FeatureSet.toJson(featureSet);
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    featureSet = FeatureSet.fromJson(jp);
  }
}
