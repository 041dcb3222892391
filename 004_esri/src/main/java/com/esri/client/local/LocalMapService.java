package com.esri.client.local;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.ags.Table;
import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParser;

/**
 * Local service implementation for maps. This class can be used to implement
 * features of a map service such as dynamic workspaces and dynamic layers.
 * 
 */
public class LocalMapService extends LocalService {
	// Path to a local Map Document or Package file.
	protected String _path = null;

	// Populated if MapServer returns info on this service
	private ArrayList<LayerDetails> layerDetails = new ArrayList<LayerDetails>();
	/**
	 * Read-only live view. Callers see the details that completeStart adds later but cannot modify
	 * the list.
	 */
	private List<LayerDetails> mapLayers = Collections.unmodifiableList(layerDetails);

	// MapServer Url from the services directory query
	protected String _urlMapService;
	// Flag specifying whether dynamic layers are enabled on this service
	private boolean dynamicLayersEnabled = false;
	// Property containing dynamic workspaces settings and files
	private com.esri.client.local.WorkspaceInfoSet dynamicWorkspaces = new WorkspaceInfoSet(this);

	// Default maximum number of records
	static final int DEFAULT_MAXIMUM_RECORDS = 1000;

	/**
	 * Creates a new (empty) service description.
	 */
	public LocalMapService() {
		this.setStatus(LocalServiceStatus.NONE);
		_serviceType = "MapServer";
	}

