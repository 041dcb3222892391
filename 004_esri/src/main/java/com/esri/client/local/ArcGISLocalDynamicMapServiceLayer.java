/*
 * Wraps a dynamic map layer around a local map service that is found or started for a file path.
 * internalInit looks up a running service by canonical path. If there is none, it creates one,
 * copies the dynamic-layers flag to it, registers a start listener and starts it asynchronously. A
 * service that is already stopping gives a create error; any other existing service is simply
 * listened to. On start completion, onServiceStarted either reports the combined errors or feeds
 * the service URL through setUrl under the settingUrl guard and then runs the parent
 * initialisation.
 */
package com.esri.client.local;

import com.esri.map.ArcGISDynamicMapServiceLayer;

import java.io.File;
import java.io.IOException;

public class ArcGISLocalDynamicMapServiceLayer extends ArcGISDynamicMapServiceLayer {
	private LocalMapService source = null;
	private String path = null;
	/**
	 * Message of an IOException thrown while configuring or starting a new service;
	 * onServiceStarted merges it into the reported error.
	 */
	private String startError = null;
	/**
	 * True only while onServiceStarted pushes the service URL; setUrl drops every call made while
	 * it is false.
	 */
	private boolean settingUrl = false;
	/**
	 * Copied to the service only when internalInit creates a new one, so it has effect only if set
	 * before initialisation.
	 */
	private boolean enableDynamicLayers = false;
	public LocalMapService getSource() {
		return source;
	}

	public ArcGISLocalDynamicMapServiceLayer(String path) {
		this.path = path;
	}

	@Override
	protected void internalInit() {
	
		try {
			// Canonical form lets different spellings of the same file resolve to one shared
			// service.
			source = LocalMapService.findByPath(new File(path).getCanonicalPath());
		} catch (IOException ioe) {
			fireLayerCreateErrorEvent(ioe);
			return;
		}
	
		if (source == null) {
			source = new LocalMapService();
	
			// Registered before starting, so a completion fired from within startAsync still
			// reaches this layer.
			source.addLocalServiceStartCompleteListener(new DynamicStartListener());
	
			try {
				source.setPath(path);
				source.setEnableDynamicLayers(getEnableDynamicLayers());
				source.startAsync();
			} catch (IOException e) {
				startError = e.getMessage();
				// The service is marked failed without being started; startError keeps the message
				// for onServiceStarted.
				source.setStatus(LocalServiceStatus.STARTFAILED);
			}
	
		} else if (source.getStatus() == LocalServiceStatus.STOPPING) {
			fireLayerCreateErrorEvent("Failed to create layer as the service with the same path is already stopping.");
			
		} else {
			// The service already exists, so this layer only waits for its start-complete event.
			source.addLocalServiceStartCompleteListener(new DynamicStartListener());
		}
	}

	private class DynamicStartListener implements LocalServiceStartCompleteListener {
	
		@Override
		public void localServiceStartComplete(
				LocalServiceStartCompleteEvent event) {
	
			onServiceStarted();
	
			// One-shot: removing itself keeps a later restart of the shared service from
			// re-running this layer's initialisation.
			source.removeLocalServiceStartCompleteListener(this);
	
		}
	
	}

	@Override
	public void setUrl(String u) {
		if (settingUrl) { // can be set by internal layer services
			super.setUrl(u);
		} else
			return; // but NOT by users
	}

	public boolean getEnableDynamicLayers(){
		return enableDynamicLayers;
	}
	
	public void setEnableDynamicLayers(boolean enableDynamicLayers){
		// Once the layer is ready, its service has started and a new flag could no longer reach
		// it.
		if (this.isReady()){
			throw new RuntimeException("Dynamic layers value must be set before service is started.");
		}
		this.enableDynamicLayers = enableDynamicLayers;
	}
	
	private void onServiceStarted() {
		if (this.source.getError() != null || startError != null) {
			StringBuilder errorMessage = new StringBuilder();
			if (startError != null) {
				errorMessage.append(startError);
			}
	
			// When both errors exist, a newline separates them, e.g. "access denied\n" followed by
			// the service error.
			if (errorMessage.length() > 0) {
				errorMessage.append("\n");
			}
	
			errorMessage.append(this.source.getError());
			super.setStatus(LayerStatus.ERRORED);
			fireLayerCreateErrorEvent(errorMessage.toString());
		} else {
	
			// Raising the guard lets the overridden setUrl accept this internal call; lowering it
			// afterwards makes user calls ignored again.
			settingUrl = true;
			setUrl(this.source.getUrl());
			settingUrl = false;
			// Parent initialisation runs only after the URL points at the started service.
			super.internalInit();
			
		}
		
	  }
}
