package com.esri.map;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.core.portal.WebMapLayer;
import com.esri.runtime.ArcGISRuntime;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

/**
 * Base class for map layers that are backed by a native layer.
 */
public abstract class Layer {
	/**
	 * Defines the possible states for a layer.
	 */
	public static enum LayerStatus {
		/**
		 * The Uninitialized state indicates that the layer has not been
		 * initialized. This is default status for all layers after they have
		 * been created. A layer may also enter this state after initialization
		 * has completed but a change is made to the layer definition.
		 */
		UNINITIALIZED,
		/**
		 * The Initialized state indicates that the layer has been initialized
		 * and is capable of rendering itself.
		 */
		INITIALIZED,
		/**
		 * The Errored state indicates that the layer was not able to be
		 * initialized for some reason.
		 */
		ERRORED
		;
	}

	/**
	 * Status is read and written only through synchronized accessors, which share the layer's
	 * monitor with listener registration.
	 */
	private LayerStatus status = LayerStatus.UNINITIALIZED;
	private String initializationError;

	private boolean showingCopyright = false; // property that tells to show copyright text in the map that contains it
	private String copyrightText;
	private String description;
	private String name;
	private String serviceDescription;

	private MapServiceInfo mapServer;
	private LayerLegendInfoCollection legendInfos;

	private JMap map;

	private boolean visible = true;
	private float opacity = 1.0f;
	private String url;
	/**
	 * Cached when the URL is set, so it always matches the current url; setUrl(null) throws before
	 * either field changes.
	 */
	private int urlHashCode;
    private String pendingText;
		
	private SpatialReference defaultSpatialReference;
	private Envelope fullExtent;

    /**
	 * Stores handle of the native layer.
	 */
	volatile long layerHandle = 0;

	/**
	 * Stores map of popupInfos for every mapServer sublayer.
	 */
	private Map<Integer, ArcGISPopupInfo> popupInfos;

	/**
	 * Set once per initialization round; reinitializeAsync clears it so a new round can be
	 * submitted.
	 */
	AtomicBoolean initializeRequested = new AtomicBoolean(false);
	Exception exception;

	public long getLayerHandle(){
    	return layerHandle;
    }

	/**
	 * Gets the ArcGISPopupInfo object for a Sub-Layer from a map service
	 *
	 * @param id
	 *            the id of a sub-layer
	 * @return the popup info or null
	 */
	public ArcGISPopupInfo getPopupInfo(int id) {
		if (popupInfos != null) {
			return popupInfos.get(new Integer(id));
		}
		return null;
	}

	/**
	 * Sets the dictionary containing the ArcGISPopupInfo objects for a map
	 * service.
	 *
	 * @param infos
	 *            the dictionary containing the objects
	 */
	public void setPopupInfos(Map<Integer, ArcGISPopupInfo> infos) {
		this.popupInfos = infos;
	}

	/**
	 * Returns null if the query capability is missing, if info is null, or if
	 * the relative URL of the layer is null
	 * 
	 * @param subLayerID the id of a sub-layer
	 * @return the query URL of the sub-layer or null
	 */
	public String getQueryLayerUrl(int subLayerID) {
		String queryLayerUrl = null;

		ArcGISPopupInfo currentPopUpInfo = getPopupInfo(subLayerID);
		if (currentPopUpInfo != null) {
			queryLayerUrl = currentPopUpInfo.getLayerUrl();
		} else {
			// If popupInfo for this layer is not available (possibly because
			// there isn't one defined for the layer), Construct the probable
			// URL from the external layer's URL
			if (getMapServer().getCapabilities().toString().toLowerCase().contains("query")) {
				queryLayerUrl = getUrl() + "/" + subLayerID;
			}
		}

		return queryLayerUrl;
	}

