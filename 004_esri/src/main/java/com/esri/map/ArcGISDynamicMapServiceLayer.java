package com.esri.map;

import com.esri.core.ags.LOD;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.tasks.ags.ExportMapTask;
import com.esri.core.internal.tasks.ags.ExportMapParameters;
import com.esri.core.internal.tasks.ags.GPResultExportMapTask;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.DynamicLayerInfoCollection;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.core.map.LayerTimeOptions;
import com.esri.core.map.LayerTimeOptionsCollection;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPMapImage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Provides an easy way to display and access data hosted by a map service.
 */
public class ArcGISDynamicMapServiceLayer extends DynamicLayer implements TimeAwareLayer {

	/**
	 * Requested image format. internalInit resets it to png32 when the service does not list it.
	 */
	String imageFormat = "png32";

	/**
	 * True when the layer shows a geoprocessing job result. Then no map service info is loaded,
	 * and exports go through GPResultExportMapTask.
	 */
	boolean fromGpJob = false;

	Envelope initialExtent = null;

	private DynamicLayerInfoCollection dynamicLayerInfos;
	private LayerTimeOptionsCollection timeOptions;

	private TimeExtent currentTimeExtent;

	/**
	 * Holds the sublayer information of the map service.
	 */
	private LayerInfoIndex subLayers = new LayerInfoIndex();

	/**
	 * key is a layer id and value is the corresponding layer definition
	 * expression.
	 */
	private Map<Integer, String> layerDefinitions;

	/**
	 * Constructs an ArcGISDynamicMapServiceLayer layer.
	 * 
	 * @param url
	 *            The url to a REST service.
	 * 
	 */
	public ArcGISDynamicMapServiceLayer(String url) {
		super(url, null);
	}

	/**
	 * Constructs the layer.
	 * 
	 * @param url
	 *            The url to a REST service.
	 * @param credentials
	 *            The credentials to access the REST service at the given
	 *            url.
	 * 
	 */
	public ArcGISDynamicMapServiceLayer(String url, UserCredentials credentials) {
		super(url, credentials);
	}

	public ArcGISDynamicMapServiceLayer() {
		
	}
	
	/**
	 * The URL becomes url/jobs/jobId/paramURL of one output parameter. outParamIndex must be a
	 * valid index into the job's output parameters.
	 */
	public ArcGISDynamicMapServiceLayer(String url, GPJobResource jobResource,
			int outParamIndex) {
		this.setUrl(String.format("%s/jobs/%s/%s", url, jobResource
				.getJobID(), jobResource.getOutputParameters()[outParamIndex]
				.getParamURL()));
		fromGpJob = true;
	}

	/**
	 * Keeps the text before the first "GPServer", so a URL ending in /GPServer/Tool becomes one
	 * ending in /MapServer/jobs/jobId. fromGpJob stays false, so init reads map service info from
	 * that URL.
	 */
	public ArcGISDynamicMapServiceLayer(String url, GPJobResource jobResource) {

		String tmp = url.split("GPServer")[0];
		this.setUrl(String.format("%sMapServer/jobs/%s", tmp, jobResource
				.getJobID()));
	}

	/**
	 * Sets the ids of the visible sublayers of this map layer.
	 * 
	 * @param visibleLayerIds
	 *            {@link Set} of Integer id's to set visible.
	 *  
	 */
	void setVisibleLayerIds(Set<Integer> visibleLayerIds) {
		subLayers.setVisibleLayerIds(visibleLayerIds);
	}

