/*
 * Carries the job, the output name and the return options for fetching one job result.
 * GPGetJobResultTask puts the job id and name into the URL, and generateRequestParams supplies
 * only the query options.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

/** Names one output of a job; asImage asks for the output drawn as a map image. */
public class GPGetJobResultParameters extends TaskParameters {
  private static final long serialVersionUID = 1L;
  private final GPJobResource jobResource;
  private final String paramName;
  private final boolean asImage;
  private boolean returnZ;
  private boolean returnM;

  public GPGetJobResultParameters(GPJobResource jobResource, String paramName, boolean asImage) {
    this.jobResource = jobResource;
    this.paramName = paramName;
    this.asImage = asImage;
  }

  public GPJobResource getJobResource() {
    return jobResource;
  }

  public String getParamName() {
    return paramName;
  }

  public void setReturnZ(boolean returnZ) {
    this.returnZ = returnZ;
  }

  public void setReturnM(boolean returnM) {
    this.returnM = returnM;
  }

  @Override
  public Map<String, String> generateRequestParams() {
    // A LinkedHashMap keeps the entries in insertion order: returnType first, then returnZ and
    // returnM.
    Map<String, String> map = new LinkedHashMap<String, String>();
    // returnType is added only for image requests and is otherwise left out. returnZ and returnM
    // are always sent, as "true" or "false".
    if (asImage) {
      map.put("returnType", "image");
    }
    map.put("returnZ", String.valueOf(returnZ));
    map.put("returnM", String.valueOf(returnM));
    return map;
  }

  @Override
  public boolean validate() {
    // Only the two URL parts can be missing; asImage and the flags have no invalid values.
    return jobResource != null && paramName != null;
  }
}