	/**
	 * Sets a handle for the native representation of this layer
	 * 
	 * @param layerHandle The native layer handle pointer
	 */
	protected void setLayerHandle(long layerHandle){
		// set our layer handle
		this.layerHandle = layerHandle;

		// set some basic properties
		if (this.layerHandle != 0){
			// A handle of 0 means no native layer, so nothing is pushed. Otherwise the visibility
			// and opacity held on the Java side are applied to the new handle.
			nativeSetVisible(this.layerHandle, this.pendingVisible);
			nativeSetOpacity(this.layerHandle, this.getOpacity());
		}
	}

    public synchronized LayerStatus getStatus() {
    	return this.status;
    }

    protected synchronized void setStatus(LayerStatus newStatus) {
    	this.status = newStatus;
    }

    protected synchronized boolean isReady() {
    	return this.status == LayerStatus.INITIALIZED;
    }

    protected synchronized boolean isInitialized() {
    	// Same test as isReady: true only in INITIALIZED.
    	return this.isReady();
    }

    boolean isInitializeRequested() {
    	return this.initializeRequested.get();
    }

    public boolean isShowingCopyright() {
    	return showingCopyright;
    }

    public void setShowingCopyright(boolean show) {
    	this.showingCopyright = show;
    	if (this.getMap() != null){
    		this.getMap().refreshCopyright();
    	}
    }

    public String getCopyrightText() {
        return copyrightText;
    }

    public void setCopyrightText(String copyRightText) {
        this.copyrightText = copyRightText;
    }

    public String getDescription() {
    	return this.description;
    }

    public void setDescription(String description) {
    	this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
    	this.name = newName;
    	// The name is always kept on the Java side, but it reaches the native layer only when a
    	// handle exists and the name is non-null.
    	if (this.layerHandle != 0 && newName != null){
    		nativeSetName(this.layerHandle, newName);
    	}
    }

    protected void setUrl(String newUrl) {
    	this.url = newUrl;
    	this.urlHashCode = newUrl.hashCode();
    }

    public String getUrl() {
        return url;
    }

    public int getUrlHashCode() {
        return this.urlHashCode;
    }

    public String getServiceDescription() {
    	return this.serviceDescription;
    }

    public void setServiceDescription(String serviceDescription) {
    	this.serviceDescription = serviceDescription;
    }

    public String getInitializationError() {
    	return this.initializationError;
    }

	@Override
    public String toString() {
		return this.getClass().getSimpleName() + " [" +
				"Name=" + this.name + ", " +
				"URL=" + this.url + ", " +
				"Status=" + status +
				"]";
    }

    // leverage the mapserver object for common properties between feature and dynamic
	protected void getMapServerInfo(String url, UserCredentials creds) throws Exception {
		// May go through the web map loader (see loadServiceInfo), which can also replace the
		// stored credentials.
		this.mapServer = loadServiceInfo(new MapServiceInfoTask(url, creds));

		if (this.mapServer != null){
            setCopyrightText(mapServer.getCopyrightText());
            setDescription(mapServer.getDescription());
            // A name that is already set wins over the service's map name; only a null or empty
            // name is replaced.
            if (this.name == null || this.name.length() == 0) {
            	setName(mapServer.getMapName());
            }
            setServiceDescription(mapServer.getServiceDescription());
		}
	}

	// a mapserver method used by both dynamic and tiled layers
	// for dynamic layers, we send a dictionary of layers (if not null)
    protected void getMapServerLegendInfo(String url, List<DynamicLayerInfo> dynamicLayerInfos) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");