	@Override
	protected void internalInit() {
		// A zero handle means the native layer does not exist yet, so it is created only once.
		if (getLayerHandle() == 0) {
			createNativeLayer();
		}

		// Initialization runs only from UNINITIALIZED. A second call throws.
		if (getStatus() == Layer.LayerStatus.UNINITIALIZED) {
			try {

				Envelope initExtent = null;
				Envelope fullExt = null;
				SpatialReference _spatialReference = null;

				if (!fromGpJob) {
					getMapServerInfo(getUrl(), getCredentialsInternal());

					MapServiceInfo msi = this.getMapServer();
					if (msi != null) {
						initExtent = msi.getInitialExtent();

						// Fall back to png32 if the service does not list the current format
						String formats = msi.getSupportedImageFormatTypes();
						// This is a substring test on the lowercased list, so imageFormat must be
						// lowercase to match. For example "png" passes when only "PNG32" is
						// listed. A null list also falls back.
						if (formats == null || (!formats.toLowerCase().contains(imageFormat))) {
							imageFormat = "png32";
						}

						// Adds one resolution per LOD of the tile info. A service without tile
						// info adds none.
						createResolutionList(msi.getTileInfo());

						// Load the sublayer infos and refresh the layer when a
						// sublayer's visibility changes.
						this.subLayers.loadLayerInfos(
								msi.getMapServiceLayerInfos(), this.getUrl(),
								this.getCredentialsInternal(),
								new PropertyChangeListener() {

									@Override
									public void propertyChange(
											PropertyChangeEvent evt) {
										if (evt.getPropertyName() == "visible"
												&& getMap() != null) {
											refresh();
										}
									}
								});

						fullExt = msi.getFullExtent();
						_spatialReference = msi.getSpatialReference();

					}
				} else {
					GPMapImage mapImage = fetchMapImage(getUrl());
					initExtent = mapImage.getExtent();
					fullExt = mapImage.getExtent();
					_spatialReference = mapImage.getSpatialReference();
				}

				// Both a spatial reference and a full extent are required. Missing either leaves
				// the layer ERRORED and fires an error event instead of the complete event.
				if (_spatialReference != null) {
					if (fullExt != null) {
						this.initialExtent = initExtent;
						setInitialExtent(initExtent);
						setFullExtent(fullExt);
						setDefaultSpatialReference(_spatialReference);

						// The native spatial reference and INITIALIZED status are set before the
						// native layer is initialized and before the complete event fires.
						_nativeCreateSpatialRef = _spatialReference;
						setStatus(Layer.LayerStatus.INITIALIZED);
						initializeNativeLayer();
						if (getMapServer() != null) {
							applyUserScales(getMapServer().getMinScale(),
									getMapServer().getMaxScale());
						}
						fireLayerCreateCompleteEvent();

					} else {
						setStatus(Layer.LayerStatus.ERRORED);
						fireLayerCreateErrorEvent("Layer does not have a valid full extent.");
					}
				} else {
					setStatus(Layer.LayerStatus.ERRORED);
					fireLayerCreateErrorEvent("Layer does not have a valid spatial reference.");
				}

			} catch (Exception e) {
				// Any exception, such as a failed request or parse, leaves the layer ERRORED and
				// passes the exception to the error event.
				e.printStackTrace();
				setStatus(Layer.LayerStatus.ERRORED);
				fireLayerCreateErrorEvent(e);
			}

		} else {

			throw new RuntimeException("Layer already initialized");
		}

	}

