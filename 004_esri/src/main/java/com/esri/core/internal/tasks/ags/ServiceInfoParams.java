package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.map.DynamicLayerInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a layer description request: the dynamic layer to describe, if any, and whether
 * advanced symbols are wanted in its drawing info.
 */
public class ServiceInfoParams extends TaskParameters {
  private static final long serialVersionUID = 1L;

  private final DynamicLayerInfo dynamicLayerInfo;
  private boolean useAdvancedSymbols;

  public ServiceInfoParams() {
    this(null);
  }

  public ServiceInfoParams(DynamicLayerInfo dynamicLayerInfo) {
    this.dynamicLayerInfo = dynamicLayerInfo;
  }

  public void setUseAdvancedSymbols(boolean useAdvancedSymbols) {
    this.useAdvancedSymbols = useAdvancedSymbols;
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    Map<String, String> map = new LinkedHashMap<String, String>();
    map.put("f", "json");
    if (dynamicLayerInfo != null) {
      map.put("layer", dynamicLayerInfo.toJson());
    }
    if (useAdvancedSymbols) {
      map.put("returnAdvancedSymbols", "true");
    }
    return map;
  }

  @Override
  public boolean validate() {
    return true;
  }
}
