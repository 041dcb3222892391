package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.map.Feature;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an edit request. Adds, deletes and updates are each sent only when their array is
 * non-null.
 */
public class FeatureEditParameters extends TaskParameters
{
  private static final long serialVersionUID = 1L;
  public Feature[] adds;
  public long[] deletes;
  public Feature[] updates;
  /**
   * This flag applies only to updates; adds always encode geometry.
   */
  public boolean encodeGeometry = true;
  SpatialReference spatialReference;
  private String gdbVersion = null;

  public SpatialReference getSpatialReference()
  {
    return this.spatialReference;
  }

 public void setGdbVersion(String paramString)
 {
   this.gdbVersion = paramString;
 }

 public String getGdbVersion(){
	 return gdbVersion;
 }
  public void setSpatialReference(SpatialReference paramSpatialReference)
  {
    this.spatialReference = paramSpatialReference;
  }

  @Override
  public Map<String, String> generateRequestParams()
    throws Exception
  {
    LinkedHashMap<String, String> localLinkedHashMap = new LinkedHashMap<String, String>();
    localLinkedHashMap.put("f", "json");

    if (null != this.adds) {
      localLinkedHashMap.put("adds", featuresToJson(this.adds, true));
    }
    if (null != this.deletes) {
      // An empty or all-negative deletes array still sends "deletes", with an empty string.
      localLinkedHashMap.put("deletes", joinObjectIds(this.deletes));
    }
    if (null != this.updates) {
      localLinkedHashMap.put("updates", featuresToJson(this.updates,
          this.encodeGeometry));
    }
    if (null != this.gdbVersion) {
      localLinkedHashMap.put("gdbVersion", gdbVersion);
    }
    return localLinkedHashMap;
  }

  /**
   * Builds a JSON array and skips null features and features whose JSON is null. For example, [a,
   * null, b] gives "[a,b]", and an empty array gives "[]".
   */
  String featuresToJson(Feature[] paramArrayOfFeature,boolean paramBoolean)
    throws Exception
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append('[');

    boolean i = true;
    for (Feature localFeature : paramArrayOfFeature)
    {
      if (localFeature == null)
        continue;
      String str;
      // The comma goes before each element after the first one written, so skipped entries never
      // leave a stray comma.
      if (i)
      {
        str = JsonHelper.featureToJson(localFeature,this.spatialReference, paramBoolean);
        if (str != null)
        {
          localStringBuilder.append(str);

          i = false;
        }
      }
      else
      {
        str = JsonHelper.featureToJson(localFeature,this.spatialReference, paramBoolean);
        if (str != null)
        {
          localStringBuilder.append(',');
          localStringBuilder.append(str);
        }
      }
    }

    localStringBuilder.append(']');
    return localStringBuilder.toString();
  }

  /**
   * Joins the ids with commas and drops negatives. For example, {10, -3, 12} gives "10,12".
   */
  String joinObjectIds(long[] paramArrayOfLong)
    throws Exception
  {
    StringBuilder localStringBuilder = new StringBuilder();
    boolean i = true;
    for (long l : paramArrayOfLong)
    {
      if (l < 0L) {
        continue;
      }
      if (i)
      {
        localStringBuilder.append(l);
        i = false;
      }
      else
      {
        localStringBuilder.append(',');
        localStringBuilder.append(l);
      }
    }
    return localStringBuilder.toString();
  }

  @Override
  public boolean validate()
  {
    return true;
  }
}