	/**
	 * Creates a new service description for a map document.
	 * 
	 * @param path path to the file with the map document or HTTP address of a
	 * geodatabase.
	 */
	public LocalMapService(String path) {
		this.setStatus(LocalServiceStatus.NONE);
		try {
			// setPath can fail only while building the canonical path; the IOException is rethrown
			// unchecked so this constructor declares none.
			this.setPath(path);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		_serviceType = "MapServer";
	}

	/**
	 * Returns map service URL (endpoint).
	 */
	public String getUrlMapService() {
		return _urlMapService;
	}

	/**
	 * Returns a file of a map document or a URL of a hosted geodatabase.
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * Sets the path to a map document or package file, or the HTTP address of
	 * a hosted geodatabase. File paths are stored in canonical form.
	 * 
	 * @param path as described above.
	 * @throws IOException if the canonical file path cannot be resolved
	 */
	public void setPath(String path) throws IOException {
		if (_path != null) {
		}
		// URLs are stored as given and file paths are canonicalized, so findByPath compares
		// resolved paths. A null path throws NullPointerException in isUrl.
		if (isUrl(path)) {
			_path = path;
		} else {
			_path = new File(path).getCanonicalPath();
		}
	}

	/**
	 * Default 1000; the setter accepts zero and rejects negatives.
	 */
	int maximumRecords = DEFAULT_MAXIMUM_RECORDS;

	/**
	 * Set the maximum number of records to be returned by this service.
	 * 
	 * @param records number of records.
	 */
	public void setMaximumRecords(int records) {
		if (this.isBusy()) {
			throw new RuntimeException("Maximum records must be set before service is started.");
		}
		if (records < 0) {
			throw new RuntimeException("Number of maximum records cannot be negative.");
		}
		this.maximumRecords = records;
	}

	/**
	 * Return the maximum number of records for this service.
	 * 
	 * @return maximum records to be returned
	 */
	public int getMaximumRecords() {
		return this.maximumRecords;
	}

	/**
	 * Can service query layer definitions at run-time.
	 */
	public boolean getEnableDynamicLayers() {
		return this.dynamicLayersEnabled;
	}

	/**
	 * Set whether dynamic layers can be specified at run-time.
	 * 
	 * @param flag true, if dynamic layers are supported
	 */
	public void setEnableDynamicLayers(boolean flag) {
		if (this.isBusy()) {
			throw new RuntimeException("Dynamic layers value must be set before service is started.");
		}
		this.dynamicLayersEnabled = flag;
	}

	/**
	 * Get the definition of exposed dynamic workspaces.
	 * 
	 * @return Dynamic workspace definitions
	 */
	public WorkspaceInfoSet getDynamicWorkspaces() {
		return this.dynamicWorkspaces;
	}

	/**
	 * Set the definition of dynamic workspaces to expose geodatabases or
	 * services as a dynamic workspaces.
	 * 
	 * @param dynamicWorkspaces
	 *            Workspace definitions.
	 */

	public void setDynamicWorkspaces(WorkspaceInfoSet dynamicWorkspaces) {
		if (this.isBusy()) {
			throw new RuntimeException("DynamicWorkspaces property cannot be changed when the service is running.");
		}
		this.dynamicWorkspaces = dynamicWorkspaces;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append("LocalMapService path=");
		sb.append(this.getPath());
		sb.append(" (status=");
		sb.append(this.getStatus());
		sb.append(")");
		sb.append(" url=");
		sb.append(this.getUrl());
		return sb.toString();
	}

	public List<LayerDetails> getMapLayers() {
		return this.mapLayers;
	}

	// Populated at startup from the MapServer endpoint
	private MapServiceInfo mapServiceInfo;

	public MapServiceInfo getMapServiceInfo() {
		return this.mapServiceInfo;
	}

	/**
	 * Returns the first registered map service whose path equals pathMxd ignoring case, or null.
	 * Stored file paths are canonical, so pathMxd must be canonical too to match.
	 */
	static LocalMapService findByPath(String pathMxd) {
		LocalMapService result = null;
		Collection<LocalService> services = LocalServer.getInstance().getServices();

		for (LocalService service : services) {
			if (!(service instanceof LocalMapService)) {
				continue;
			}
			LocalMapService mapService = (LocalMapService) service;
			// Check for identical MXD path
			if (pathMxd.compareToIgnoreCase(mapService.getPath()) == 0) {
				result = mapService;
				break;
			}
		}
		return result;
	}

	@Override
	public void startAsync() {
		if (preStart()) {
			startAsyncInner();
		} else {
			// Fire local service start complete event as the path wasn't set
			// or doesn't exist
			this.fireLocalServiceStartCompleteEvent();
		}
	}

	@Override
	public LocalServiceStatus start() {
		if (preStart()) {
			startInner();
		}

		return this.getStatus();
	}

	/**
	 * Clears any earlier error, then requires a path. URLs skip the existence check and have no
	 * file name, so their key is a random UUID with the hyphens removed (32 hex characters).
	 */
	protected boolean preStart() {
		// Initialize any previous errors
		this.setError(null);

		String path = this.getPath();
		if (path == null) {
			this.failStart("Path property is not set, cannot create a service.");
			return false;
		}

		File file = new File(path);
		if (!isUrl(path) && !file.exists()) {
			String errmsg = "The file " + path + " does not exist.";
			System.err.println(errmsg);
			this.failStart(errmsg);
			return false;
		}

		this.setServiceKey(isUrl(path) ? UUID.randomUUID().toString().replace("-", "") : file.getName());
		return true;
	}

	/**
	 * Runs after the base start completes. Without endpoints or a MapServer route it returns
	 * early, leaving the map service URL null and no layer details.
	 */
	@Override
	protected void completeStart() {
		super.completeStart();

		Map endpoints = getEndpoints();
		if (endpoints == null) {
			return;
		}

		String mapServiceRoute = (String) endpoints.get("MapServer");
		if (mapServiceRoute == null) {
			return;
		}

		// The route is appended directly to the server address.
		this._urlMapService = LocalServer.getInstance().getServerAddress() + mapServiceRoute;

		// Get information about content
		layerDetails.clear();
		JsonParser parser = null;
		try {
			// Retrieve service info json
			parser = JsonRequestHandler.requestParser(this._urlMapService, (Map) null);

			// Layers are appended before tables. Any failure is printed and keeps the details
			// gathered so far; the parser is closed in every case.
			mapServiceInfo = MapServiceInfo.fromJson(parser, this._urlMapService);
			LayerServiceInfo[] mapServiceLayers = mapServiceInfo.getMapServiceLayerInfos();
			if (mapServiceLayers != null) {
				for (LayerServiceInfo l : mapServiceLayers) {
					layerDetails.add(new LayerDetails(l, this._urlMapService, this));
				}
			}

			Table[] tables = mapServiceInfo.getTables();
			if (tables != null) {
				for (Table t : tables) {
					layerDetails.add(new LayerDetails(t, this._urlMapService, this));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (parser != null) {
				try {
					parser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Case-insensitive prefix check: only "http:" and "https:" count as URLs.
	 */
	boolean isUrl(String path) {
		String lowerCase = path.toLowerCase();
		return lowerCase.startsWith("http:") || lowerCase.startsWith("https:");
	}

	@Override
	void startService(ServiceCreatedHandler handler) {
		Thread startThread = new Thread(new ServiceStartTask(generateCreateServiceInfo(), handler));
		startThread.start();
	}

	// Runs the start in the calling thread
	@Override
	LocalServiceStatus startServiceSync(ServiceCreatedHandler handler) {
		Runnable r = new ServiceStartTask(generateCreateServiceInfo(), handler);
		r.run();
		return this.getStatus();
	}

	@Override
	protected CreateServiceInfo generateCreateServiceInfo() {
		CreateServiceInfo info = new CreateServiceInfo();
		info.setParam("type", this._serviceType);
		info.setParam("name", this.getServiceName());
		// Uses the record limit in effect when the request is built.
		info.setParam("maxRecords", new Integer(getMaximumRecords()).toString());

		if (!this.getDynamicWorkspaces().isEmpty()) {
			try {
				// disableEditing runs only after serialization succeeds, so the workspaces sent
				// match the frozen set. If serialization throws, the parameter is left out and
				// editing stays enabled.
				info.setParam("dynamicDataWorkspaces", this.getDynamicWorkspaces().toJson());
				getDynamicWorkspaces().disableEditing();
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (getEnableDynamicLayers()) {
			// A null value marks a flag parameter.
			info.setParam("enableDynamicLayers", null);
		}

		try {
			// The absolute path is URL-encoded as UTF-8. If encoding fails, the start is failed
			// but the info is still returned without filePath.
			info.setParam("filePath", URLEncoder.encode(new File(this.getPath()).getAbsolutePath(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			this.failStart(e.getMessage());
		}

		return info;
	}
}
