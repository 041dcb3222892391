package com.esri.client.local;

import java.io.File;

/**
 * Service description for running geoprocessing tools on the local server.
 * 
 */
public class LocalGeoprocessingService extends LocalService {

	/**
	 * Sent as the "type" parameter when the service is created.
	 */
	private static final String SERVICE_TYPE_NAME = "GPServer";

	private static final String ASYNCHRONOUS_PARAM = "asynchronous";
	private static final String MAPSERVER_PARAM = "mapserver";
	private static final String MAX_RECORDS_PARAM = "maxRecords";

	private String path;
	private GPServiceType serviceType = GPServiceType.SUBMIT_JOB;
	/**
	 * Sent as maxRecords when the service is created; 1000 until changed.
	 */
	private int maximumRecords = 1000;

	public LocalGeoprocessingService() {
		_serviceType = SERVICE_TYPE_NAME;
		this.setStatus(LocalServiceStatus.NONE);
	}

	public LocalGeoprocessingService(String path) {
		this.path = path;
		_serviceType = SERVICE_TYPE_NAME;
		this.setStatus(LocalServiceStatus.NONE);
	}

	/**
	 * Returns geoprocessing service URL (endpoint).
	 * 
	 * @return URL string or null if the service is not running
	 */
	public String getUrlGeoprocessingService() {
		return getUrl();
	}

	public String getPath() {
		return path;
	}

	/**
	 * Sets path to the geoprocessing service script file (service definition).
	 */
	public void setPath(String path) {
		// Path, service type and maximum records are copied into the create request at start, so
		// they are locked while the service is busy.
		if (isBusy()) {
			throw new RuntimeException("Path property cannot be changed when the service is running.");
		}
		this.path = path;
	}

	/**
	 * Asynchronous service creation.
	 */
	@Override
	public void startAsync() {
		// A failed check still fires the completion event, so asynchronous callers are always
		// notified.
		if (preStart()) {
			startAsyncInner();
		} else {
			// Fire local service start complete event as the path is not
			// usable
			this.fireLocalServiceStartCompleteEvent();
		}
	}

	/**
	 * Synchronous service creation.
	 * 
	 * @return status of the service after the start attempt
	 */
	@Override
	public LocalServiceStatus start() {
		// When the checks fail, the returned status is whatever failStart left.
		if (preStart()) {
			startInner();
		}

		return this.getStatus();
	}

	/**
	 * A null path or a missing file fails the start and returns false. On success the service key
	 * becomes the bare file name, so files with the same name in different folders share a key.
	 */
	private boolean preStart() {
		if (this.getPath() == null) {
			this.failStart("Path property is not set, cannot create a service.");
			return false;
		}

		File file = new File(this.getPath());
		if (!file.exists()) {
			this.failStart("The file specified in Path does not exist.");
			return false;
		}
		this.setServiceKey(file.getName());
		return true;
	}

	@Override
	void startService(ServiceCreatedHandler handler) {
		Thread startThread = new Thread(new ServiceStartTask(generateCreateServiceInfo(), handler));
		startThread.start();
	}

	@Override
	LocalServiceStatus startServiceSync(ServiceCreatedHandler handler) {
		(new ServiceStartTask(generateCreateServiceInfo(), handler)).run();
		return this.getStatus();
	}

	@Override
	CreateServiceInfo generateCreateServiceInfo() {
		CreateServiceInfo info = new CreateServiceInfo();
		info.setParam("type", this._serviceType);
		info.setParam("name", this.getServiceName());
		// Relative paths are resolved against the working directory of this process.
		info.setParam("filePath", new File(this.getPath()).getAbsolutePath());
		info.setParam(MAX_RECORDS_PARAM, Integer.toString(this.maximumRecords));
		// Null values mark flag parameters. Every type except EXECUTE is asynchronous, and only
		// the map-server variant also adds the mapserver flag.
		if (this.serviceType != GPServiceType.EXECUTE) {
			info.setParam(ASYNCHRONOUS_PARAM, null);
		}
		if (this.serviceType == GPServiceType.SUBMIT_JOB_WITH_MAP_SERVER_RESULT) {
			info.setParam(MAPSERVER_PARAM, null);
		}
		return info;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append("LocalGeoprocessingService path=");
		sb.append(this.getPath());
		sb.append(" (status=");
		sb.append(this.getStatus());
		sb.append(")");
		sb.append(" url=");
		sb.append(this.getUrl());
		return sb.toString();
	}

	/**
	 * Sets an indicator of how geoprocessing results are handled.
	 * 
	 * @param gpServiceType type of geoprocessing results processing
	 */
	public void setServiceType(GPServiceType gpServiceType) {
		if (isBusy()) {
			throw new RuntimeException("ServiceType property cannot be changed when the service is running.");
		}
		this.serviceType = gpServiceType;
	}

	/**
	 * Returns an indicator of how geoprocessing results are handled.
	 * 
	 * @return type of geoprocessing results processing
	 */
	public GPServiceType getServiceType() {
		return this.serviceType;
	}

	/**
	 * Sets the maximum number of records that will be run and returned.
	 * 
	 * @param maxRecords maximum number of records allowed
	 */
	public void setMaximumRecords(int maxRecords) {
		if (isBusy()) {
			throw new RuntimeException("MaximumRecords property cannot be changed when the service is running.");
		}
		this.maximumRecords = maxRecords;
	}

	/**
	 * Returns the maximum number of records that will be run and returned.
	 * 
	 * @return maximum number of records, 1000 unless changed
	 */
	public int getMaximumRecords() {
		return this.maximumRecords;
	}
}
