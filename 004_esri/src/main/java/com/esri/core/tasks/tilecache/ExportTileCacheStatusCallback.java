package com.esri.core.tasks.tilecache;

import com.esri.core.internal.tasks.PollingHelper;

/** Told of each new status that polling an export job reads. */
public interface ExportTileCacheStatusCallback extends
    PollingHelper.PollingStatusCallback<TileCacheJobResource> {
}