		// in the case of dynamic service layers, add the dynamic layers the user has set
		if ((dynamicLayerInfos!=null) && (!dynamicLayerInfos.isEmpty())){
			JsonGenerator generator = null;
			StringWriter sw = new StringWriter();
			boolean serialized = false;
			try {
				generator = JsonHelper.createGenerator(sw);
				// The dynamic layer infos are written as one raw JSON array, for example two infos
				// give "[{...},{...}]", and sent as the dynamicLayers parameter.
				generator.writeStartArray();
				for (DynamicLayerInfo dLayerInfo: dynamicLayerInfos)
					generator.writeRawValue(dLayerInfo.toJson());
				generator.writeEndArray();
				serialized = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (generator != null) {
						generator.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (!serialized) {
				try {
					this.legendInfos = LayerLegendInfoCollection.fromJson(null, url);
				} catch (Exception e2) {
					// TODO Pending: All exceptions are Swallowed !!
				}
				return;
			}

			String dynamicValueStr = sw.toString();

			params.put("dynamicLayers", dynamicValueStr);
		}

		JsonParser jsonParser = null;
		try {
			// Legend is fetched from "<url>/legend" with f=json.
			jsonParser = JsonRequestHandler.request(url + "/legend", params);
			this.legendInfos = LayerLegendInfoCollection.fromJson(jsonParser, url);
		} catch (EsriServiceException e) {
			try {
				// On any request failure the collection is rebuilt from a null parser. If that
				// also throws, the previous legendInfos is left as it was.
				this.legendInfos = LayerLegendInfoCollection.fromJson(null, url);
			} catch (Exception e2) {
				// TODO Pending: All exceptions are Swallowed !!
			}
		} catch (Exception e) {
			try {
				this.legendInfos = LayerLegendInfoCollection.fromJson(null, url);
			} catch (Exception e2) {
				// TODO Pending: All exceptions are Swallowed !!
			}
		} finally {
			try {
				// The parser is closed on every path, including failures.
				if (jsonParser != null) {
				    jsonParser.close();
                }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

    protected void setError(String errorMsg) {
    	if (this.initializationError != null && errorMsg != null) {
    		// Messages accumulate: a later error is appended to the earlier one with no separator.
    		this.initializationError += errorMsg;
    	} else {
    		this.initializationError = errorMsg;
    	}
    }

    protected void setException(Exception ex){
    	this.exception = ex;
    }

    private LayerInitializeCompleteListener layerInitializeListener;

    /**
     * Adds a LayerInitializeCompleteListener that receives LayerInitializeCompleteEvents.
     *
     * @param listener
     *            the listener to be added.
     */
    public synchronized void addLayerInitializeCompleteListener(LayerInitializeCompleteListener listener) {
    	// if the status is already initialized, fire an event to the listener
    	if (this.isReady()){
    		// Late registrants are told at once: 2000 if already initialized, 2001 if errored.
    		// This runs on the caller's thread while the layer's lock is held. The listener is
    		// still added below, so it also receives later events.
    		LayerInitializeCompleteEvent evt = new LayerInitializeCompleteEvent(this, 2000);
    		listener.layerInitializeComplete(evt);
    	}
    	// if the status is already errored, fire an error event to the listener
    	if(this.status == LayerStatus.ERRORED) {
    		LayerInitializeCompleteEvent errorEvent = new LayerInitializeCompleteEvent(this, 2001);
    		listener.layerInitializeComplete(errorEvent);
    	}
        layerInitializeListener = LayerEventMulticaster.add(layerInitializeListener, listener);
    }

    /**
     * Removes a LayerInitializeCompleteListener that receives LayerInitializeCompleteEvents.
     *
     * @param listener
     *            the listener to be removed.
     */
    public synchronized void removeLayerInitializeCompleteListener(LayerInitializeCompleteListener listener) {
        layerInitializeListener = LayerEventMulticaster.remove(layerInitializeListener, listener);
    }

	/*
	 * Runs the internalInit method asynchronously.
	 */
	public void initializeAsync(){
    	// compareAndSet lets only the first caller submit, so concurrent calls never run
    	// internalInit twice.
    	if(this.initializeRequested.compareAndSet(false, true)){
    		TaskExecutors.executor.submit(new Runnable(){
    			@Override
    			public void run() {
    				internalInit();
    			}});
    	} // else we were already inited so we don't need to do anything here
	}

	protected abstract void internalInit();

	public void reinitializeAsync(UserCredentials credentials) {
		// An initialized layer is left alone; only uninitialized or errored layers are reset and
		// retried.
		if(this.getStatus() != LayerStatus.INITIALIZED) {
			setStatus(LayerStatus.UNINITIALIZED);
			setError(null);
			setException(null);
			setCredentials(credentials);
			// The flag must be cleared before initializeAsync, otherwise its compareAndSet fails
			// and nothing is submitted.
			initializeRequested.set(false);
			initializeAsync();
		}
	}

    public Exception getException(){
    	return this.exception;
    }

	/**
	 * Gets the map to which this layer is currently associated.
	 * @return the map, or null if there is none
	 */
	@Deprecated
	public com.esri.map.JMap getMap(){
		return this.map;
	}

	/**
	 * Sets the map to which this layer is currently associated
	 * @param map The map to which this layer is attached
	 */
	protected void setMap(JMap map) {
		this.map = map;
		// hasMap always mirrors whether map is non-null after setMap.
		this.setHasMap(map!=null);
	}

	private boolean hasMap = false;
	void setHasMap(boolean hasMap){
		this.hasMap = hasMap;
	}
	private FXMap fxMap;
	/** Joins the layer to the FXMap it is on (null: off it). */
	void setFXMap(FXMap fxMap){
		this.fxMap = fxMap;
		this.setHasMap(fxMap != null);
	}
	/** The core of the JMap or FXMap that the layer is on, null if none. */
	MapCore getMapCore(){
		return map != null ? map.core : fxMap != null ? fxMap.mapCore : null;
	}
	boolean hasMap(){
		return this.hasMap;
	}

	@Deprecated
	public double getResolution(){
		// return the resolution from the current map (if it exists)
		return (this.map == null) ? Double.NaN : this.map.getResolution();
	}

	private boolean hidingNoDataTiles = true;
	void setHidingNoDataTiles(boolean hiding){
		this.hidingNoDataTiles = hiding;
	}
	protected boolean isHidingNoDataTiles(){
		return this.hidingNoDataTiles;
	}
    protected abstract void init(boolean hideNoDataTiles, int[] rgbTransparentColor, String layerToken, float tokenTolerance);

    /**
     * Fires a LayerInitializeCompleteEvent with id CreateCompleteEvent.
     */
	protected void fireLayerCreateCompleteEvent() {
		// The listener field is read without the lock; 2000 is the id also sent to late
		// registrants of an initialized layer.
		if (layerInitializeListener != null) {
			LayerInitializeCompleteEvent evt = new LayerInitializeCompleteEvent(this, 2000);
			layerInitializeListener.layerInitializeComplete(evt);
		}
	}

    /**
     * Fires a LayerInitializeCompleteEvent with id CreateErrorEvent and sets the initialization error on the layer
     */
	protected void fireLayerCreateErrorEvent(String errorMsg) {
		// The status is set to ERRORED before listeners run, so a listener that checks getStatus
		// sees the error.
		this.setStatus(LayerStatus.ERRORED);
		setError(errorMsg);
		if (layerInitializeListener != null) {
			LayerInitializeCompleteEvent evt = new LayerInitializeCompleteEvent(this, 2001);
			layerInitializeListener.layerInitializeComplete(evt);
		}
	}

    /**
     * Fires a LayerInitializeCompleteEvent with id CreateErrorEvent and sets the initialization exception on the layer
     */
	protected void fireLayerCreateErrorEvent(Exception ex) {
		setException(ex);
		// Message format, for example "timeout (java.io.IOException : A.b(A.java:12))". ex must be
		// non-null and have at least one stack frame.
		if (ex.getMessage()!=null)
			fireLayerCreateErrorEvent(ex.getMessage() + " (" + ex.getClass().getName() + " : " + ex.getStackTrace()[0].toString() + ")");
		else
			fireLayerCreateErrorEvent(ex.getClass().getName() + " : " + ex.getStackTrace()[0].toString());
	}

	/**
	* Special flag to dictate whether or not to show the layer
	*/
	boolean pendingVisible = true;

	/**
	 * 100 until setProgress reports otherwise.
	 */
	protected int _progress = 100;

	private ProgressEventListener progressListener;

    /**
     * Adds a ProgressEventListener that receives ProgressEvents.
     *
     * @param listener  the listener to be added.
     */
	synchronized void addProgressListener(ProgressEventListener listener) {
		progressListener = ProgressEventMulticaster.add(progressListener, listener);
	}

    /**
     * Removes a ProgressEventListener that receives ProgressEvents.
     *
     * @param listener  the listener to be removed.
     */
	synchronized void removeProgressListener(ProgressEventListener listener) {
		progressListener = ProgressEventMulticaster.remove(progressListener, listener);
	}

    void setProgress(int progress) {
		try {
			// Listener failures are printed and not propagated to the caller.
			_progress = progress;
			if (progressListener != null) {
				ProgressEvent evt = new ProgressEvent(this,ProgressEvent.PROGRESSEVENT_PROGRESS,progress);
				progressListener.progress(evt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    int getProgress() {
		return _progress;
	}

	protected ArrayList<Double> _resolutionList = new ArrayList<Double>();
	/**
	 * A read-only live view: subclass changes to _resolutionList show through getResolutionList.
	 */
	private List<Double> unmodifiableResolutions = Collections.unmodifiableList(_resolutionList);

	public List<Double> getResolutionList(){
		return this.unmodifiableResolutions;
	}

	public SpatialReference getDefaultSpatialReference(){
		return this.defaultSpatialReference;
	}

	protected void setDefaultSpatialReference(SpatialReference defaultSpatialReference){
		this.defaultSpatialReference = defaultSpatialReference;
	}

	SpatialReference spatialReference = null;

	void setSpatialReference(SpatialReference sr){
		this.spatialReference = sr;
	}

	public SpatialReference getSpatialReference() {
		return this.spatialReference;
	}

    /**
     * Returns the layers minscale
     *
     * @return  Value of the layers minscale
     */
	public double getMinScale()
	{
		// 0 is returned when there is no native layer.
		return this.getLayerHandle() == 0 ? 0 : nativeGetMinScale(this.getLayerHandle());
	}

    /**
     * Returns the layers maxscale
     *
     * @return  Value of the layers maxscale
     */
	public double getMaxScale()
	{
		return this.getLayerHandle() == 0 ? 0 : nativeGetMaxScale(this.getLayerHandle());
	}

	protected void updateSpatialReferenceStatus(int spatialReferenceStatus){

	}

	protected abstract void createNativeLayer();

	protected abstract void initializeNativeLayer();

    static{
        // Runs before any instance exists, so the runtime is initialized before any native method
        // is called.
        ArcGISRuntime.initialize();
    }

    /**
     * Returns the full layer's extent, if not null (set), else the result from the native layer handle
     *
     * The full layer's extent will be null unless it's set with {@link #setFullExtent(Envelope)}.
     *
     * @return Layer's full extent
     * @see #setFullExtent(Envelope)
     */
    public Envelope getFullExtent(){
        // An explicitly set, non-empty extent takes precedence. Otherwise the native array is used
        // only when it has exactly 4 values, in the order xmin, ymin, xmax, ymax.
        if(this.fullExtent != null && !this.fullExtent.isEmpty()) {
            return this.fullExtent;
        }

        if (this.layerHandle != 0){
            double[] ext = nativeGetFullExtent(this.layerHandle);
            return (ext==null || ext.length !=4) ? null : new Envelope(ext[0], ext[1], ext[2], ext[3]);
        } else return null;
    }

	/**
	 * createNativeLayer runs during superclass construction, before subclass field initializers.
	 * Passing false lets a subclass create the native layer later.
	 */
	protected Layer(boolean create){
		if(create){
			this.createNativeLayer();
		}
	}

	/**
	 * Default constructor
	 */
	public Layer(){
		this.createNativeLayer();
	}

	/**
	 * Layer constructor that will take a handle to an existing native layer
	 * @param layerHandle A handle to the native layer pointer
	 */
	protected Layer(long layerHandle){
		// The existing handle is stored directly, so unlike setLayerHandle no visibility or
		// opacity is pushed to it.
		this.layerHandle = layerHandle;
	}

	@Override
	protected void finalize() throws Throwable{
		// clean up the native layer
		this.dispose();
	}

	/**
	 * Removes the resources associated with the native layer
	 */
	public void dispose(){
		this.releaseNativeLayer();
	}

	/**
	 * Release the native layer's memory and set the handle to 0
	 */
	private void releaseNativeLayer(){
		synchronized(this){
			if(this.layerHandle != 0){
		    	// The handle is copied and zeroed under the lock, so dispose and finalize together
		    	// release it only once.
		    	long layerHandle = this.layerHandle;
		    	this.layerHandle = 0;
		    	this.nativeRelease(layerHandle);
			}
		}
		// Status resets even when there was no handle to release.
		this.setStatus(LayerStatus.UNINITIALIZED);
	}

	public boolean isVisible(){
		return this.visible;
	}

	public void setVisible(boolean visible){
		// Without a handle the call is ignored and isVisible keeps its old value.
		if(this.layerHandle != 0){
			this.nativeSetVisible(this.layerHandle, visible);
			this.visible = visible;
		}
	}

	public float getOpacity() {
		return opacity;
	}

    public void setOpacity(float opacity) {
		// Without a handle the call is ignored and getOpacity keeps its old value.
		if (this.layerHandle != 0) {
			this.nativeSetOpacity(this.layerHandle, opacity);
			this.opacity = opacity;
		}
    }

    protected void setInitialExtent(Envelope extent){
    	if (this.layerHandle != 0 && extent != null){
    		// A null extent or a missing handle leaves the native initial extent unchanged.
    		this.nativeSetInitialExtent(this.layerHandle, extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
    	}
    }

    protected Envelope getInitialExtent(){
    	if (this.layerHandle != 0){
		    double initExt[] = this.navtiveGetInitialExtent(this.layerHandle);
		    return (initExt==null || initExt.length !=4) ? null : new Envelope(initExt[0], initExt[1], initExt[2], initExt[3]);
		} else return null;
    }

	/**
     * Sets the layer's full extent.
     *
     * @param extent
     *            the full extent of the layer
     */
	protected void setFullExtent(Envelope extent){
		this.fullExtent = extent;
	}

	/**
	 * Gets the extent of the map to which this layer is currently associated
	 * @return The map's current extent or an empty extent if the layer has no map
	 */
	@Deprecated
	public Envelope getExtent(){
		if(this.map != null){
			return this.map.getExtent();
		} else {
			// A new empty Envelope, not null, when the layer is detached.
			return new Envelope();
		}
	}

    /**
     * Returns 0 when there is no handle. Callers pair this with unlock.
     */
    protected synchronized long lock() {
		if (this.layerHandle != 0) return nativeLock(this.layerHandle);
		return 0;
	}

    protected void unlock() {
		if (this.layerHandle != 0) nativeUnlock(this.layerHandle);
	}

    /**
     * NaN means the user has set no override.
     */
    private double userMinScale = Double.NaN;
    private double userMaxScale = Double.NaN;

	void setUserMinScale(double userMinScale)
	{
		this.userMinScale = userMinScale;
	}

	void setUserMaxScale(double userMaxScale)
	{
		this.userMaxScale = userMaxScale;
	}

	double getUserMinScale()
	{
		return userMinScale;
	}

	double getUserMaxScale()
	{
		return userMaxScale;
	}

	void applyUserScales(double newMinScale, double newMaxScale)
	{
		// A user value overrides the incoming one; NaN on both sides skips the native call. For
		// example, user NaN and new 50000 apply 50000, while user 10000 applies 10000 whatever
		// arrives.
		double minScale = Double.isNaN(this.userMinScale) ? newMinScale : this.userMinScale;
		if (!Double.isNaN(minScale))
			nativeSetMinScale(this.getLayerHandle(), minScale);

		double maxScale = Double.isNaN(this.userMaxScale) ? newMaxScale : this.userMaxScale;
		if (!Double.isNaN(maxScale))
			nativeSetMaxScale(this.getLayerHandle(), maxScale);
	}

	native void nativeSetInitialExtent(long layerHandle, double xmin, double ymin, double xmax, double ymax);
    native double[] navtiveGetInitialExtent(long layerHandle);
	native double[] nativeGetFullExtent(long layerHandle);
	native void nativeSetVisible(long layerHandle, boolean visible);
	native void nativeSetOpacity(long layerHandle, float opacity);
	native void nativeRelease(long layerHandle);
	native long nativeLock(long layerHandle);
	native long nativeUnlock(long layerHandle);
	native void nativeSetName(long layerHandle, String name);
	private native void nativeSetMinScale(long layerHandle, double minScale);
	private native double nativeGetMinScale(long layerHandle);
	private native void nativeSetMaxScale(long layerHandle, double maxScale);
	private native double nativeGetMaxScale(long layerHandle);

	protected MapServiceInfo getMapServer(){
		return this.mapServer;
	}

	protected void setMapServer(MapServiceInfo _mapServer){
		this.mapServer = _mapServer;
	}

	public abstract LayerLegendInfoCollection getLegend();

	/**
	 * Internal implementation of Layer.getLegend().
	 *
	 * @param url the map service URL
	 * @param dynamicLayers Will be ignored if null is passed in.
	 * @return the legend infos of the layer
	 */
	protected LayerLegendInfoCollection internalGetLayerLegendInfos(String url, List<DynamicLayerInfo> dynamicLayers){
    	// Cached legends are reused only when no dynamic layers are given; with dynamic layers the
    	// legend is fetched on every call.
    	if(this.legendInfos == null || (dynamicLayers != null && !dynamicLayers.isEmpty())) {
    		this.getMapServerLegendInfo(url, dynamicLayers);
    	}

	    return this.legendInfos;
	}

    protected UserCredentials _credentials = null;

	private UserCredentials getCredentialsCopy(){
		return (_credentials == null) ? null : _credentials.getCopy();
	}

	protected UserCredentials getCredentialsInternal(){
		return _credentials;
	}

	protected void setCredentials(UserCredentials creds){
		// Stored via getCopy(), and getCredentialsInternal returns this stored instance.
		_credentials = (creds == null) ? null : creds.getCopy();
	}

	private WeakReference<WebMapLayerLoader> loaderRef;
	private WeakReference<WebMapLayer> layerRef;

	void setWebMapReferences(WebMapLayerLoader loader, WebMapLayer layer){

		// Held weakly so this layer does not keep the loader or web map layer alive. If either is
		// collected, loading falls back to running the task directly.
		loaderRef  = new WeakReference<WebMapLayerLoader>(loader);
		layerRef = new WeakReference<WebMapLayer>(layer);

	}

	@SuppressWarnings("unchecked")
	protected <T> T loadServiceInfo(Callable<T> loader) throws Exception{
		WebMapLayer layer = (layerRef == null)? null : layerRef.get();
		WebMapLayerLoader l = (loaderRef == null) ? null : loaderRef.get();
		if (layer != null && l != null){

			// The loader must be an AbstractServiceTask, or the cast throws ClassCastException.
			WebMapLoader.LoadResult result = l.loadServiceInfo((AbstractServiceTask) loader, layer);
			Exception ex = result.getException();
			if (ex != null) {
				throw ex;
			}
			// Credentials are replaced with those the loader ended up using.
			this._credentials = result.credentials;
			return (T) result.value;
		} else {
			return (T) ((AbstractServiceTask) loader).execute();
		}
	}

	protected Object serviceInfo;

	void setServiceInfo(Object serviceInfo){
		this.serviceInfo = serviceInfo;
	}

	Object getServiceInfo(){
		return this.serviceInfo;
	}

	/**
	 * Sets the maximum scale at which the layer will be rendered.
	 * @param maxScale the maximum scale at which the layer will be rendered.
	 */
	public void setMaxScale(double maxScale){
		nativeSetMaxScale(this.getLayerHandle(), maxScale);
	}

	/**
	 * Sets the minimum scale at which the layer will be rendered.
	 * @param minScale the minimum scale at which the layer will be rendered.
	 */
	public void setMinScale(double minScale){
		nativeSetMinScale(this.getLayerHandle(),minScale);
	}
}
