package com.esri.core.tasks.tilepackage;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

/**
 * Interface to capture the status callbacks from the tile export service.
 */
public interface TileCacheStatusCallback extends PollingHelper.PollingStatusCallback<GPJobResource> {

	/**
	 * The callback for status
	 * 
	 * @param status
	 *            The current status value.
	 */
	public void statusUpdated(GPJobResource status);
}