	/**
	 * Reads the job result JSON and parses only the mapImage object under the top-level value
	 * member. Other members are skipped. Without a mapImage, an empty GPMapImage is returned.
	 */
	private GPMapImage fetchMapImage(String url) throws Exception {

		GPMapImage result = new GPMapImage();

		JsonParser parser = JsonRequestHandler.requestJson(url, null,
				CredentialCache.getCredentials(url,
						getCredentialsInternal()));
		try {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();

				if ("value".equals(name)) {
					// Moves from the value object's start to its first field name.
					parser.nextToken();
					if ("mapImage".equals(parser.getCurrentName())) {
						parser.nextToken();
						result.fromJson(parser);
					}
				} else {
					parser.skipChildren();
				}
			}
		} finally {
			parser.close();
		}
		return result;
	}

	/**
	 * Fills in resolution/scale list
	 */
	protected void createResolutionList(TileInfo info) {
		if (info != null) {
			for (LOD lod : info.getLODs()) {
				_resolutionList.add(new Double(lod.getResolution()));
			}
		}
	}

	/**
	 * Gets the {@link LayerInfo} objects of the sublayers keyed by layer
	 * name.
	 * 
	 * @return a HashMap of LayerInfo objects with a unique title as the key.
	 */
	public HashMap<String, LayerInfo> getLayers() {
		return subLayers.getUniqueNameMap();
	}
	
	public Collection<LayerInfo> getLayersList() {
		return this.subLayers.getLayerInfos();
	}

	/**
	 * Gets {@link LayerInfo} of a sublayer.
	 * 
	 * @return a {@link LayerInfo} of a sublayer, otherwise returns
	 *         null.
	 */
	public LayerInfo getSubLayer(String layerName) {
		return subLayers.getLayerInfoByName(layerName);
	}

	/**
	 * Gets {@link LayerInfo} of a sublayer.
	 * 
	 * @return a {@link LayerInfo} of a sublayer, otherwise returns
	 *         null.
	 */
	public LayerInfo getSubLayer(int layerId) {
		return subLayers.getLayerInfoById(layerId);
	}

	/**
	 * Checks whether sublayer dynamic effects is supported.
	 * 
	 * @return <code>true</code> if layer supports dynamic sublayers.
	 */
	public boolean isDynamicLayersSupported() {
		// A job result layer has no map service info, so it never reports dynamic layer support.
		// Neither does a layer that is not ready.
		if (isReady() && !fromGpJob) {
			return getMapServer().isDynamicLayersSupported();
		}
		return false;
	}

	/**
	 * @return a boolean showing if the map service layer supports time.
	 */
	@Override
	public boolean isTimeAware() {
		if (isReady() && !fromGpJob) {
			return getMapServer().getTimeInfo() != null;
		}
		return false;
	}

	/**
	 * Gets the {@link DynamicLayerInfoCollection} used to control the look
	 * of the sublayers. If none is set and dynamic layers are supported, it
	 * is created from the current sublayers.
	 * 
	 * @return the dynamic layer infos, or null if none are set and dynamic
	 *         layers are not supported.
	 */
	public DynamicLayerInfoCollection getDynamicLayerInfos() {
		// Created on first access from the current sublayers, and only when dynamic layers are
		// supported. Otherwise this stays null.
		if (dynamicLayerInfos == null && isDynamicLayersSupported()) {
			dynamicLayerInfos = new DynamicLayerInfoCollection(
					getLayersList(), true);
			subLayers.applyDynamicLayerInfos(dynamicLayerInfos);
		}
		return dynamicLayerInfos;
	}

	/**
	 * @param dynamicLayerInfos
	 *            the DynamicLayerInfo object representing the new dynamic
	 *            layer set up for this map layer.
	 */
	public void setDynamicLayerInfos(
			DynamicLayerInfoCollection dynamicLayerInfos) {
		// When dynamic layers are not supported, the argument is ignored and no refresh happens.
		if (isDynamicLayersSupported()) {
			this.dynamicLayerInfos = dynamicLayerInfos;
			subLayers.applyDynamicLayerInfos(this.dynamicLayerInfos);
			refresh();
		}
	}

	@Override
	public LayerLegendInfoCollection getLegend() {

		return internalGetLayerLegendInfos(getUrl(),
				isDynamicLayersSupported()&&dynamicLayerInfos!=null?dynamicLayerInfos.getVisibleList():null);

	}

	/**
	 * Refreshes this ArcGISDynamicMapServiceLayer layer
	 */
	@Override
	public void refresh() {
		// Dynamic layer infos are refreshed before the base refresh runs.
		if (subLayers != null && isDynamicLayersSupported()) {
			subLayers.refreshDynamicLayerInfos(getCredentialsInternal());
		}
		super.refresh();
	}

	/**
	 * Gets the time options of the sublayers, creating them from the
	 * sublayers if none are set.
	 * 
	 * @return the time options of the sublayers.
	 */
	public LayerTimeOptionsCollection getTimeOptions() {
		// Created on first access from the sublayers. After setTimeOptions(null), the next call
		// builds a new collection.
		if (timeOptions == null) {
			timeOptions = new LayerTimeOptionsCollection(getLayersList(), true);
		}
		return timeOptions;
	}

	/**
	 * 
	 * @param timeOptions
	 *            the time options of the sublayers.
	 */
	public void setTimeOptions(LayerTimeOptionsCollection timeOptions) {
		this.timeOptions = timeOptions;
	}

	/**
	 * 
	 * @return current timeextent value
	 */
	@Override
	public TimeExtent getCurrentTimeExtent() {
		return currentTimeExtent;
	}

	/**
	 * set new timeextent and updates the layer
	 * 
	 * @param timeExtent
	 *            new timeextent
	 */
	@Override
	public void setCurrentTimeExtent(TimeExtent timeExtent) {
		this.currentTimeExtent = timeExtent;
		refresh();
	}

	/**
	 * 
	 * @return TimeInfo of this layer
	 */
	@Override
	public TimeInfo getTimeInfo() {
		return isTimeAware() ? getMapServer().getTimeInfo() : null;
	}

	/**
	 * @return the popup info of the sublayer, with its layer info fetched
	 *         if it was missing.
	 */
	@Override
	public ArcGISPopupInfo getPopupInfo(int row) {
		ArcGISPopupInfo popupinfo = super.getPopupInfo(row);
		// Layer info is fetched only when it is missing.
		if (popupinfo != null && popupinfo.layerInfo == null) {
			try {
				popupinfo.fetchLayerInfo(popupinfo.layerUrl,
						getCredentialsInternal());
			} catch (Exception e) {
				// the popup info is returned without layer info
			}
		}
		return popupinfo;
	}

	/**
	 * 
	 * @return A Map of {@link Layer} layerDefinition object keyed by {@link Layer} id.
	 */
	public Map<Integer, String> getLayerDefinitions() {
		return layerDefinitions;
	}

	/**
	 * Sets the layer definition expressions of the sublayers.
	 * 
	 * @param layerDefinitions
	 *            A Map of {@link Layer} layerDef object keyed by {@link Layer} id.
	 */
	public void setLayerDefinitions(Map<Integer, String> layerDefinitions) {
		this.layerDefinitions = layerDefinitions;
	}

	protected boolean isReadyToDraw() {
		return isReady();
	}

	ExportMapTask createRequest2(final int width, final int height, final Envelope extent,
			final SpatialReference refac) {
		ExportMapTask _request = null;
		ExportMapParameters mp = null;
		// Visible dynamic layer infos are sent only when dynamic layers are supported and infos
		// are set.
		if (isDynamicLayersSupported() && dynamicLayerInfos != null) {
			mp = new ExportMapParameters(extent, refac,
					width, height, dynamicLayerInfos.getVisibleList());
		} else {
			mp = new ExportMapParameters(extent, refac,
					width, height);
		}
		mp.setRequestOption(isClipEnabled());
		mp.setCenterMeridian(this.getCenterMeridian());
		mp.setCrossesDateline(isCrossesDateline());
		// Time options are sent for every sublayer, keyed by layer id. The time extent is sent
		// only when one is set.
		if (isTimeAware()) {
			LayerTimeOptionsCollection timeOptions = getTimeOptions();
			Map<Integer, String> layerTimeValues = new HashMap<Integer, String>();
			for (LayerTimeOptions layerTimeOptions : timeOptions
					.getTimeOptionsList()) {
				layerTimeValues.put(new Integer(layerTimeOptions.getId()),
						layerTimeOptions.getTimeOptions());
			}
			mp.setLayerTimeOptions(layerTimeValues);
			TimeExtent timeExtent = getCurrentTimeExtent();
			if (timeExtent != null) {
				mp.setTimeExtent(timeExtent);
			}
		}
		
		// Per-sublayer visibility is sent only when init gave no visible-layer list (base URL
		// still null) and sublayers are known.
		if (subLayers.getBaseUrl() == null
				&& subLayers.getUniqueNameMap() != null
				&& subLayers.getUniqueNameMap().size() > 0) {
			StringBuilder sb = new StringBuilder();
			getSubLayersVisibility(sb, false, subLayers.getUniqueNameMap().values());
			
			mp.setSubLayersVisibility(sb.toString());
		}
		
		if(layerDefinitions!=null)
		{
			
			mp.setLayerDefinitions(layerDefinitions);
		}
		
		mp.setOutSpatialReference(refac);
		mp.setImageFormat(imageFormat);
		
		mp.setGdbVersion(getGdbVersion());
		
		// Job results are exported with GPResultExportMapTask, map services with ExportMapTask.
		if (fromGpJob) {
			_request = new GPResultExportMapTask(mp, getUrl(), getCredentialsInternal());
		} else {
			_request = new ExportMapTask(mp, getUrl(), getCredentialsInternal());
		}
		
		return _request;
	}
	
	/**
	 * Appends the ids of hidden layers, recursing into their sublayers, as a comma-separated list.
	 * checkComa tells whether an id was already written. The return value passes it back, so
	 * nested calls keep the separators right. For example, hidden ids 3 and 5 give "3,5".
	 */
	protected boolean getSubLayersVisibility(StringBuilder sb,
			boolean checkComa, Collection<LayerInfo> layers) {

		for (LayerInfo layerInfo : layers) {
			if (!layerInfo.visible) {

				if (checkComa) {
					sb.append(",");
				} else {
					checkComa = true;
				}

				sb.append(layerInfo._id);
			}

			HashMap<Integer, LayerInfo> lis = layerInfo
					.getSubLayerInfos();
			if (lis != null) {
				checkComa = getSubLayersVisibility(sb, checkComa, lis.values());
			}
		}

		return checkComa;
	}

	@Override
	protected void init(boolean visible, int[] visibleLayers, String layerName,
			float alpha) {
		pendingVisible = visible;
		if (visibleLayers != null) {
			String tmp = Arrays.toString(visibleLayers);
			// Strips the brackets from Arrays.toString. For example {1, 2} gives "[1, 2]", stored
			// as "1, 2".
			subLayers.setBaseUrl(tmp.substring(1, tmp.length() - 1));
		}
		
		setName(layerName);
	}

	@Override
	AbstractServiceTask createRequest(int width, int height, Envelope extent,
			SpatialReference refac) {
		return createRequest2(width, height, extent, refac);
	}
}
