package com.esri.client.local;

import java.util.EventListener;

/**
 * Hears a local service's start finish, started or failed.
 */
public interface LocalServiceStartCompleteListener extends EventListener {

	void localServiceStartComplete(LocalServiceStartCompleteEvent event);
}
