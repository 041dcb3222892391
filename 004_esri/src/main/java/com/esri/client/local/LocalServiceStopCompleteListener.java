package com.esri.client.local;

import java.util.EventListener;

/**
 * Hears a local service's stop finish.
 */
public interface LocalServiceStopCompleteListener extends EventListener {

	void localServiceStopComplete(LocalServiceStopCompleteEvent event);
}
