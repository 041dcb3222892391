package com.esri.client.local;

import java.io.File;
import java.io.IOException;

/**
 * The class that allows for starting an embedded geocode service.
 */
public class LocalGeocodeService extends LocalService {
	
	/**
	 * Starts a geocode service from a file path and a locator name.
	 */
	private static final String GEOCODE_SERVICE_TYPE = "GeocodeServer";
  	private String path; 
	private String locatorName;
	
	/**
	 * Constructs a new instance of LocalGeocode service and sets the service type to "GeocodeServer".
	 */
	public LocalGeocodeService() {
		
		setStatus(LocalServiceStatus.NONE);
		
		this._serviceType = GEOCODE_SERVICE_TYPE;
		
	}
	
	/**
	 * Constructs a new instance of LocalGeocodeService. Sets the service type to "GeocodeServer".
	 * @param path A String containing the file path of this LocalGeocodeService service. This is the 
	 * complete/fully-qualified path to this service file or directory that contains this service. 
	 * @param locatorName A String containing the name of the locator. Example: "street_ns".
	 */
	public LocalGeocodeService(String path, String locatorName) {
		
		// setPath builds a File, so a null path throws NullPointerException here.
		this.setPath(path);
		this.locatorName = locatorName;
		this._serviceType = GEOCODE_SERVICE_TYPE;
		setStatus(LocalServiceStatus.NONE);
		
	}
	
	/**
	 * Returns the URL to this geocode service.
	 * @return The url to this service.
	 */
	public String getUrlGeocodeService() {
		return getUrl();
	}
	
	/**
	 * Starts this geocode service instance asynchronously.
	 */
	@Override
	public void startAsync() {
		if (validateSettings()) {
			startAsyncInner();
		} else {
			// Invalid settings still fire the completion event, so listeners are not left waiting.
			fireLocalServiceStartCompleteEvent();
		}
	}
	
  /**
	* Starts this geocode service instance synchronously.
	* @return the LocalServiceStatus of the newly started service.
	*/
	@Override
	public LocalServiceStatus start() {
		if (validateSettings()) {
			startInner();
		}
		// Returns whatever status the failed or finished start left.
		return this.getStatus();
	}
	  
	/**
	* Checks that the path is set and the file exists, and sets the service key.
	* On failure the start is marked as failed.
	* @return true if the service can be started, false otherwise.
	*/
	private boolean validateSettings() {
		
		// Verify that the path is valid and the file exists.
		if (getPath() == null) {
			failStart("Path property is not set, cannot create a service.");
			return false;
		}
		
		File fullPath = new File(this.getPath());
		if (!fullPath.exists()) {
			// this.path is the canonical form that getPath returns.
			String error = "The file " + this.path + " does not exist.";
			System.err.println(error);
			failStart(error);
			return false;
		}
		
		// If we made it here, the values are good.
		// Set the service key, which is used to lookup an already running service. 
		setServiceKey(fullPath.getName() + this.getLocatorName());
		
		return true;
	}
  
	@Override
	public String getDescription() {
		return "LocalGeocodeService geodatabase=" + getPath() + " (status=" + getStatus() + ") locator=" + 
			getLocatorName() + " url=" + getUrl();
	}
  
	/**
	* Gets the name of the locator (Example: streets_ns).
	* @return  The locator  name.
	*/
	public String getLocatorName() {
		return this.locatorName;
	}
  
	/**
	* Sets the name of the locator (Example: streets_ns).
	* @param locatorName The locator name (Example: streets_ns)
	*/
	public void setLocatorName(String locatorName) {
		this.locatorName = locatorName;
	}
  	/**
	* Returns the path to the file geodatabase used to create this Local service.  
	* @return local service path.
	*/
	public String getPath() {
		return path;
	}

	/**
	* Sets the path to the file geodatabase used to create this Local service
	* @param path
	*/
	public void setPath(String path) {

		if (this.path != null) {
		}
		File f = new File(path);
		try {
			// On failure the old path, or null, stays and the error is only printed.
			this.path = f.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	void startService(ServiceCreatedHandler serviceHandler) {
		
		(new Thread(new ServiceStartTask(this.generateCreateServiceInfo(), serviceHandler))).start();
		
	}
  
	@Override
	LocalServiceStatus startServiceSync(ServiceCreatedHandler serviceHandler) {
		(new ServiceStartTask(this.generateCreateServiceInfo(), serviceHandler)).run();
		return this.getStatus();
	}

	@Override
	CreateServiceInfo generateCreateServiceInfo() {
		CreateServiceInfo ci = new CreateServiceInfo();
		ci.setParam("type", this._serviceType);
		ci.setParam("name", getServiceName());
		// Sends the absolute form of the stored canonical path.
		ci.setParam("filePath", new File(this.getPath()).getAbsolutePath());
		ci.setParam("locator", this.getLocatorName());
		return ci;
	}
	
	/**
	 * Both path and locator match case-insensitively and the first match wins; gdbPath must be
	 * canonical to match stored paths. Returns null if none match.
	 */
	static LocalGeocodeService findGeocodeService(String gdbPath, String locatorName){
		
		LocalGeocodeService requestedService = null;
		
		for (LocalService service : LocalServer.getInstance().getServices()) {
			if (service instanceof LocalGeocodeService) {
				LocalGeocodeService geocodeService = (LocalGeocodeService) service;
				if (gdbPath.compareToIgnoreCase(geocodeService.getPath()) == 0 
						&& locatorName.compareToIgnoreCase(geocodeService.getLocatorName()) == 0) {
					requestedService = geocodeService;
					break;
				}
			}
		}
		
		return requestedService;
		
	}

}
