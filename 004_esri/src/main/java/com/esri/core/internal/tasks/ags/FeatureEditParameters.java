/*
 * Builds the request map for a feature edit. It always adds f=json, then adds and updates as JSON
 * arrays of features, deletes as a comma-joined id list, and the geodatabase version, each only
 * when that field is non-null. Every feature is serialized by JsonHelper.featureToJson with the
 * shared spatial reference. encodeGeometry controls geometry output for updates only, because adds
 * are always serialized with true.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.map.Feature;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeatureEditParameters extends TaskParameters
{
  private static final long serialVersionUID = 1L;
  public Feature[] adds;
  public long[] deletes;
  public Feature[] updates;
  public boolean encodeGeometry = true;
  /**
   * Passed with every feature serialized from adds and updates.
   */
  SpatialReference spatialReference;
  private String gdbVersion = null;

  public SpatialReference getSpatialReference()
  {
    return this.spatialReference;
  }

 public void setGdbVersion(String gdbVersion)
 {
   this.gdbVersion = gdbVersion;
 }

 public String getGdbVersion(){
	 return gdbVersion;
 }
  public void setSpatialReference(SpatialReference spatialReference)
  {
    this.spatialReference = spatialReference;
  }

  @Override
  public Map<String, String> generateRequestParams()
    throws Exception
  {
    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    params.put("f", "json");

    // A non-null but empty array still produces its key: adds gives "[]" and deletes gives "".
    if (null != this.adds) {
      params.put("adds", featuresToJson(this.adds, true));
    }
    if (null != this.deletes) {
      params.put("deletes", joinObjectIds(this.deletes));
    }
    if (null != this.updates) {
      params.put("updates", featuresToJson(this.updates,
          this.encodeGeometry));
    }
    // Sent whenever the version is non-null, so an empty string is sent too.
    if (null != this.gdbVersion) {
      params.put("gdbVersion", gdbVersion);
    }
    return params;
  }

  String featuresToJson(Feature[] features,boolean encodeGeometry)
    throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append('[');

    boolean first = true;
    for (Feature feature : features)
    {
      // A null feature, or a feature whose JSON is null, is skipped without a comma, because first
      // flips only after something has been appended. For example, [A, null, B], where B gives
      // null JSON, becomes "[A]".
      if (feature == null)
        continue;
      String json;
      if (first)
      {
        json = JsonHelper.featureToJson(feature,this.spatialReference, encodeGeometry);
        if (json != null)
        {
          sb.append(json);

          first = false;
        }
      }
      else
      {
        json = JsonHelper.featureToJson(feature,this.spatialReference, encodeGeometry);
        if (json != null)
        {
          sb.append(',');
          sb.append(json);
        }
      }
    }

    sb.append(']');
    return sb.toString();
  }

  String joinObjectIds(long[] objectIds)
    throws Exception
  {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (long objectId : objectIds)
    {
      // Negative ids are dropped, so {5, -2, 9} becomes "5,9".
      if (objectId < 0L) {
        continue;
      }
      if (first)
      {
        sb.append(objectId);
        first = false;
      }
      else
      {
        sb.append(',');
        sb.append(objectId);
      }
    }
    return sb.toString();
  }

  @Override
  public boolean validate()
  {
    return true;
  }
}
