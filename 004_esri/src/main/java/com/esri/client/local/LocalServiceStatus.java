package com.esri.client.local;

/**
 * The state of a local service.
 */
public enum LocalServiceStatus {
	NONE, STARTING, STARTED, STOPPING, STOPPED, STARTFAILED
}
