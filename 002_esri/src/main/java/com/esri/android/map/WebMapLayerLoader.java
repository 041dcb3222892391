/*
 * Declares one generic hook that loads a layer's service info and returns the value with its
 * credentials.
 */
package com.esri.android.map;

import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.portal.WebMapLayer;

interface WebMapLayerLoader {
  <T> WebMapLoadTask.LoadResult<T> loadServiceInfo(AbstractServiceTask<T> task, Layer layer, WebMapLayer wml) throws Exception;
}
