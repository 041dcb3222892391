package com.esri.client.local;

/**
 * The start-up state of the local server.
 */
public enum LocalServerStatus {
	NOT_INITIALIZED, INITIALIZING, INITIALIZED, INITIALIZE_FAILED, SHUTTING_DOWN
}
