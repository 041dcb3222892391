package com.esri.client.local;

import java.util.EventListener;

/**
 * Hears the messages the local server writes.
 */
public interface ServerMessageListener extends EventListener {

	void handleMessage(ServerMessageEvent event);
}
