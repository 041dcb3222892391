package com.esri.map;

import com.esri.core.internal.tasks.Task;
import com.esri.core.portal.WebMapLayer;

/**
 * @exclude
 */
interface WebMapLayerLoader {

    /**
     * Implementations load the layer's service info with the given task; failures propagate.
     */
    public abstract <T> WebMapLoader.LoadResult<T> loadServiceInfo(Task<T> inTask, WebMapLayer layer)
            throws Exception;
}
