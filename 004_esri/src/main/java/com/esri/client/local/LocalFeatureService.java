package com.esri.client.local;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.ags.Table;
import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Class that provides settings for a "FeatureServer" or a "MapServer" with editable layers.
 */
public class LocalFeatureService extends LocalMapService {
	private String urlFeatureService;
	/**
	 * An ArrayList of feature layers in this LocalFeatureService.
	 */
	protected ArrayList<LayerDetails> _featureLayerDetailsList = new ArrayList<LayerDetails>();
	/**
	 * Read-only view over _featureLayerDetailsList, so entries added in completeStart show through
	 * it.
	 */
	private List<LayerDetails> featureLayers =  Collections.unmodifiableList(_featureLayerDetailsList);
	/**
	 * Constructs a new instance of LocalFeatureService and sets the service type to "FeatureServer".
	 */
	public LocalFeatureService() {

		setStatus(LocalServiceStatus.NONE);

		this._serviceType = "FeatureServer";

	}
	/**
	 * Constructs a new instance of LocalFeatureService with the path specified. Sets the service type to
	 * "FeatureServer".
	 * @param path A String containing the file path of this LocalFeatureService service. This is the 
	 * complete/fully-qualified path to this service file or directory that contains this service. 
	 */
	public LocalFeatureService(String path) {

		setStatus(LocalServiceStatus.NONE);

		try {
			this.setPath(path);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		this._serviceType = "FeatureServer";

	}
	
	/**
	 * Returns the url to this LocalFeatureService service.
	 * @return The url to the service. The value returned is a fully formed service url. Null will be returned 
	 * until the service is started.
	 */
	public String getUrlFeatureService() {

		return this.urlFeatureService;

	}
	
	public List<LayerDetails> getFeatureLayers() {
		return this.featureLayers;
	}

	/**
	 * Locates a LocalFeatureService with the same path as the path specified via the <code>path</code> parameter.
	 * Returns the located service or null if none is located.
	 *
	 * @param path A String containing the file path of this LocalFeatureService service. This is the  
	 * complete/fully-qualified path to this service file or directory that contains this service.
	 * @return LocalFeatureService The feature service.
	 */
	static LocalFeatureService findFeatureService(String path) {

		LocalMapService service = LocalMapService.findByPath(path);
		LocalFeatureService featureService = null;

		// Null when no service runs for the path or when it is a plain map service.
		if (service instanceof LocalFeatureService) {
			featureService = (LocalFeatureService)service;
		}

		return featureService;

	}

	@Override
	protected CreateServiceInfo generateCreateServiceInfo() {

		CreateServiceInfo info = super.generateCreateServiceInfo();

		// Type is sent as "MapServer" even though _serviceType is "FeatureServer"; "editable" is
		// sent with a null value.
		info.setParam("type", "MapServer");
		info.setParam("editable", null);

		return info;

	}

	@Override
	protected void completeStart() {

		// Base start completes first so the endpoints are available.
		super.completeStart();
		
		// Endpoints are relative and get the server address in front; either may be absent.
		String featureServerUrl = getEndpoints().get("FeatureServer");
		if (featureServerUrl != null) {
			this.urlFeatureService = LocalServer.getInstance().getServerAddress() + featureServerUrl;
		}
		
		String mapServerUrl = getEndpoints().get("MapServer");
		if (mapServerUrl != null){
			// Replaces the map service URL the base class set.
			_urlMapService = LocalServer.getInstance().getServerAddress() +  mapServerUrl;
		}
		
		_featureLayerDetailsList.clear();
		JsonParser parser = null;
		// Without a FeatureServer endpoint this is null; the request then fails, the error is
		// printed, and the list stays empty.
		String serviceUrl = this.urlFeatureService;
		try {
			parser = JsonRequestHandler.getJsonParser(serviceUrl, (Map<String, String>) null);
			MapServiceInfo serviceInfo = MapServiceInfo.fromJson(parser, serviceUrl);
			LayerServiceInfo[] layerInfos = serviceInfo.getMapServiceLayerInfos();
			if(layerInfos != null ) {
				for (LayerServiceInfo layerInfo: layerInfos){
					// Layers come before tables; the list is cleared beforehand so a repeated completeStart does not duplicate.
					_featureLayerDetailsList.add(new LayerDetails(layerInfo, serviceUrl, this));
				}
			}
			Table[] tableInfos = serviceInfo.getTables();
			if(tableInfos != null	) { 
				for (Table table: tableInfos){
					_featureLayerDetailsList.add(new LayerDetails(table, serviceUrl, this));
				}
			}
			// The layers and tables take the feature service's capabilities.
			String capabilities = serviceInfo.getCapabilities();
			for (LayerDetails details : _featureLayerDetailsList) {
				details.queryable = capabilities != null && capabilities.contains("Query");
				details.editable = capabilities != null && capabilities.contains("Editing");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(parser != null)
					parser.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
	}
}
