package com.esri.map;

import java.util.EventListener;

/**
 * Receives the progress of a layer (see {@link ProgressEvent}).
 */
public interface ProgressEventListener extends EventListener {

	public void progress(ProgressEvent event);
}
