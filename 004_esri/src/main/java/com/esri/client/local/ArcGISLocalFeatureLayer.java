/*
 * Builds a feature layer on a local service for a file path, picking the layer by name or by id.
 * internalInit reuses a service found by canonical path or creates one: a LocalFeatureService when
 * editable, otherwise a LocalMapService. A new service receives the stored maximum record count
 * and is started asynchronously. On completion, applyServiceRenderer reports errors or, with
 * settingServiceUrl raised, calls setUrl. setUrl resolves a layer name to its id from the
 * service's JSON info and sets the URL to the service URL plus "/" plus the id. Parent
 * initialisation follows only if the service holds no error.
 */
package com.esri.client.local;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.map.GraphicsLayer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class ArcGISLocalFeatureLayer extends ArcGISFeatureLayer {

	private LocalMapService service;
	/**
	 * True only during the internal setUrl call in applyServiceRenderer; every other setUrl call
	 * is ignored.
	 */
	private boolean settingServiceUrl = false;
	/**
	 * IOException message from configuring or starting a new service, merged into the error
	 * reported by applyServiceRenderer.
	 */
	private String startError = null;

	public ArcGISLocalFeatureLayer(String path, String layerName, boolean isEditable,
			GraphicsLayer.RenderingMode mode) {
		super(mode);

		this.path = path;
		this.layerName = layerName;
		// Decides in internalInit whether a feature service is created and whether an existing
		// plain map service is rejected.
		this._isEditable = isEditable;
	}

	public ArcGISLocalFeatureLayer(String path, String layerName, boolean isEditable) {
		this(path, layerName, isEditable, GraphicsLayer.RenderingMode.DYNAMIC);
	}

	public ArcGISLocalFeatureLayer(String path, String layerName) {
		this(path, layerName, false);
	}
	
	public ArcGISLocalFeatureLayer(String path, String layerName, GraphicsLayer.RenderingMode mode) {
		this(path, layerName, false, mode);
	}

	public ArcGISLocalFeatureLayer(String path, int layerId, boolean isEditable,
			GraphicsLayer.RenderingMode mode) {
		super(mode);

		this.path = path;
		this.layerId = layerId;
		this._isEditable = isEditable;
	}

	public ArcGISLocalFeatureLayer(String path, int layerId, boolean isEditable) {
		this(path, layerId, isEditable, GraphicsLayer.RenderingMode.DYNAMIC);
	}

	public ArcGISLocalFeatureLayer(String path, int layerId) {
		this(path, layerId, false);
	}
	
	public ArcGISLocalFeatureLayer(String path, int layerId, GraphicsLayer.RenderingMode mode) {
		this(path, layerId, false, mode);
	}

	/**
	 * When non-null, setUrl replaces layerId with the id of the service layer whose name matches.
	 */
	String layerName = null;
	/**
	 * Appended to the service URL; set directly by the int constructors or resolved from
	 * layerName.
	 */
	int layerId;
	String path = null;

	public LocalMapService getSource() {
		return service;
	}

	@Override
	public void setUrl(String u) {
		// Name lookup runs only for the internal call with a name; layers built by id go straight
		// to appending their id.
		if (settingServiceUrl && layerName != null) {
			// before completing start - need to verify that this service has the layer
			boolean found = false;
			JsonParser parser = null;
			try {
				parser = JsonRequestHandler.getJsonParser(u, (Map) null);
				MapServiceInfo info = MapServiceInfo.fromJson(parser, u);
				LayerServiceInfo[] layers = info.getMapServiceLayerInfos();
				for (LayerServiceInfo layer : layers) {
					// Case-insensitive and without a break, so if several layers match, the id of
					// the last one wins.
					if (layer.getName().equalsIgnoreCase(layerName)) {
						layerId = layer.getId();
						found = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// found stays false here, so failStart below also runs.
				this.setStatus(LayerStatus.ERRORED);
			} finally {
				try {
					if (parser != null) {
						parser.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!found) {
				// Records the failure on the service; applyServiceRenderer reads
				// service.getError() after setUrl, skips parent initialisation and fires the
				// create error.
				service.failStart("Layer " + layerName + " does not exist in " + path);
				return;
			}
		}

		if (settingServiceUrl) { // can be set by internal layer services
			// E.g. a service URL ending in "/MapServer" with layerId 2 gives ".../MapServer/2".
			super.setUrl(u + "/" + layerId);
		} else
			return; // but NOT by users
	}

	@Override
	protected void internalInit() {
		try {
			service = LocalMapService.findByPath(new File(path).getCanonicalPath());
		} catch (IOException ioe) {
			fireLayerCreateErrorEvent(ioe);
			return;
		}

		if (service == null) {

			if (isEditable()) {
				// Editable layers need a feature service; otherwise a plain map service is enough.
				service = new LocalFeatureService();
			} else {
				service = new LocalMapService();
			}
			// Passes on a value set through setMaximumRecords before any service existed.
			service.setMaximumRecords(maximumRecords);

			service.addLocalServiceStartCompleteListener(new FeatureStartListener());

			try {
				service.setPath(path);
				service.startAsync();
			} catch (IOException e) {
				startError = e.getMessage();
				service.setStatus(LocalServiceStatus.STARTFAILED);
			}

		} else if (service.getStatus() == LocalServiceStatus.STOPPING) {
			fireLayerCreateErrorEvent("Failed to create layer as the service with the same path is already stopping.");

		} else if (isEditable() && !(service instanceof LocalFeatureService)) {
			System.err.println("Error: Cannot create a local feature service for " + path
					+ " as a local map service is already running.");
			this.setStatus(LayerStatus.ERRORED);
			fireLayerCreateErrorEvent("Cannot create a local feature service for " + path
					+ " as a local map service is already running.");
		} else {
			service.addLocalServiceStartCompleteListener(new FeatureStartListener());
		}
	}

	private class FeatureStartListener implements LocalServiceStartCompleteListener {

		@Override
		public void localServiceStartComplete(LocalServiceStartCompleteEvent event) {

			applyServiceRenderer();

			// One-shot: a later restart of the shared service will not re-run this layer's setup.
			service.removeLocalServiceStartCompleteListener(this);

		}

	}

	private void applyServiceRenderer() {
		if (this.service.getError() != null || startError != null) {
			StringBuilder errorMessage = new StringBuilder();
			if (startError != null) {
				errorMessage.append(startError);
			}

			if (errorMessage.length() > 0) {
				errorMessage.append("\n");
			}

			errorMessage.append(this.service.getError());
			super.setStatus(LayerStatus.ERRORED);
			fireLayerCreateErrorEvent(errorMessage.toString());

		} else {
			
			// setUrl appends the layer id to the service URL
			settingServiceUrl = true;
			setUrl(this.service.getUrl());
			settingServiceUrl = false;
			// The first check skips parent initialisation if setUrl failed the start; the second
			// reports any error present after setUrl and initialisation.
			if (this.service.getError() == null) {
				super.internalInit();
			}
			if (this.service.getError() != null) {
				fireLayerCreateErrorEvent(this.service.getError());
			}
		}
	}

	int maximumRecords = LocalMapService.DEFAULT_MAXIMUM_RECORDS;

	/**
	 * Before internalInit creates the service, the value is kept and applied on creation;
	 * afterwards it goes straight to the service.
	 */
	public void setMaximumRecords(int inNumRecords) {
		if (service != null) {
			service.setMaximumRecords(inNumRecords);
		} else {
			maximumRecords = inNumRecords;
		}
	}

	public int getMaximumRecords() {
		// Reads from the same place setMaximumRecords writes to.
		if (service != null) {
			return service.getMaximumRecords();
		} else {
			return maximumRecords;
		}
	}
}
