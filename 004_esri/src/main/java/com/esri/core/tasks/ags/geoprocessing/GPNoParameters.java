/*
 * Parameters that add no request fields and always validate; used as input to the info tasks and
 * as the base of the other parameter classes.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.Map;

class GPNoParameters extends TaskParameters {
  private static final long serialVersionUID = 1L;

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    return null;
  }

  @Override
  public boolean validate() {
    return true;
  }
}
