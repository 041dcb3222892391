package com.esri.client.local;

/**
 * How a local geoprocessing service runs its tasks: executed at once, or submitted as jobs, whose
 * results may also be drawn by a map service.
 */
public enum GPServiceType {
	EXECUTE, SUBMIT_JOB, SUBMIT_JOB_WITH_MAP_SERVER_RESULT
}
