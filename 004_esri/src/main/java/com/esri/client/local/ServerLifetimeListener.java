package com.esri.client.local;

import java.util.EventListener;

/**
 * Hears the local server start and shut down.
 */
public interface ServerLifetimeListener extends EventListener {

	void serverLifetimeInitialized(ServerLifetimeEvent event);

	void serverLifetimeShutdown(ServerLifetimeEvent event);
}
