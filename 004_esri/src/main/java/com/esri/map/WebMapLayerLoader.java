/*
 * Declares a package-private hook that loads a web map layer's service information through a
 * service task and returns a typed load result.
 */
package com.esri.map;

import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.portal.WebMapLayer;

/**
 * @exclude
 */
interface WebMapLayerLoader {

    /**
     * T links the task's result type to the returned LoadResult, and any failure is thrown to the
     * caller.
     */
    public abstract <T> WebMapLoader.LoadResult<T> loadServiceInfo(AbstractServiceTask<T> inTask, WebMapLayer layer)
            throws Exception;
}
