/*
 * Keeps a graphics layer filled with features from a feature service URL, or from an in-memory
 * feature collection, and runs queries, selections, edits and attachment requests against that
 * service. The constructors store options and optional JSON definitions, then submit initLayer to
 * the service executor. initLayer loads the layer description, sets the renderer, templates and
 * edit permissions, and installs one of three sync strategies chosen by MODE. The strategies
 * decide when requestRefresh sends envelope queries, and FeatureSetCallback applies each result by
 * resetting, inserting, updating or selecting graphics while keeping selected graphics by object
 * id. queryFeatures, queryIds and selectFeatures first pass through prepareQuery, then read the
 * native feature store when canQueryLocally allows it and the server otherwise. The first sync
 * waits on initStatus, which moves forward only on the second checkInitialUpdate call; initLayer
 * and updateSpatialReferenceStatus each make such a call.
 */
package com.esri.android.map.ags;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.DeleteAttachmentsTask;
import com.esri.core.internal.tasks.ags.AttachmentParameters;
import com.esri.core.internal.tasks.ags.QueryAttachmentInfosTask;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.FeatureEditParameters;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.android.map.InfoTemplate;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/***
 * A Layer subtype to access features of a feature service layer or of a
 * feature collection.
 * 
 */
public class ArcGISFeatureLayer extends GraphicsLayer implements PopupLayer, TimeAwareLayer {
    /**
     * Holds the feature collection given to the collection constructor until initLayer draws it
     * and sets this back to null. initLayer also takes a spatial reference from its first graphic
     * when the layer description has no extent. It is volatile because initLayer runs on an
     * executor thread, not on the thread that built the layer.
     */
    volatile FeatureSet featureSet = null;
    /**
     * Futures of server queries submitted with async set to true, held through weak references so
     * finished futures can be collected. cancelPendingQueries cancels and drains them before every
     * snapshot or on-demand sync and on recycle, so an older extent result cannot overwrite a
     * newer one.
     */
    final transient ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>> pendingQueries = new ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>>();
    /**
     * Layer description: parsed from JSON by the collection constructor, or fetched from the
     * service by initLayer. Most getters return null while it is still null.
     */
    com.esri.core.internal.value.Layer layerInfo = null;
    /**
     * Cache filled lazily by getProjectedFullExtent, and only assigned there. Once set, later
     * changes to the full extent or spatial references do not reach it.
     */
    Envelope projectedExtent = null;
    /**
     * Filled field by field from the caller's Options in the constructors, so later changes to the
     * caller's object do not reach the layer.
     */
    final Options options = new Options();
    /**
     * Filter set by the caller through setDefinitionExpression; prepareQuery adds it to every
     * query's where clause.
     */
    String definitionExpression = null;
    /**
     * Expression taken from the service's layer description in initLayer. It is only reported by
     * its getter and is not added to queries.
     */
    String defaultDefinitionExpression = null;
    /**
     * Written by the caller and read on the expiration Timer thread each time the timer fires,
     * hence volatile.
     */
    volatile boolean autoRefresh = false;
    boolean table = false;
    boolean editable = false;
    boolean allowGeometryUpdates = true;
    /**
     * false for the URL constructors and true for the JSON-definition ones. When true, server
     * queries, edits and attachment calls throw UnsupportedOperationException, and local queries
     * are always allowed.
     */
    final boolean featureCollection;
    /**
     * 0 or less means no expiration timer is scheduled.
     */
    int expirationSeconds = 0;
    Timer expirationTimer;
    /**
     * Empty until initLayer copies it from the layer description. getObjectIdField turns the empty
     * string into null. It is volatile because query runnables and callbacks read it on executor
     * threads.
     */
    volatile String objectIdField = "";
    EditFieldsInfo editFieldsInfo = null;
    OwnershipBasedAccessControlForFeatures ownershipAccess = null;
    /**
     * Time filter added by prepareQuery to outgoing queries, but only while the layer is time
     * aware.
     */
    private TimeExtent timeInterval;

    /**
     * Shared platform singleton that addAttachment uses to turn a file extension into a content
     * type.
     */
    static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    // -1: failed, 0: not started, 1: waiting, 2: initialized
    final AtomicInteger initStatus = new AtomicInteger(0);

    /***
     * Different modes of operation for a feature layer. SNAPSHOT: all features
     * in the specified extent will be downloaded. The default extent is the
     * full extent of the service. ONDEMAND: features within current view extent
     * are retrieved on demand as user interacts with the map. SELECTION: only
     * features that get selected are downloaded.
     * 
     */
    public enum MODE {
        SNAPSHOT, ONDEMAND, SELECTION
    }

    /***
     * Method used when a new set of features are to be selected.
     * 
     */
    public enum SELECTION_METHOD {
        ADD, NEW, SUBTRACT;
    }

    /**
     * Stays null until initLayer installs the strategy for options.mode. requestRefresh checks for
     * null, while setDefinitionExpression, refreshFeatures and setTimeInterval rely on
     * isInitialized() being true.
     */
    FeatureSync syncStrategy = null;
    /**
     * A value of 0 or less makes expandExtent return the view extent unchanged.
     */
    int bufferFactor = 1;

  /**
   * Options used when creating an ArcGISFeatureLayer.
   */
  public static class Options {
      /***
       * Default mode is {@link MODE#SNAPSHOT}
       */
      public MODE mode = MODE.SNAPSHOT;
      /**
       * 0 means unset. prepareQuery applies it only when it is positive and the layer is not
       * editable.
       */
      public double maxAllowableOffset = 0;
      public InfoTemplate infoTemplate = null;
      /**
       * Normalised by applyOutFields: entries are trimmed and the object id field is appended.
       * null means every field is requested.
       */
      public String[] outFields = null;
  }
  /**
  * The class containing information about the edit capabilities for a Graphic.
  */
  public static class EditCapabilities {
         /**
          * All three flags start true; getEditCapabilities clears the ones that the layer's
          * capabilities or ownership rules forbid.
          */
         boolean canCreate = true;
         boolean canUpdate =true;
         boolean canDelete =true;

         /**
          * Returns if the feature can be created.
          * @return true if it can be created, false otherwise.
          */
                public boolean isCreate() {
                    return canCreate;
                }

        /**
        * Returns if the feature can be updated.
        * @return true if it can be updated, false otherwise.
        */
            public boolean isUpdate() {
                    return canUpdate;
            }

        /**
        * Returns if the feature can be deleted.
        * @return true if it can be deleted, false otherwise.
        */
            public boolean isDelete() {
                    return canDelete;
            }
     }

    /**
     * Synchronization with the server in SNAPSHOT mode; base of the other modes.
     */
    class FeatureSync implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * true makes the next syncIfNeeded query the server. It starts true so the first refresh
         * loads features, and setDefinitionExpression, setTimeInterval and refreshFeatures set it
         * again.
         */
        boolean dirty = true;
        /**
         * true means a complete result is in the local store. It starts true for feature
         * collections because their data arrives with the layer. syncNow clears it before
         * querying, FeatureSetCallback sets it again after applying a result, and canQueryLocally
         * reads it.
         */
        AtomicBoolean loading = new AtomicBoolean(featureCollection);

        /**
         * Snapshot rule: a dirty feature collection only clears the flag, while a dirty service
         * layer downloads the full extent again. Nothing happens when not dirty, and the result is
         * false on every path.
         */
        public boolean syncIfNeeded() {
            if (dirty) {
                if (featureCollection) {
                    dirty = false;
                } else {
                    syncNow(true);
                }
            }
            return false;
        }

        /**
         * Does nothing for feature collections. When the view has no size or native handle yet,
         * only loading is cleared and dirty stays true, so a later syncIfNeeded tries again.
         */
        public void syncNow(boolean force) {
            if (featureCollection) {
                return;
            }
            Log.d("ArcGIS.ThreadPool", "FeatureLayer sync with server:SNAPSHOT mode");
            // Marks the local store incomplete, so canQueryLocally sends queries to the server
            // until this sync's result has been applied.
            loading.getAndSet(false);
            if (isViewReady()) {
                // Earlier full-extent requests are cancelled first, so a slower, older response
                // cannot reset the graphics after this one.
                cancelPendingQueries();
                dirty = false;
                // The full extent is queried in the service's default spatial reference, the one
                // it is expressed in.
                queryEnvelope(getFullExtent(), getDefaultSpatialReference());
            }
        }

        /**
         * A null or empty envelope sends nothing. Otherwise the query passes through prepareQuery,
         * and the callback's insert and updateOnly flags are both false, so resetGraphics replaces
         * all features. async true records the future in pendingQueries so it can be cancelled.
         */
        void queryEnvelope(Envelope env, SpatialReference sr) {
            if (env != null && !env.isEmpty()) {
                Query query = new Query();
                query.setGeometry(env);
                query.setInSpatialReference(sr);
                queryServer(prepareQuery(query), new FeatureSetCallback(null, env, false, loading,
                        false, false), true);
            }
        }
    }

    /**
     * On-demand rule: downloads the view extent plus a buffer, and downloads again only when the
     * view leaves the last queried area or the strategy is marked dirty.
     */
    class OnDemandSync extends FeatureSync {
        private static final long serialVersionUID = 1L;
        private Envelope queriedExtent = null;

        @Override
        public boolean syncIfNeeded() {
            // Returns true when the current view is already covered by downloaded features, and
            // false when a new query was started.
            boolean insideExtent = false;
            Envelope env = getViewExtent();
            if (featureCollection) {
                dirty = false;
                insideExtent = true;
            } else if (dirty || queriedExtent == null || !isWithin(queriedExtent, env)) {
                syncNow(true);
            } else {
                insideExtent = true;
            }
            return insideExtent;
        }

        @Override
        public void syncNow(boolean force) {
            if (featureCollection) {
                return;
            }
            Log.d("ArcGIS.ThreadPool", "FeatureLayer sync with server:ONDEMAND mode");
            Envelope currentExtent = getViewExtent();
            loading.getAndSet(false);
            // Pending queries are cancelled and loading is cleared even when the method returns
            // early below. In that case dirty is left unchanged, so the next syncIfNeeded tries
            // again.
            cancelPendingQueries();
            if (!isViewReady() || currentExtent == null || currentExtent.isEmpty()) {
                return;
            }
            // The buffered extent is stored before the query is sent, so the next syncIfNeeded
            // checks the view against what was actually requested.
            queriedExtent = expandExtent(currentExtent);
            dirty = false;
            // Uses the layer's spatial reference, not the default one, because the view extent and
            // the projected full extent are expressed in it.
            queryEnvelope(queriedExtent, getSpatialReference());
        }

        /**
         * Grows the view by bufferFactor view sizes in each direction, clipped to the projected
         * full extent, but never smaller than the view. Example: view (-50,-25)-(50,25), factor 1
         * → 3× size, buffer (-150,-75)-(150,75); with full extent (-1000,-1000)-(100,1000) the
         * result is (-150,-75)-(100,75).
         */
        private Envelope expandExtent(Envelope env) {
            Envelope buffer = env;
            if (env != null && !env.isEmpty() && bufferFactor > 0) {
                Envelope extent = getProjectedFullExtent();
                // intersect is called on a copy, so the cached value from getProjectedFullExtent
                // stays unchanged.
                extent = extent == null ? null : (Envelope) extent.copy();
                Point center = env.getCenter();
                double factor = 1 + (double) bufferFactor * 2;
                double w = env.getWidth() * factor;
                double h = env.getHeight() * factor;
                Envelope outBuffer = new Envelope(center, w, h);
                outBuffer.normalize();
                // With no full extent, an empty one or no overlap, only the bare view extent is
                // queried.
                if (extent != null && !extent.isEmpty() && extent.intersect(outBuffer)) {
                    buffer = new Envelope(Math.min(env.getXMin(),
                            Math.max(extent.getXMin(), outBuffer.getXMin())), Math.min(env.getYMin(),
                            Math.max(extent.getYMin(), outBuffer.getYMin())), Math.max(
                            env.getXMax(), Math.min(extent.getXMax(), outBuffer.getXMax())),
                                Math.max(env.getYMax(),
                                        Math.min(extent.getYMax(), outBuffer.getYMax())));
                } else {
                    buffer = env;
                }
            }
            return buffer;
        }

        /**
         * true only when both envelopes are non-empty and the buffer contains the extent on all
         * four sides. A null or empty envelope gives false, which makes the caller sync.
         */
        private boolean isWithin(Envelope buffer, Envelope extent) {
            boolean inside = buffer != null && !buffer.isEmpty() && extent != null
                    && !extent.isEmpty() && buffer.getXMin() <= extent.getXMin()
                    && buffer.getYMin() <= extent.getYMin() && buffer.getXMax() >= extent.getXMax()
                    && buffer.getYMax() >= extent.getYMax();
            Log.d("ArcGIS.ThreadPool", "in buffer: " + inside);
            return inside;
        }
    }

    /**
     * Selection rule: refreshes download nothing. Features reach the layer only through
     * selectFeatures, so dirty starts false and syncIfNeeded always reports success.
     */
    class SelectionSync extends FeatureSync {
        private static final long serialVersionUID = 1L;

        public SelectionSync() {
            dirty = false;
        }

        @Override
        public void syncNow(boolean force) {
        }

        @Override
        public boolean syncIfNeeded() {
            // Nothing is needed.
            return true;
        }

    }

    /**
     * Receives query results and applies them to the layer's graphics as chosen by its flags, then
     * passes the raw FeatureSet on to the caller's listener, if there is one.
     */
    class FeatureSetCallback implements CallbackListener {
        boolean active = true;
        final CallbackListener<FeatureSet> listener;
        final Envelope envelope;
        /**
         * Non-null only through the second constructor. When set, it takes precedence over the
         * updateOnly and insert flags.
         */
        final SELECTION_METHOD selectionMethod;
        /**
         * The sync strategy's loading flag, set back to true once a result has been applied. It is
         * null for caller-started queries, which leave it alone.
         */
        final AtomicBoolean loading;
        final boolean insert;
        final boolean updateOnly;
        /**
         * When true, the result came from the local store and the graphics are left untouched;
         * only the loading flag and the listener are updated.
         */
        final boolean alreadyApplied;

        /**
         * Used for extent queries from the sync strategies and for queryFeatures.
         */
        FeatureSetCallback(CallbackListener<FeatureSet> listener, Envelope envelope,
                boolean isInsert, AtomicBoolean loading, boolean updateOnly, boolean applied) {
            this.listener = listener;
            this.envelope = envelope;
            this.selectionMethod = null;
            this.loading = loading;
            this.insert = isInsert;
            this.updateOnly = updateOnly;
            this.alreadyApplied = applied;
        }

        /**
         * Used by selectFeatures. There is no envelope and insert is always false, because
         * selection handling replaces both.
         */
        FeatureSetCallback(CallbackListener<FeatureSet> listener, SELECTION_METHOD method,
                AtomicBoolean loading, boolean updateOnly, boolean applied) {
            this.listener = listener;
            this.envelope = null;
            this.selectionMethod = method;
            this.loading = loading;
            this.insert = false;
            this.updateOnly = updateOnly;
            this.alreadyApplied = applied;
        }

        /**
         * Also called when applying a result throws inside applyResult. The listener can therefore
         * receive onError and then onCallback for the same result.
         */
        public void onError(Throwable tx) {
            Log.e("ArcGIS", "ArcGISFeatureLayer.FeatureSetCallback.onError", tx);
            if (listener != null) {
                listener.onError(tx);
            } else {
                Log.e("ArcGIS", "FeatureSetCallback.onError", tx);
            }
        }

        /**
         * A thread interrupted by Future.cancel(true) in cancelPendingQueries skips applying the
         * result and leaves loading unchanged, but the listener is still called with the data.
         */
        public void applyResult(FeatureSet featureSet) {
            if (Thread.currentThread().isInterrupted()) {
                Log.d("ArcGIS.ThreadPool", "XXXXX" + getUrlHashCode() + ", onCallback");
            } else {
                try {
                    if (!alreadyApplied) {

                        // Precedence: a selection method first, then update-only, then insert, and
                        // otherwise a full reset of the graphics.
                        if (selectionMethod != null) {
                            Log.d("ArcGIS.ThreadPool", "+++ toSelections,selectionMode:" + selectionMethod);
                            applySelection(featureSet, selectionMethod);
                        } else if (updateOnly) {
                            Log.d("ArcGIS.ThreadPool", "+++ toGraphics: update existed only");
                            updateGraphics(featureSet == null ? null : featureSet.getGraphics());
                        } else if (insert) {
                            // insert only
                            Log.d("ArcGIS.ThreadPool", "+++ toGraphics: insert");
                            insertGraphics(featureSet == null ? null : featureSet.getGraphics());
                        } else {
                            resetGraphics(featureSet);
                        }
                    }
                    // Marks the local store complete only after the result has been applied
                    // without an exception. This is the signal canQueryLocally waits for in
                    // SNAPSHOT and ONDEMAND modes.
                    if (loading != null) {
                        loading.getAndSet(true);
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }
            if (listener != null) {
                listener.onCallback(featureSet);
            }
        }

        public void onCallback(Object data) {
            // The task layer delivers an untyped result, which is cast to FeatureSet here.
            applyResult((FeatureSet) data);
        }
    }

    /***
     * Creates a new ArcGIS Feature layer using layerUrl as entry point. The
     * default {@link MODE} used is {@link MODE#SNAPSHOT}
     * 
     * @param layerUrl to access the layer.
     * @param layerOption option object for the layer.
     * 
     * 
     */
    public ArcGISFeatureLayer(String layerUrl, final Options layerOption) {
        super(false);
        featureCollection = false;
        setUrl(layerUrl);
        // A null Options argument keeps the defaults: SNAPSHOT mode, no offset, no info template,
        // all fields.
        if (layerOption != null) {
            options.infoTemplate = layerOption.infoTemplate;
            options.maxAllowableOffset = layerOption.maxAllowableOffset;
            options.mode = layerOption.mode;
            // At this point objectIdField is still empty, so the object id field is not appended.
            // initLayer calls applyOutFields again once the field name is known.
            applyOutFields(layerOption.outFields);
        }
        // The layer description is loaded on the service executor, so the constructor returns
        // before the layer is initialized.
        initLayerAsync(true);
    }

    /***
     * Creates a new ArcGIS Feature layer using layerUrl as entry point using
     * the layerOption and the userCred credentials to authenticate and authorize access.
     * 
     * @param layerUrl to access the layer
     * @param layerOption Option when initializing the layer
     * @param userCred {@link com.esri.core.io.UserCredentials} to use when
     *            accessing the layer.
     * 
     */
    public ArcGISFeatureLayer(String layerUrl, final Options layerOption,
            final UserCredentials userCred) {
        super(false);
        featureCollection = false;
        setUrl(layerUrl);
        if (layerOption != null) {
            options.infoTemplate = layerOption.infoTemplate;
            options.maxAllowableOffset = layerOption.maxAllowableOffset;
            options.mode = layerOption.mode;
            applyOutFields(layerOption.outFields);
        }
        // Credentials are set before the load is submitted, so the service-description request
        // sends them.
        setCredentials(userCred);
        initLayerAsync(true);
    }

    /***
     * Creates a new ArcGIS Feature layer using layerUrl as entry point.
     * 
     * @param layerUrl to access the layer.
     * @param mode mode using which the layer will operate.
     * 
     * 
     */
    public ArcGISFeatureLayer(String layerUrl, MODE mode) {
        // No JSON definition is given, and initLayer is submitted at once.
        this(layerUrl, null, mode, true);
    }

    /**
     * Caller-supplied definition parsed from JSON. initLayer merges it into the loaded layerInfo
     * and then clears it: a non-null definition expression and renderer replace the service's, and
     * only positive scales override.
     */
    private com.esri.core.internal.value.Layer pendingLayerDefinition = null;

    /***
     * Create an ArcGisFeatureLayer using the supplied layerUrl and
     * layerDefinition.
     * 
     * @param layerUrl URL of the resource.
     * @param layerJson JSON created from the serialization of layer info.
     * @param mode Mode of operation for the layer.
     * 
     */
    public ArcGISFeatureLayer(String layerUrl, String layerJson, MODE mode) {
        this(layerUrl, layerJson, mode, true);
    }
    
    /**
     * With initialize set to false, the native layer is created but initLayer is not submitted
     * here.
     */
    public ArcGISFeatureLayer(String layerUrl, String layerJson, MODE mode, boolean initialize) {
        this(layerUrl, layerJson, mode, initialize, null);
    }

    public ArcGISFeatureLayer(String layerUrl, String layerJson, MODE mode, boolean initialize, UserCredentials userCred) {
        super(false);
        featureCollection = false;
        setUrl(layerUrl);
        options.mode = mode;
        // Stored before initLayerAsync, so the service-description request made by initLayer
        // carries them.
        this.credentials = userCred; 
        try {
            if (layerJson != null) {
                pendingLayerDefinition = com.esri.core.internal.value.Layer.fromJson(com.esri.core.internal.util.JsonUtil.createParser(layerJson));
            }
            initLayerAsync(initialize);
        } catch (Exception te) {
            initStatus.set(-1);
            Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", te);
            if(te instanceof EsriSecurityException){
              EsriSecurityException securityException = ((EsriSecurityException) te);
              changeStatus(OnStatusChangedListener.STATUS.fromInt(securityException.getCode()));
            } else {
              changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
            }
        }
    }

    /***
     * Creates a new ArcGIS Feature layer using layerUrl as entry point using
     * the {@link MODE} mode and the userCred credentials to authenticate and authorize access.
     * 
     * @param layerUrl to access the layer
     * @param mode {@link MODE} of operation for the layer.
     * @param userCred {@link com.esri.core.io.UserCredentials} to use when
     *            accessing the layer.
     * 
     */
    public ArcGISFeatureLayer(String layerUrl, MODE mode, final UserCredentials userCred) {
        super(false);
        featureCollection = false;
        setUrl(layerUrl);
        options.mode = mode;
        setCredentials(userCred);
        initLayerAsync(true);
    }

    /***
     * Creates a new ArcGIS Feature layer using layerDefinitionJson to define
     * the layer.
     * 
     * @param layerDefinitionJson
     * @param featureCollection
     * @param layerOption option for the layer.
     * 
     */
    public ArcGISFeatureLayer(final String layerDefinitionJson, final FeatureSet featureCollection,
            final Options layerOption) {
        this(layerDefinitionJson, null, featureCollection, layerOption, true);
    }

    /***
     * Creates a new ArcGIS Feature layer using layerDefinitionJson to define
     * the layer.
     * 
     * @param layerDefinitionJson
     * @param layerDefinitionJsonOverride
     * @param featureCollection
     * @param layerOption option for the layer.
     * @param init
     * 
     */
    public ArcGISFeatureLayer(final String layerDefinitionJson,
            final String layerDefinitionJsonOverride, final FeatureSet featureCollection,
            final Options layerOption, boolean init) {
        super(false);
        // Collection layers never talk to the server for features. The given FeatureSet is kept
        // until initLayer draws it.
        this.featureCollection = true;
        this.featureSet = featureCollection;
        Log.d("ArcGIS.LifeCycle", "->FeatureCollectionMode");

        if (layerOption != null) {
            options.infoTemplate = layerOption.infoTemplate;
            options.maxAllowableOffset = layerOption.maxAllowableOffset;
            options.mode = layerOption.mode;
            applyOutFields(layerOption.outFields);
        }
        try {
            if (layerDefinitionJson != null) {
                layerInfo = com.esri.core.internal.value.Layer.fromJson(com.esri.core.internal.util.JsonUtil.createParser(layerDefinitionJson));
            }
            if (layerDefinitionJsonOverride != null) {
                // The override JSON is parsed with the base definition passed in, and its result
                // replaces layerInfo.
                layerInfo = com.esri.core.internal.value.Layer.fromJson(com.esri.core.internal.util.JsonUtil.createParser(layerDefinitionJsonOverride),
                        layerInfo);
            }
            initLayerAsync(init);
        } catch (Exception te) {
            initStatus.set(-1);
            Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", te);
            if(te instanceof EsriSecurityException){
              EsriSecurityException securityException = ((EsriSecurityException) te);
              changeStatus(OnStatusChangedListener.STATUS.fromInt(securityException.getCode()));
            } else {
              changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
            }
        }
    }
    
    /**
     * The native handle is created only once. If it is still 0 afterwards, a failure status is
     * reported and initLayer never runs. If the executor rejects the task, initLayer also does not
     * run and no status is reported.
     */
    private void initLayerAsync(boolean init) {
        if (nativeHandle == 0) {
            nativeHandle = create();
        }
        if(nativeHandle != 0){
          if (init) {
              try{
                  getServiceExecutor().submit(
                      new Runnable() {
                          public void run() {
                              initLayer();
                          }
                      }
                  );
              } catch (java.util.concurrent.RejectedExecutionException ex) {
                // Ignore rejection exceptions.
              }
          }    
        } else {
          Log.d("ArcGIS.LifeCycle", "XXX FeatureLayer initLayer->failed");
          changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
        }
    }

    @Override
    protected void initLayer() {

        // A layer that failed earlier goes back to 0, so a retry can go through the 0 → 1 → 2
        // start sequence again.
        initStatus.compareAndSet(-1, 0);
        try {
            Log.d("ArcGIS.LifeCycle", ">>>>FeatureLayer initLayer");
            // Collection layers keep their parsed layerInfo. Service layers fetch it here,
            // blocking this executor thread until the request finishes.
            layerInfo = featureCollection ? layerInfo : loadServiceInfo(new LayerServiceInfoTask(
                    getUrl(), credentials));
            if (layerInfo == null)
                throw new Exception("Failed to retrieve layer info.");
            // The caller's definition is merged after the service description is loaded, so it
            // wins over the service values it sets.
            if (pendingLayerDefinition != null) {
                if (pendingLayerDefinition.getDefinitionExpression() != null) {
                    setDefinitionExpression(pendingLayerDefinition.getDefinitionExpression());
                }

                if (pendingLayerDefinition.getDrawingInfo() != null) {
                    if (layerInfo.getDrawingInfo() == null) {
                        // With no drawing info from the service, the caller's whole drawing info
                        // is used; otherwise only its renderer replaces the service renderer.
                        layerInfo.setDrawingInfo(pendingLayerDefinition.getDrawingInfo());
                    } else {
                        layerInfo.getDrawingInfo().setRenderer(pendingLayerDefinition.getDrawingInfo().getRenderer());
                    }
                }
                if (pendingLayerDefinition.getMinScale() > 0) {
                    layerInfo.setMinScale(pendingLayerDefinition.getMinScale());
                }
                if (pendingLayerDefinition.getMaxScale() > 0) {
                    layerInfo.setMaxScale(pendingLayerDefinition.getMaxScale());
                }
                pendingLayerDefinition = null;
            }
            if (layerInfo.getDrawingInfo() != null) {
                com.esri.android.io.RendererFieldNames.fit(layerInfo.getDrawingInfo().getRenderer(), layerInfo.getFields());
            }
            Log.d("ArcGIS.LifeCycle", "<<< FeatureLayer LayerInfo");

            // A name set by the caller is kept. Only a null or empty name is replaced by the
            // service's name.
            if (this.getName() == null || this.getName().length() < 1) {
                this.setName(layerInfo.getName());
            }

            initializeMinMaxScale(layerInfo.getMinScale(), layerInfo.getMaxScale());
            objectIdField = layerInfo == null ? "" : layerInfo.getObjectIdField();
            // Second pass now that the object id field is known. Example: outFields {"NAME"} with
            // object id field "OBJECTID" becomes {"NAME","OBJECTID"}, while a list holding "*"
            // stays unchanged.
            if (options.outFields != null && objectIdField != null && objectIdField.length() > 0) {
                applyOutFields(options.outFields);
            }

            MapGeometry geometry = layerInfo.getExtent();
            // A collection without an extent gets an empty envelope in its first graphic's spatial
            // reference, so the default spatial reference can still be set below.
            if (layerInfo.getExtent() == null && featureSet != null) {
                Graphic[] graphics = featureSet.getGraphics();
                if (graphics != null && graphics.length > 0) {
                    SpatialReference sr = graphics[0].getSpatialReference();
                    if (sr != null) {
                        geometry = new MapGeometry(new Envelope(), sr);
                        layerInfo.setExtent(geometry);
                    }
                }
            }
            if (geometry != null) {
                setFullExtent((Envelope) geometry.getGeometry());
                setDefaultSpatialReference(geometry.getSpatialReference());
            }
            this.defaultDefinitionExpression = layerInfo.getDefinitionExpression();
            Renderer renderer = null;
            com.esri.core.map.DrawingInfo sRendererInfo = layerInfo.getDrawingInfo();
            // A renderer already set on the layer is kept; the service renderer is used only when
            // none exists.
            if (sRendererInfo != null && getRenderer() == null) {
                setRenderer((Renderer) sRendererInfo.getRenderer());
            }

            // Runs after the renderer is chosen, because the default templates are derived from
            // it.
            applyDefaultTemplates();
            Geometry.Type geometryType = layerInfo.getGeometryType();
            this.allowGeometryUpdates = layerInfo.isAllowGeometryUpdates();
            if (this.layerInfo.getType() != null) {
                this.table = "table".equalsIgnoreCase(this.layerInfo.getType());
            }
            editFieldsInfo = layerInfo.getEditFieldInfo();
            ownershipAccess = layerInfo.getOwnershipBasedAccessControlForFeatures();

            // A non-null serviceInfo string replaces the capabilities from the layer description.
            if (serviceInfo != null) {
                layerInfo.setCapabilities((String) serviceInfo);
            }

            if (layerInfo.getCapabilities() != null) {
                // The check is case-insensitive on the word "editing". A feature collection is
                // never editable, even when its definition lists editing.
                editable = (layerInfo.getCapabilities().toLowerCase().contains("editing"));
                if (editable && featureCollection) {
                    editable = false;
                }
            }

            // Fallback symbols exist only for polygon, polyline and point layers; other geometry
            // types stay without a renderer.
            if (getRenderer() == null) {
                if (Geometry.Type.POLYGON == geometryType) {
                    SimpleFillSymbol sfs = new SimpleFillSymbol(0x64000000);
                    sfs.setOutline(new SimpleLineSymbol(0xFF000000, 2));
                    renderer = new SimpleRenderer(sfs);
                    setRenderer(renderer);
                } else if (Geometry.Type.POLYLINE == geometryType) {

                    renderer = new SimpleRenderer(new SimpleLineSymbol(0xFFFF0000, 1));
                    setRenderer(renderer);
                } else if (Geometry.Type.POINT == geometryType) {
                    renderer = new SimpleRenderer(new SimpleMarkerSymbol(0xFF0000FF, 5,
                            com.esri.core.symbol.SimpleMarkerSymbol.Style.SQUARE));
                    setRenderer(renderer);
                } else {
                    renderer = null;
                }
            }

            // A collection is drawn once here. If its spatial reference differs from the layer's,
            // the exception is caught below and reported as a failed initialization. featureSet is
            // then dropped, since the graphics now hold the data.
            if (featureCollection && featureSet != null) {
                Log.d("ArcGIS.LifeCycle", ">>> FeatureCollection");
                if (featureSet.getSpatialReference() != null && this.getSpatialReference() != null
                        && !com.esri.core.internal.util.JsonUtil.compareSpatialReference(featureSet.getSpatialReference(), getSpatialReference()))
                    throw new UnsupportedOperationException(
                            "The Feature collection need to be projected.");
                resetGraphics(featureSet);
                updateGraphicsVisibility();
                featureSet = null;
            }
            Log.d("ArcGIS.LifeCycle", "FeatureLayer mode:" + options.mode);
            // A null mode throws NullPointerException here, which the catch below reports as a
            // failed initialization.
            switch (options.mode) {
                case SNAPSHOT:
                    syncStrategy = new FeatureSync();
                    break;
                case ONDEMAND:
                    syncStrategy = new OnDemandSync();
                    break;
                case SELECTION:
                    syncStrategy = new SelectionSync();
                    break;
            }
            // The strategy must exist before checkInitialUpdate, because the second
            // checkInitialUpdate call runs requestRefresh, which does nothing without a strategy.
            super.initLayer();
            Log.d("ArcGIS.LifeCycle", "<<  FeatureLayer native initLayer");
            checkInitialUpdate();
            Log.d("ArcGIS.LifeCycle", "<   FeatureLayer initLayer->done");
        } catch (InterruptedException iex) {
            Log.i("ArcGIS", "The operation is cancelled.");
        } catch (Exception e) {
            initStatus.set(-1);
            Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", e);
            if(e instanceof EsriSecurityException){
              EsriSecurityException securityException = ((EsriSecurityException) e);
              changeStatus(OnStatusChangedListener.STATUS.fromInt(securityException.getCode()));
            } else {
              changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
            }
        }

    }

    @Override
    public boolean isPopupEditable(Graphic graphicPopupShowing) {
        boolean retVal = false;
       if (getPopupInfo() != null && getCapabilities() != null && !featureCollection) {
           String capabilities = getCapabilities();
           String userName = null;

           //allow editing only if the layer has editing enabled.
           if (capabilities.contains("Editing"))
                   retVal = true;
           else
                   return false;

           //no update capability while create or delete is listed.
           if ((!capabilities.contains("Update")) && (capabilities.contains("Create") || capabilities.contains("Delete"))) {
                   retVal = false;
                   return false;
           }

           if (graphicPopupShowing != null) {
                   if (layerInfo.getOwnershipBasedAccessControlForFeatures() != null) {
                           userName = credentials == null ? null : credentials.getUserName();
                           String creator = null;
                           // own data
                           if (!layerInfo.getOwnershipBasedAccessControlForFeatures().isAllowOthersToUpdate()) {
                                   creator = (String) (graphicPopupShowing.getAttributeValue(layerInfo.getEditFieldInfo().getCreatorField()));
                                   if (creator != null && !creator.equals(userName))
                                           retVal = false;
                           }
                   }
           }
       }
       return retVal;
    }

    @Override
    public boolean isPopupDeletable(Graphic graphicPopupShowing) {
        boolean retVal = false;
        
        if (getPopupInfo() != null && getCapabilities() != null && !featureCollection) {
            String capabilities = layerInfo.getCapabilities();
            String userName = null;

            if (capabilities.contains("Editing")) 
                retVal = true;
            else 
                return false;

            
            if ((!capabilities.contains("Delete")) && (capabilities.contains("Create") || capabilities.contains("Update"))) {
                retVal = false;
                return false;
            }

            if (graphicPopupShowing != null) {
                if (layerInfo.getOwnershipBasedAccessControlForFeatures() != null) {
                    userName = credentials == null ? null : credentials.getUserName();
                    String creator = null;
                    // own data
                    if (!layerInfo.getOwnershipBasedAccessControlForFeatures().isAllowOthersToDelete()) {
                        creator = (String) (graphicPopupShowing.getAttributeValue(layerInfo.getEditFieldInfo().getCreatorField()));
                        if (creator != null && !creator.equals(userName))
                            retVal = false;
                    }
                }
            }
        }
        
        return retVal;
    }

    @Override
    public boolean isPopupAllowGeometryUpdate(Graphic graphic) {
        
        // The graphic is not inspected; the layer-wide flag from the layer description decides.
        return isAllowGeometryUpdates();
    }
    
    /**
     * Runs only when the layer has no templates and no subtypes. A SimpleRenderer becomes one
     * template with an empty prototype, a UniqueValueRenderer becomes feature subtypes, and a
     * ClassBreaksRenderer becomes a template list. Other renderers add nothing.
     */
    private void applyDefaultTemplates() {
        Renderer renderer = getRenderer();
        if (layerInfo == null || renderer == null) {
            return;
        }
        if (layerInfo.getTemplates() != null && !layerInfo.getTemplates().isEmpty()) {
            return;
        }
        if (layerInfo.getSubTypes() == null || layerInfo.getSubTypes().length == 0) {
            if (renderer instanceof SimpleRenderer) {
                SimpleRenderer simpleRenderer = (SimpleRenderer) renderer;
                // A null label or description becomes an empty string, and the drawing tool
                // follows the layer's geometry type.
                FeatureTemplate template = new FeatureTemplate(
                        simpleRenderer.getLabel() == null ? "" : simpleRenderer.getLabel(),
                        simpleRenderer.getDescription() == null ? "" : simpleRenderer
                                .getDescription(), new HashMap<String, Object>(),
                        com.esri.core.internal.util.JsonUtil.geometryTypeToDrawingtool(layerInfo.getGeometryType()));
                layerInfo.setTemplates(Arrays.asList(new FeatureTemplate[]{template}));
            } else if (renderer instanceof UniqueValueRenderer) {
                FeatureType[] types = ((UniqueValueRenderer) renderer).toTypes(layerInfo.getFields(),
                        layerInfo.getGeometryType());
                if (types != null)
                    layerInfo.setSubTypes(types);
            } else if (renderer instanceof ClassBreaksRenderer) {
                List<FeatureTemplate> list = ((ClassBreaksRenderer) renderer).toTemplates(layerInfo
                        .getGeometryType());
                if (list != null)
                    layerInfo.setTemplates(list);
            }
        }
    }

    /***
     * Returns the definition expression that is used to filter features from
     * the server before they are downloaded to the layer.
     * 
     * 
     */
    public String getDefinitionExpression() {
        return definitionExpression;
    }

    /***
     * Sets the definition expression used to filter the features of the layer.
     * 
     * 
     */
    public void setDefinitionExpression(String expression) {

        // The value is first compared by reference; the equality test below then decides whether
        // the filter really changed.
        if (definitionExpression != expression) {
            final String old = definitionExpression;
            definitionExpression = expression;
            // Before initialization only the value is stored. The first sync already starts dirty,
            // so it will use the new filter.
            if (!isInitialized()) {
                return;
            }
            // If the strategy is already dirty, a refresh is already due, so no extra request is
            // made.
            if (!syncStrategy.dirty
                    && ((expression != null && !expression.equals(old)) || (expression == null && old != null))) {
                syncStrategy.dirty = true;
                this.requestRefresh();
            }
        }
    }

    /***
     * The server defined definition expression string.
     * 
     */
    public String getDefaultDefinitionExpression() {
        return defaultDefinitionExpression;
    }

    /***
     * The symbol used when a feature is selected. It can be a fill symbol, a
     * line symbol or marker symbol. The default is a null Symbol.
     * 
     */
    public Symbol getSelectionSymbol() {
        // The native layer holds the symbol as JSON. Without a native handle, or when none is set,
        // the result is null, and JSON that cannot be parsed is rethrown unchecked.
        Symbol symbol = null;
        if (nativeHandle != 0) {
            String symJson = nativeGetSelectionSymbol(nativeHandle);

            if (symJson != null) {
                try {
                    symbol = com.esri.core.internal.util.JsonUtil.parseSymbol(com.esri.core.internal.util.JsonUtil
                            .createParser(symJson));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return symbol;
    }

    /***
     * Sets the symbol used when a feature is selected.
     * @param selectionSymbol It can be a fill symbol, a line symbol or
     *            marker symbol. Use null to reset.
     * 
     */
    public void setSelectionSymbol(Symbol selectionSymbol) {
        // The symbol is passed to the native layer as JSON, and null clears it. A failure while
        // converting is rethrown as IllegalArgumentException. Without a native handle nothing
        // happens.
        if (nativeHandle != 0) {
            try {
                nativeSetSelectionSymbol(nativeHandle, selectionSymbol == null ? null
                        : selectionSymbol.toJson());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Gets the factor used in ONDEMAND mode only. The feature retrieval extent
     * for the layer is the current view extent adding a buffer based on the
     * value of this factor. E.g. a factor 1 gives a buffer with the same size
     * of the view extent to be added in each direction. The broader buffer is
     * clipped based on the full extent of the feature layer. Default value is
     * 1.
     * 
     * 
     */
    public int getBufferFactor() {
        return bufferFactor;
    }

    /**
     * Sets the buffer factor used in ONDEMAND mode only. Optional, default
     * value 1.
     * 
     * @see ArcGISFeatureLayer#getBufferFactor()
     * @param bufferFactor
     */
    public void setBufferFactor(int bufferFactor) {
        // Read by the next on-demand sync. Values of 0 or less turn the buffer off.
        this.bufferFactor = bufferFactor;
    }

    public MODE getMode() {
        return options.mode;
    }

    /***
     * Returns the fields of the layer.
     * 
     * 
     */
    public Field[] getFields() {
        // Null until the layer description is loaded.
        return layerInfo != null ? layerInfo.getFields() : null;
    }

    public Field getField(String name) {
        return layerInfo != null ? layerInfo.getField(name) : null;
    }

    /***
     * Gets whether features should be refreshed from the server when they
     * expire. The default value is false.
     * 
     * @see ArcGISFeatureLayer#setAutoRefreshOnExpiration(boolean)
     * 
     * 
     */
    public boolean isAutoRefreshOnExpiration() {
        return autoRefresh;
    }

    /***
     * Sets whether to refresh the features when data expires. Optional.
     * The default value is false. The expiration time is determined by the value
     * of  {@link ArcGISFeatureLayer#setExpirationInterval(int)}.
     * Not supported for feature collections.
     * 
     * 
     */
    public void setAutoRefreshOnExpiration(boolean autoRefreshOnExpiration) {
        // Collections throw before the flag changes. The flag is read each time the expiration
        // timer fires.
        if (featureCollection)
            throw new UnsupportedOperationException(
                    "The operation is not supported for feature collection.");
        this.autoRefresh = autoRefreshOnExpiration;

    }

    /***
     * Returns the number of seconds before the features' data expires.
     * 
     */
    public int getExpirationInterval() {
        return expirationSeconds;
    }

    /***
     * Sets the number of seconds before the features' data expires. Optional,
     * default value 0 which means no expiration. Not supported for feature
     * collections.
     * 
     * @see ArcGISFeatureLayer#getExpirationInterval()
     * @param interval an int for the time interval in seconds.
     * 
     */
    public void setExpirationInterval(int interval) {
        // Collections throw before anything changes. Every call cancels the previous timer. Only a
        // positive interval starts a new one. Example: 30 seconds gives a first run after 30000 ms
        // and then one run every 30000 ms.
        if (featureCollection)
            throw new UnsupportedOperationException(
                    "The operation is not supported for feature collection.");
        this.expirationSeconds = interval;
        if (expirationTimer != null)
            expirationTimer.cancel();
        if (expirationSeconds > 0) {
            // The timer thread is not a daemon, so only a new interval, clear() or recycle() stops it.
            expirationTimer = new Timer(/* isDaemon */false);
            expirationTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    Log.i("ArcGIS", "Features expired.");
                    // Runs on the Timer thread. refreshFeatures marks the strategy dirty and calls
                    // syncNow with the current flag.
                    refreshFeatures(isAutoRefreshOnExpiration());
                }
            }, this.expirationSeconds * 1000, this.expirationSeconds * 1000);
        }
    }

    /**
     * Replaces all graphics with the new features while keeping selected graphics. The selection
     * is captured by object id before removeAll, new features whose id matches are skipped, and
     * the old selected graphics are added back. Example: selected ids {5}, result ids {4,5,6} → 4
     * and 6 are added, then the old 5.
     */
    void resetGraphics(FeatureSet featureSet) {
        Map<Integer, Graphic> selectedGraphics = mapGraphicsByObjectId();
        removeAll();
        if (featureSet != null) {
            Graphic[] graphics = featureSet.getGraphics();
            // The filter runs only when something was selected and an object id field is known. It
            // also drops features that have no object id, and a non-Integer id throws
            // ClassCastException.
            if ((getNumberOfGraphics() < 1) && !selectedGraphics.isEmpty()
                    && getObjectIdField() != null) {
                List<Graphic> sharedGraphic = new ArrayList<Graphic>();
                for (Graphic g : graphics) {
                    Integer id = (Integer) g.getAttributeValue(objectIdField);
                    if (id != null && !selectedGraphics.keySet().contains(id)) {
                        sharedGraphic.add(g);
                    }
                }
                graphics = sharedGraphic.toArray(new Graphic[0]);
            }
            addGraphics(graphics);
            Log.d("ArcGIS.ThreadPool", "<< resetGraphics");
        }
        if (!selectedGraphics.isEmpty()) {
            addGraphics(selectedGraphics.values().toArray(new Graphic[0]));
        }
    }

    /**
     * Adds features and replaces existing graphics that have the same object id. When the layer
     * already holds graphics, features matching a selected graphic and features without an object
     * id are dropped, so the selection is not overwritten. An empty layer takes the array as
     * given.
     */
    void insertGraphics(Graphic[] graphics) {
        if (graphics == null || graphics.length == 0) {
            return;
        }
        Map<Integer, Graphic> selected = mapGraphicsByObjectId();
        if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
            Map<Integer, Integer> graphicIds = mapGraphicIdsByObjectId();
            List<Graphic> sharedGraphic = new ArrayList<Graphic>();
            for (Graphic g : graphics) {
                Integer id = (Integer) g.getAttributeValue(objectIdField);
                if (id != null && !selected.containsKey(id)) {
                    Integer graphidId = graphicIds.get(id);
                    if (graphidId != null) {
                        this.removeGraphic(graphidId);
                    }
                    sharedGraphic.add(g);
                }
            }
            graphics = sharedGraphic.toArray(new Graphic[0]);
        }
        addGraphics(graphics);
        Log.d("ArcGIS.ThreadPool", "<< insertGraphics");
    }

    /**
     * Replaces only graphics that already exist, matching them by object id; features not on the
     * layer, features without an id and features matching a selected graphic are ignored. On an
     * empty layer nothing is added.
     */
    void updateGraphics(Graphic[] graphics) {
        if (graphics == null || graphics.length == 0) {
            return;
        }
        Map<Integer, Graphic> selected = mapGraphicsByObjectId();
        if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
            Map<Integer, Integer> graphicIds = mapGraphicIdsByObjectId();
            List<Graphic> sharedGraphic = new ArrayList<Graphic>();
            for (Graphic g : graphics) {
                Integer id = (Integer) g.getAttributeValue(objectIdField);
                if (id != null && !selected.containsKey(id)) {
                    Integer graphidId = graphicIds.get(id);
                    if (graphidId != null) {
                        this.removeGraphic(graphidId);
                        sharedGraphic.add(g);
                    }
                }
            }
            this.addGraphics(sharedGraphic.toArray(new Graphic[0]));
        }
        Log.d("ArcGIS.ThreadPool", "<< insertGraphics");
    }

    /**
     * NEW, or a null method, clears the selection first. For ADD and NEW, any unselected graphic
     * with the same object id is removed and the feature is added as a selected graphic in the
     * native layer. SUBTRACT removes the graphic in SELECTION mode, where the layer holds only
     * selected features, and otherwise just deselects it.
     */
    void applySelection(FeatureSet featureSet, SELECTION_METHOD toSelections) {
        if (toSelections == null || toSelections == SELECTION_METHOD.NEW) {
            clearSelection();
        }
        Graphic[] graphics = featureSet == null ? null : featureSet.getGraphics();
        if (graphics != null) {
            Map<Integer, Integer> graphicIds = mapGraphicIdsByObjectId();
            for (Graphic g : graphics) {
                Map<String, Object> attr = g.getAttributes();
                // A feature without attributes has a null id. The HashMap lookup below then finds
                // nothing, so no existing graphic is touched.
                Integer id = attr == null ? null : ((Integer) attr.get(objectIdField));
                Integer graphidId = graphicIds.get(id);
                switch (toSelections) {
                    case ADD:
                    case NEW:
                        if (graphidId != null) {
                            removeGraphic(graphidId);
                        }
                        addSelectedGraphic(g);
                        break;
                    case SUBTRACT:
                        if (options.mode == MODE.SELECTION) {
                            if (graphidId != null) {
                                removeGraphic(graphidId);
                            }
                        } else {
                            if (graphidId != null) {
                                setSelectedGraphics(new int[]{graphidId}, false);
                            }
                        }
                        break;
                }
            }
        }
        Log.d("ArcGIS.ThreadPool", "<< setSelection");
    }

    void cancelPendingQueries() {
        Log.d("ArcGIS.ThreadPool", "cancel pending queries:" + pendingQueries.size());
        // ConcurrentLinkedQueue iterators allow removal during the loop. Each entry is removed,
        // including those whose future has already been collected. cancel(true) interrupts a
        // running task, and applyResult checks for that interruption.
        for (WeakReference<Future<FeatureSet>> ref : this.pendingQueries) {
            if (ref != null) {
                pendingQueries.remove(ref);
                Future<FeatureSet> future = ref.get();
                if (future != null) {
                    future.cancel(true);
                }
            }
        }
    }

    /**
     * Projects the full extent from the default spatial reference into the layer's spatial
     * reference and keeps the result. While the full extent is null or empty, null is returned and
     * nothing is cached. When the two references match or one is unknown, the full extent itself
     * is used.
     */
    Envelope getProjectedFullExtent() {

        if (projectedExtent == null) {
            Envelope extent = getFullExtent();
            if (extent == null || extent.isEmpty()) {
                return null;
            }
            SpatialReference to = getDefaultSpatialReference();
            SpatialReference from = getSpatialReference();
            if (from != null && to != null
                    && !com.esri.core.internal.util.JsonUtil.compareSpatialReference(to, from)) {
                projectedExtent = new Envelope();
                projectedExtent = (Envelope) GeometryEngine.project(extent, to, from);
            } else {
                projectedExtent = extent;
            }
        }
        return projectedExtent;
    }

    void requestRefresh() {
        // Does nothing unless the layer is visible, has reached initStatus 2 and has a strategy.
        // The boolean returned by syncIfNeeded is not used.
        if (isVisible() && initStatus.get() == 2 && syncStrategy != null) {
            if (syncStrategy.syncIfNeeded()) {
            }
        }
    }

    /***
     * Refreshes the features of the layer from its server if they need it.
     * 
     */
    public void refresh() {
        requestRefresh();
    }

    /**
     * Syncs even if the view has not moved. Before initialization nothing happens. In SELECTION
     * mode the strategy's syncNow does nothing.
     */
    void refreshFeatures(boolean autoRefresh) {
        if (isInitialized()) {
            syncStrategy.dirty = true;
            syncStrategy.syncNow(autoRefresh);
            Log.i("ArcGIS", "Refresh Features:" + autoRefresh);
        }
    }

    /**
     * Collections throw. The Query is converted to task parameters, and completion codes other
     * than ON_OK are only logged, so the callback is not called for them. Async queries go to the
     * pool executor and are tracked for cancellation, and a rejection there is not caught here.
     * Other queries go to the service executor untracked, with rejections ignored.
     */
    void queryServer(Query query, final CallbackListener<FeatureSet> _callback, boolean async) {
        if (featureCollection)
            throw new UnsupportedOperationException(
                    "The operation is not supported for feature collection.");
        final String url = getUrl();
        Log.d("ArcGIS.ThreadPool", ">>>>>>query server:" + url);
        final com.esri.core.internal.tasks.ags.query.QueryParams params = toQueryParams(query);
        final CallbackListener<FeatureSet> callback = _callback;
        com.esri.core.internal.tasks.ags.query.QueryTask task = new com.esri.core.internal.tasks.ags.query.QueryTask(params, url, credentials, new TaskListener() {
            public void onError(Throwable t) {
                Log.d("ArcGIS.ThreadPool", "!!!!!query server:" + url);
                callback.onError(t);
                Log.w("ArcGIS", t);
            }

            public void handleResult(short id, FeatureSet result) {
                if (id == TaskListener.ON_OK) {
                    Log.d("ArcGIS.ThreadPool", "<<<<<query server:" + url);
                    // Results without a field list get the layer's fields before the callback sees
                    // them.
                    fillFields(result);
                    callback.onCallback(result);
                } else {
                    Log.d("ArcGIS.ThreadPool", "XXXXXquery server:" + url);
                }
            }
            
            @Override
            public void onCompletion(short id, Object result) {
                handleResult(id, (FeatureSet) result);
            }
        });
        if (async) {
            pendingQueries.add(new WeakReference<Future<FeatureSet>>(getPoolExecutor().submit(task)));
        } else {
            try{
                getServiceExecutor().submit(task);
            } catch (java.util.concurrent.RejectedExecutionException ex) {
               // Ignore rejection exceptions.
            }
        }
    }

    void queryServerIds(Query query, final CallbackListener<int[]> _callback) {
        if (featureCollection)
            throw new UnsupportedOperationException(
                    "The operation is not supported for feature collection.");
        // The caller's query object is changed to request ids only.
        query.setReturnIdsOnly(true);
        final String url = getUrl();
        Log.d("ArcGIS.ThreadPool", ">>>>>>queryId server:" + url);
        final com.esri.core.internal.tasks.ags.query.QueryParams params = toQueryParams(query);
        final CallbackListener<int[]> callback = _callback;
        com.esri.core.internal.tasks.ags.query.QueryTask task = new com.esri.core.internal.tasks.ags.query.QueryTask(params, url, credentials, new TaskListener() {

            public void onError(Throwable t) {
                Log.d("ArcGIS.ThreadPool", "!!!!!queryId server:" + url);
                callback.onError(t);
                Log.w("ArcGIS", t);
            }

            public void handleResult(short id, FeatureSet result) {
                if (id == TaskListener.ON_OK) {
                    Log.d("ArcGIS.ThreadPool", "<<<<<queryId server:" + url);
                    fillFields(result);
                    deliverObjectIds(callback, result);
                } else {
                    Log.d("ArcGIS.ThreadPool", "XXXXXqueryId server:" + url);
                }
            }
            @Override
            public void onCompletion(short id, Object result) {
                handleResult(id, (FeatureSet) result);
            }
        });
        try{
            getServiceExecutor().submit(task);
        } catch (java.util.concurrent.RejectedExecutionException ex) {
           // Ignore rejection exceptions.
        }
    }

    /**
     * Fills the field list only when the result has none and the layer's fields are known;
     * existing field lists are kept.
     */
    void fillFields(FeatureSet featureSet) {
        if (featureSet != null && featureSet.getFields() == null && layerInfo != null
                && layerInfo.getFields() != null) {
            featureSet.setFields(Arrays.asList(layerInfo.getFields()));
        }
    }

    // Utility methods.
    void deliverObjectIds(final CallbackListener<int[]> callback, FeatureSet result) {
        int[] ids = null;
        if (result != null) {
            Integer[] objects = result.getObjectIds();
            if (objects != null && objects.length > 0) {
                int index = 0;
                ids = new int[objects.length];
                for (int id : objects) {
                    ids[index++] = id;
                }
            }
        }
        callback.onCallback(ids);
    }

    void queryLocal(Query query, final CallbackListener<FeatureSet> callback) {
        // The handle is read when the query is scheduled, and the native query runs later on the
        // service executor.
        final long handle = nativeHandle;
        try{
            getServiceExecutor().submit(new Runnable() {
                public void run() {
                    FeatureSet featureSet;
                    try {
                        if (isInitialized()) {
                            Log.d("ArcGIS.ThreadPool", "   query local");
                            List<String> fieldNames = new ArrayList<String>();
                            if (options.outFields != null) {
                                boolean all_fileds = false;
                                for (String name : options.outFields) {
                                    if (name != null && name.equals("*")) {
                                        all_fileds = true;
                                        break;
                                    } else {
                                        fieldNames.add(name);
                                    }
                                }
                                if (all_fileds) {
                                    fieldNames = null;
                                }
                            }
                            // The native store matches on object ids, the query geometry as shape
                            // bytes, or both. The ids it returns are graphic ids, resolved below
                            // through getGraphic.
                            int[] ids = nativeQueryFeaturesGID(handle, query.getObjectIds(), query
                                    .getGeometry() == null ? null : GeometryEngine
                                    .geometryToEsriShape(query.getGeometry()), getObjectIdField());
                            // No matches, or no graphics left after resolving the ids, gives a
                            // null FeatureSet rather than an empty one.
                            featureSet = null;
                            if (ids != null && ids.length > 0) {
                                List<Graphic> graphics = new ArrayList<Graphic>();
                                for (int id : ids) {
                                    Graphic gra = getGraphic(id);
                                    if (gra != null) {
                                        graphics.add(gra);
                                    }
                                }
                                if (!graphics.isEmpty()) {
                                    featureSet = new FeatureSet();
                                    featureSet.setSpatialReference(getSpatialReference());
                                    featureSet.setGraphics(graphics.toArray(new Graphic[0]));
                                }
                            }
                            callback.onCallback(featureSet);
                        } else {
                            // A layer that is not initialized reports an error instead of an empty
                            // result.
                            callback.onError(new UnsupportedOperationException(
                                    "Layer is not initialized."));
                        }
                    } catch (Exception e) {
                        Log.e("ArcGIS", "query Cached Features Failed.", e);
                        callback.onError(e);
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ex) {
           // Ignore rejection exceptions.
        }
    }

    void queryLocalIds(Query query, final CallbackListener<int[]> callback) {
        boolean idsOnly = query.isReturnIdsOnly();
        final long handle = nativeHandle;
        try{
            getServiceExecutor().submit(new Runnable() {
                public void run() {
                    try {
                        if (isInitialized()) {
                            Log.d("ArcGIS.ThreadPool", "   queryID locally");
                            List<String> fieldNames = null;
                            if (objectIdField != null && objectIdField.length() > 0) {
                                fieldNames = new ArrayList<String>();
                                fieldNames.add(objectIdField);
                            }
                            // The native call returns object ids, which are passed to the callback
                            // without change; a null array is possible.
                            int[] result = nativeQueryOIDs(handle, query.getObjectIds(), query
                                    .getGeometry() == null ? null : GeometryEngine
                                    .geometryToEsriShape(query.getGeometry()), getObjectIdField());
                            callback.onCallback(result);
                        } else {
                            callback.onError(new UnsupportedOperationException(
                                    "Layer is not initialized."));
                        }
                    } catch (Exception e) {
                        Log.e("ArcGIS", "query Cached FeaturesID Failed.", e);
                        callback.onError(e);
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ex) {
           // Ignore rejection exceptions.
        }
    }

    Query prepareQuery(Query query) {
        // The query passed in is changed in place and returned; no copy is made.
        Query clone = query;
        StringBuilder where = new StringBuilder();
        int conditions = 0;
        // The filter is read once, so a concurrent setDefinitionExpression cannot change it while
        // the where clause is built.
        final String definitionEexpression = definitionExpression;
        if (definitionEexpression != null && definitionEexpression.trim().length() > 0) {
            where.append(definitionEexpression);
            conditions++;
        }

        // When both the definition expression and the user where clause are present, each is
        // wrapped in parentheses. Example: "STATE='CA'" and "POP>1000" become
        // "(STATE='CA') AND (POP>1000)". Blank or whitespace-only parts are skipped.
        String userWhere = query.getWhere();
        if (userWhere != null && userWhere.trim().length() > 0) {
            if (conditions > 0) {
                where.insert(0, '(').append(") AND (");
            }
            where.append(userWhere);
            if (conditions > 0) {
                where.append(')');
            }
            conditions++;
        }

        if (conditions > 0) {
            clone.setWhere(where.toString());
        }
        // The layer's outFields override the caller's. When the layer has none, the caller's list
        // is kept, or every field is requested.
        if (options.outFields != null && options.outFields.length > 0) {
            clone.setOutFields(options.outFields);
        } else if (clone.getOutFields() == null) {
            clone.setOutFields(new String[]{"*"});
        }

        // Results are requested in the layer's spatial reference, so graphics can be drawn without
        // projection.
        if (getSpatialReference() != null) {
            clone.setOutSpatialReference(getSpatialReference());
        }

        // The time filter reaches the server only while the layer is time aware, because
        // toQueryParams checks that again.
        if (isTimeAware() && timeInterval != null) {
            query.setTimeExtent(timeInterval);
        }

        // with editing disabled, use maxAllowableOffset
        if (!editable && options.maxAllowableOffset > 0) {
            clone.setMaxAllowableOffset(options.maxAllowableOffset);
        }
        return clone;
    }

    /***
     * Choose features based on the query object and method specified. After a
     * query is executed successfully, features that match the query criteria
     * (i.e. attribute or location) are selected as combined with the method
     * used, and highlighted in the map.
     * 
     * @param query valid Query instance.
     * @param method Method using which the features need to be selected.
     * @param callback class that get the query result.
     * 
     * 
     */
    public void selectFeatures(Query query, SELECTION_METHOD method,
            CallbackListener<FeatureSet> callback) {
        // Local results are forwarded without changing the graphics. Server results go through
        // applySelection with the given method.
        Query clone = prepareQuery(query);
        if (canQueryLocally(clone)) {
            queryLocal(clone, new FeatureSetCallback(callback, method, null, true, true));
        } else {
            queryServer(clone, new FeatureSetCallback(callback, method, null, true, false), false);
        }
    }

    /***
     * Return all features that are currently selected.
     */
    public Graphic[] getSelectedFeatures() {
        // Returns null for a layer with no graphics, and an empty array when nothing is selected.
        if (getNumberOfGraphics() < 1)
            return null;
        List<Graphic> list = new ArrayList<Graphic>();
        int[] ids = getSelectionIDs();
        if (ids != null) {
            for (int id : ids) {
                Graphic g = getGraphic(id);
                if (g != null) {
                    list.add(g);
                }
            }
        }
        return list.toArray(new Graphic[0]);
    }

    /**
     * Maps object id to Graphic, for selected graphics only. The map is empty when the layer has
     * no graphics or no object id field. A duplicate object id keeps the last graphic found.
     */
    Map<Integer, Graphic> mapGraphicsByObjectId() {
        Map<Integer, Graphic> graphicMapping = new HashMap<Integer, Graphic>();
        if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
            int[] ids = getSelectionIDs();
            if (ids != null) {
                for (int id : ids) {
                    Graphic g = getGraphic(id);
                    if (g != null) {
                        Integer oid = (Integer) g.getAttributeValue(objectIdField);
                        if (oid != null) {
                            graphicMapping.put(oid, g);
                        }
                    }
                }
            }
        }
        return graphicMapping;
    }

    /**
     * Maps object id to the layer's graphic id, covering every graphic on the layer, not only
     * selected ones, with the same empty cases as mapGraphicsByObjectId.
     */
    Map<Integer, Integer> mapGraphicIdsByObjectId() {
        Map<Integer, Integer> graphicMapping = new HashMap<Integer, Integer>();
        if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
            int[] ids = getGraphicIDs();
            if (ids != null) {
                for (int id : ids) {
                    Graphic g = getGraphic(id);
                    if (g != null) {
                        Integer oid = (Integer) g.getAttributeValue(objectIdField);
                        if (oid != null) {
                            graphicMapping.put(oid, id);
                        }
                    }
                }
            }
        }
        return graphicMapping;
    }

    /***
     * Adds an attachment to the specified feature. Note: not valid for feature
     * collections.
     * 
     * @param objectId objectId of the feature to which the attachment is to be
     *            added.
     * @param file file to be added as an attachment
     * @param callback to return the {@link FeatureEditResult}
     * 
     * 
     */
    public void addAttachment(int objectId, File file, CallbackListener<FeatureEditResult> callback) {
        // The content type comes from the extension after the last dot. Example: "photo.jpg" →
        // index 6, length 9 → "jpg". Names of up to two characters, names without a dot and
        // one-letter extensions such as "a.b" give a null type.
        String contentType = null;
        final String fileName = file.getName();
        if (fileName != null && fileName.length() > 2) {
            final int dot = fileName.lastIndexOf('.') + 1;
            final int dotLength = fileName.length();
            if (dot > 0 && dot < dotLength - 1) {
                contentType = ArcGISFeatureLayer.mimeTypeMap.getMimeTypeFromExtension(fileName
                        .substring(dot, dotLength));
            }
        }
        addAttachment(objectId, file, contentType, callback);
    }

    /***
     * @param objectId objectId of the feature to which the attachment is to be
     *            added.
     * @param file file File to be added as an attachment
     * @param contentType Content Type of the Attachment.
     * @param callback to return the {@link FeatureEditResult}
     * 
     *            Adds an attachment to the specified feature. Note: not valid
     *            for feature collections.
     */
    public void addAttachment(int objectId, File file, String contentType,
            final CallbackListener<FeatureEditResult> callback) {
        // Collections throw. A content type that is null or empty is not set on the request.
        if (featureCollection)
            throw new UnsupportedOperationException(
                    "The operation is not supported for feature collection.");
        AttachmentParameters param = new AttachmentParameters();
        param.setObjectId(objectId);
        param.setFileAndContentType(file, null);
        if (contentType != null && contentType.length() > 0)
            param.setContentType(contentType);
        final String url = getUrl();
        Log.d("ArcGIS.ThreadPool", ">>>>>>add Attachments:" + url);
        // Completion codes other than ON_OK are only logged, so the callback hears nothing for
        // them.
        AddAttachmentTask task = new AddAttachmentTask(param, url, credentials, new TaskListener() {

            public void onError(Throwable t) {
                Log.d("ArcGIS.ThreadPool", "!!!!!add Attachments:" + url);
                callback.onError(t);
                Log.w("ArcGIS", t);
            }

            public void handleResult(short id, FeatureEditResult result) {
                if (id == TaskListener.ON_OK) {
                    Log.d("ArcGIS.ThreadPool", "<<<<<add attachments:" + url);
                    callback.onCallback(result);
                } else {
                    Log.d("ArcGIS.ThreadPool", "XXXXXadd attachments:" + url);
                }
            }

            @Override
            public void onCompletion(short id, Object result) {
                handleResult(id, (FeatureEditResult)result);
                
            }
            
        });
        try{
            getServiceExecutor().submit(task);
        } catch (java.util.concurrent.RejectedExecutionException ex) {
           // Ignore rejection exceptions.
        }
    }

    /***
     * Delete attachments from a feature.
     * 
     * @param objectId objectId of the feature from which the attachment is to
     *            be deleted.
     * @param attachmentids an array of ids for the attachments
     * @param callback to return the {@link FeatureEditResult}[]
     * @see AttachmentInfo
     * 
     */
    public void deleteAttachments(int objectId, int[] attachmentids,
            final CallbackListener<FeatureEditResult[]> callback) {
        if (featureCollection)
            throw new UnsupportedOperationException(
                    "The operation is not supported for feature collection.");
        AttachmentParameters param = new AttachmentParameters();
        param.setObjectId(objectId);
        // Attachment ids are widened to longs for the request, and null stays null.
        param.setAttachmentIds(attachmentids == null ? null : Arrays.stream(attachmentids).asLongStream().toArray());
        final String url = getUrl();
        Log.d("ArcGIS.ThreadPool", ">>>>>>delete Attachments:" + url);
        DeleteAttachmentsTask task = new DeleteAttachmentsTask(param, url, credentials,
                new TaskListener<FeatureEditResult[]>() {

                    public void onError(Throwable t) {
                        Log.d("ArcGIS.ThreadPool", "!!!!!delete Attachments:" + url);
                        callback.onError(t);
                        Log.w("ArcGIS", t);
                    }

                    public void handleResult(short id, FeatureEditResult[] result) {
                        if (id == TaskListener.ON_OK) {
                            Log.d("ArcGIS.ThreadPool", "<<<<<delete attachments:" + url);
                            callback.onCallback(result);
                        } else {
                            Log.d("ArcGIS.ThreadPool", "XXXXXdelete attachments:" + url);
                        }
                    }
                    @Override
                    public void onCompletion(short id, FeatureEditResult[] result) {
                        handleResult(id, result);
                    }
                });
        try{
            getServiceExecutor().submit(task);
        } catch (java.util.concurrent.RejectedExecutionException ex) {
           // Ignore rejection exceptions.
        }
    }

    /***
     * Queries attachment information on a feature. Note: not valid for feature
     * collections.
     * 
     * @param objectId objectId of the feature whose attachments are queried.
     * @param callback to return the {@link AttachmentInfo}[]
     * @see AttachmentInfo
     * 
     */
    public void queryAttachmentInfos(int objectId, final CallbackListener<AttachmentInfo[]> callback) {
        if (featureCollection)
            throw new UnsupportedOperationException(
                    "The operation is not supported for feature collection.");
        AttachmentParameters param = new AttachmentParameters();
        param.setObjectId(objectId);
        final String url = getUrl();
        Log.d("ArcGIS.ThreadPool", ">>>>>>query Attachments:" + url);
        QueryAttachmentInfosTask task = new QueryAttachmentInfosTask(param, url, credentials,
                new TaskListener<AttachmentInfo[]>() {

                    public void onError(Throwable t) {
                        Log.d("ArcGIS.ThreadPool", "!!!!!query Attachments:" + url);
                        callback.onError(t);
                        Log.w("ArcGIS", t);
                    }

                    public void handleResult(short id, AttachmentInfo[] result) {
                        if (id == TaskListener.ON_OK) {
                            Log.d("ArcGIS.ThreadPool", "<<<<<query attachments:" + url);
                            callback.onCallback(result);
                        } else {
                            Log.d("ArcGIS.ThreadPool", "XXXXXquery attachments:" + url);
                        }
                    }
                    @Override
                    public void onCompletion(short id, AttachmentInfo[] result) {
                        handleResult(id, result);
                        
                    }
                });
        try{
            getServiceExecutor().submit(task);
        } catch (java.util.concurrent.RejectedExecutionException ex) {
           // Ignore rejection exceptions.
        }
    }

    /***
     * Perform inserts, updates and deletions of features. Note: not
     * valid for feature collections.
     * 
     * @param inserts Features to add. Pass Null or an array of length 0 to pass
     *            no inserts.
     * @param deletes Features to delete. Pass Null or an array of length 0 to
     *            pass no deletes.
     * @param updates Features to update. Pass Null or an
     *            array of length 0 to pass no updates.
     * @param callback is used to return a
     *            {@link FeatureEditResult}[3][] where the inserts are in
     *            [0][...], deletes in [1][...] and updates in [2][...].
     * 
     */
    public void applyEdits(final Graphic[] inserts, final Graphic[] deletes,
            final Graphic[] updates, final CallbackListener<FeatureEditResult[][]> callback) {
        // Collections throw. Deletes are sent as the object ids read from each graphic's
        // attributes, with -1 for a graphic that has none. Geometry is encoded only when the layer
        // allows geometry updates. On success the local graphics are updated before the callback
        // receives the result.
        if (featureCollection)
            throw new UnsupportedOperationException(
                    "The operation is not supported for feature collection.");
        FeatureEditParameters param = new FeatureEditParameters();

        param.adds = inserts;
        int[] deleteIds = objectIdsOf(deletes);
        param.deletes = deleteIds == null ? null : Arrays.stream(deleteIds).asLongStream().toArray();
        param.updates = updates;
        param.encodeGeometry = this.allowGeometryUpdates;
        param.setSpatialReference(getSpatialReference());
        final String url = getUrl();
        ApplyEditsTask task = new ApplyEditsTask(param, url, credentials,
                new TaskListener<FeatureEditResult[][]>() {

                    public void onError(Throwable t) {
                        Log.d("ArcGIS.ThreadPool", "!!!!!applyEdits:" + url);
                        callback.onError(t);
                        Log.w("ArcGIS", t);
                    }

                    public void handleResult(short id, FeatureEditResult[][] result) {
                        if (id == TaskListener.ON_OK) {
                            Log.d("ArcGIS.ThreadPool", "<<<<<applyEdits:" + url);
                            updateLocalFeatures(inserts, deletes, updates, result, callback);
                            callback.onCallback(result);
                        } else {
                            Log.d("ArcGIS.ThreadPool", "XXXXXapplyEdits:" + url);
                        }
                    }
                    @Override
                    public void onCompletion(short id, FeatureEditResult[][] result) {
                        handleResult(id, result);
                        
                    }
                });
        try{
            getServiceExecutor().submit(task);
        } catch (java.util.concurrent.RejectedExecutionException ex) {
           // Ignore rejection exceptions.
        }

    }

    /**
     * Copies successful edits into the local graphics. This assumes the result holds three arrays
     * in the order inserts, deletes, updates, each lined up by index with the arrays sent. A
     * missing or differently sized result changes nothing. A thrown exception is logged and sent
     * to onError, and handleResult still calls onCallback afterwards.
     */
    void updateLocalFeatures(Graphic[] inserts, Graphic[] deletes, Graphic[] updates,
            FeatureEditResult[][] result, CallbackListener<FeatureEditResult[][]> callback) {

        try {
            if (result == null || result.length != 3) {
                return;
            }
            // One user name and one timestamp are written to every insert and update in this
            // batch.
            String userName = getCredentials() == null ? null : getCredentials().getUserName();
            Long timeInMillis = new Long(System.currentTimeMillis());
            if (inserts != null && inserts.length > 0) {
                List<Graphic> graphics = new ArrayList<Graphic>();
                for (int i = 0; i < result[0].length; i++) {
                    if (result[0][i].isSuccess()) {
                        // Successful inserts get the server's object id, the global id and the
                        // creator fields, and are re-added as new graphics with no symbol through
                        // insertGraphics.
                        Map<String, Object> attr = inserts[i].getAttributes();
                        if (objectIdField != null && !objectIdField.equals("")) {
                            attr.put(objectIdField, result[0][i].getObjectId());
                        }

                        if (layerInfo.getGlobalIdField() != null && !layerInfo.getGlobalIdField().equals("")) {
                            attr.put(layerInfo.getGlobalIdField(), result[0][i].getGlobalId());
                        }
                        if (editFieldsInfo != null) {
                            if (editFieldsInfo.getCreatorField() != null) {
                                attr.put(editFieldsInfo.getCreatorField(), userName);
                            }
                            if (editFieldsInfo.getCreationDateField() != null) {
                                attr.put(editFieldsInfo.getCreationDateField(),
                                        timeInMillis);
                            }
                        }

                        graphics.add(new Graphic(inserts[i].getGeometry(), null, attr, null));

                    }
                }
                Log.d("ArcGIS.ThreadPool", "Added Features:" + graphics.size());
                insertGraphics(graphics.toArray(new Graphic[0]));
            }
            if (deletes != null && deletes.length > 0) {
                List<Integer> oids = new ArrayList<Integer>();
                // Deletes use the object ids returned by the server, not the ids that were sent.
                for (int i = 0; i < result[1].length; i++) {
                    if (result[1][i].isSuccess()) {
                        oids.add(result[1][i].getObjectId());
                    }
                }
                removeGraphicsByIds(oids);
                Log.d("ArcGIS.ThreadPool", "deleted Features:" + oids.size());
            }
            if (updates != null && updates.length > 0) {

                List<Graphic> graphics = new ArrayList<Graphic>();
                for (int i = 0; i < result[2].length; i++) {
                    // Successful updates get the editor and edit-date fields and replace existing
                    // graphics through updateGraphics, so updated features that are not on the
                    // layer are not added.
                    if (result[2][i].isSuccess() && updates[i] != null) {

                        Map<String, Object> attr = updates[i].getAttributes();
                        if (editFieldsInfo != null) {
                            if (editFieldsInfo.getEditorField() != null) {
                                attr.put(editFieldsInfo.getEditorField(), userName);
                            }
                            if (editFieldsInfo.getEditDateField() != null) {
                                attr.put(editFieldsInfo.getEditDateField(), timeInMillis);
                            }
                        }
                        graphics.add(new Graphic(updates[i].getGeometry(), null, attr, null));
                    }
                }
                updateGraphics(graphics.toArray(new Graphic[0]));
                Log.d("ArcGIS.ThreadPool", "Updated Features:" + graphics.size());
            }
        } catch (Exception ex) {
            Log.e("ArcGIS", "Failed when updating local features.", new IllegalArgumentException(
                    "The applyEdits failed.\n" + ex));
            callback.onError(ex);
        }
    }

    /**
     * Object ids with no matching graphic on the layer are skipped.
     */
    void removeGraphicsByIds(List<Integer> Ids) {
        if (Ids.isEmpty())
            return;
        Map<Integer, Integer> idIDs = mapGraphicIdsByObjectId();
        for (Integer id : Ids) {
            Integer id1 = idIDs.get(id);
            if (id1 != null) {
                removeGraphic(id1);
            }
        }
    }

    /**
     * Returns one id per graphic, in input order, with -1 for a missing id. A non-Integer id
     * throws ClassCastException, and a null or empty array gives null.
     */
    final int[] objectIdsOf(final Graphic[] graphics) {
        int[] result = null;

        if (graphics != null && graphics.length > 0) {
            result = new int[graphics.length];
            for (int i = 0; i < graphics.length; i++) {
                Object id = graphics[i].getAttributeValue(objectIdField);
                result[i] = id != null ? (Integer) id : -1;
            }
        }
        return result;
    }

    /***
     * Returns whether this feature layer allows editing. Always false for
     * feature collections.
     * 
     * @return true if the layer's capabilities include editing
     * 
     */
    public boolean isEditable() {
        return featureCollection ? false : editable;
    }

    /***
     * Get editing info associated with a specified graphic.
     * @param graphic graphic to get editing info from.
     * @param eia enum value of action.
     * @return EditInfo or null if there is no editing information.
     */
    public EditInfo getEditInfo(Graphic graphic, EditInfo.ACTION_TYPE eia) {
        // Long.MIN_VALUE marks that no date was found.
        String userName = null;
        long timeMillis = Long.MIN_VALUE;
        if (this.editFieldsInfo == null)
            return null;
        // EDIT reads the editor fields; every other action reads the creator fields. The result is
        // null when neither a user name nor a date was found.
        switch (eia) {
            case EDIT:
                if (editFieldsInfo.getEditorField() != null) {
                    userName = (String) graphic.getAttributeValue(editFieldsInfo.getEditorField());
                }
                if (editFieldsInfo.getEditDateField() != null) {
                    timeMillis = com.esri.core.internal.util.DateUtil.toMillis(graphic
                            .getAttributeValue(editFieldsInfo.getEditDateField()));
                }
                break;
            default:
                if (editFieldsInfo.getCreatorField() != null) {
                    userName = (String) graphic.getAttributeValue(editFieldsInfo.getCreatorField());
                }
                if (editFieldsInfo.getCreationDateField() != null) {
                    timeMillis = com.esri.core.internal.util.DateUtil.toMillis(graphic
                            .getAttributeValue(editFieldsInfo.getCreationDateField()));
                }
                break;
        }
        return ((userName == null || userName.length() == 0) && timeMillis == Long.MIN_VALUE) ? null
                : new EditInfo(userName, timeMillis, eia);

    }
    /**
     * Gets the edit capabilities of the layer. i.e. Create,Update and Delete capabilities.
     * @return The edit capabilities.
     */
    public EditCapabilities getEditCapabilities(Graphic feature) {
        // A non-editable layer forbids everything. If the capabilities name none of Create, Update
        // or Delete, all three stay allowed. Example: "Query,Editing,Update" → create false,
        // update true, delete false.
        EditCapabilities capabilities = new EditCapabilities();
        if (!editable) {
            capabilities.canCreate = false;
            capabilities.canUpdate = false;
            capabilities.canDelete = false;
        } else {
            String serviceCapabilities = getCapabilities();
            if (serviceCapabilities.contains("Create") || serviceCapabilities.contains("Update") || serviceCapabilities.contains("Delete")) {
                if (!serviceCapabilities.contains("Create"))
                    capabilities.canCreate = false;
                if (!serviceCapabilities.contains("Update"))
                    capabilities.canUpdate = false;
                if (!serviceCapabilities.contains("Delete"))
                    capabilities.canDelete = false;
            }

            // With ownership rules, update and delete are refused unless the logged-in user name
            // equals the feature's creator, so a layer opened without credentials loses both.
            if (feature != null && ownershipAccess !=null) {
                String userName = getCredentials() == null ? null : getCredentials().getUserName();
                String creator = null;
                //only the creator can update.
                if (!ownershipAccess.isAllowOthersToUpdate()) {
                    creator = (String) (feature.getAttributeValue(editFieldsInfo.getCreatorField()));
                    if (userName == null || !userName.equals(creator))
                        capabilities.canUpdate = false;
                }

                if (!ownershipAccess.isAllowOthersToDelete()) {
                    if (creator == null)
                        creator = (String) (feature.getAttributeValue(editFieldsInfo.getCreatorField()));
                    if (userName == null || !userName.equals(creator))
                        capabilities.canDelete = false;
                }

            }
        }
        return capabilities;
    }

    /***
     * Returns the boolean value of whether this feature layer allows geometry
     * updates of the Graphic objects in the layer. 
     * @return true if it's allowed to change geometry, otherwise false
     */
    public boolean isAllowGeometryUpdates() {
        return this.allowGeometryUpdates;
    }

    /***
     * Queries features, either from the features held locally by the layer or
     * from the feature service, depending on the mode and the query.
     * 
     * @param query see {@link Query}
     * @param callback the CallbackListener to return the {@link FeatureSet}
     *            with the callback.
     */
    public void queryFeatures(Query query, CallbackListener<FeatureSet> callback) {
        // Results never add graphics. Local results leave the graphics untouched, and server
        // results only replace graphics that already exist, through updateGraphics.
        Query inQuery = prepareQuery(query);
        if (canQueryLocally(inQuery)) {
            FeatureSetCallback fscallback =new FeatureSetCallback(callback, null, true, null, true, true);
            queryLocal(inQuery,fscallback);
        } else {
            queryServer(inQuery, new FeatureSetCallback(callback, null, true, null, true, false), false);
        }
    }

    /**
     * Query the layer, locally or on the server, for ObjectIDs that match the query criteria
     * 
     * @param query see {@link Query}
     * @param callback the CallbackListener to return the array of ObjectIDs
     *            with callback.
     */
    public void queryIds(Query query, CallbackListener<int[]> callback) {
        // Both paths hand the ids straight to the caller's callback, without touching any
        // graphics.
        Query inQuery = prepareQuery(query);
        if (canQueryLocally(inQuery)) {
            queryLocalIds(inQuery, callback);
        } else {
            queryServerIds(inQuery, callback);
        }

    }

    /**
     * Collections answer locally whenever a native handle exists. Service layers answer locally
     * only with no time extent, no where clause, all fields and no projection. Because
     * prepareQuery runs first, any definition expression counts as a where clause and sends the
     * query to the server. SELECTION mode always uses the server.
     */
    private boolean canQueryLocally(final Query query) {

        boolean canQuery = false;
        if (nativeHandle == 0)
            return canQuery;
        if (featureCollection)
            return true;
        if (query != null) {
            TimeExtent timeExtent = query.getTimeExtent();
            if (timeExtent != null)
                return false;
            
            String userSpecifiedWhereClause = query.getWhere();

            boolean isWhereClauseSpecified = userSpecifiedWhereClause != null
                    && userSpecifiedWhereClause.length() > 0;

            // all fields
            boolean allFields = options.outFields == null
                    || (options.outFields.length == 1 && "*".equals(options.outFields[0]));

            // projection check
            boolean projected = query.getOutSpatialReference() != null
                    && query.getInSpatialReference() != null
                    && !query.getOutSpatialReference().equals(query.getInSpatialReference());
            // An input spatial reference that differs from the layer's counts as a projection,
            // even when no output reference is given.
            if (query.getInSpatialReference() != null
                    && !com.esri.core.internal.util.JsonUtil.compareSpatialReference(query.getInSpatialReference(),
                            getSpatialReference())) {
                projected = true;
            }

            if (projected || !allFields || isWhereClauseSpecified) {
                return canQuery;
            }

            switch (options.mode) {
                case SNAPSHOT:
                    // Once a full snapshot has been applied, any remaining query is answered
                    // locally, whatever its geometry.
                    if (isInitialized() && syncStrategy.loading.get()) {
                        canQuery = true;
                        if (SpatialRelationship.INTERSECTS == query.getSpatialRelationship()
                                && query.getGeometry() != null
                                && query.getGeometry() instanceof Envelope) {
                            canQuery = true;
                        }
                    }
                    break;
                case ONDEMAND:
                    // On-demand data covers only the area around the view, so a local answer needs
                    // an intersects query whose envelope lies inside the current view. Example:
                    // view (0,0)-(100,100) and query (10,10)-(50,50) → local; query
                    // (90,90)-(120,120) → server.
                    if (isInitialized() && syncStrategy.loading.get() && !isWhereClauseSpecified
                            && SpatialRelationship.INTERSECTS == query.getSpatialRelationship()
                            && query.getGeometry() != null
                            && query.getGeometry() instanceof Envelope) {
                        Envelope qEnv = (Envelope) query.getGeometry();
                        Envelope currentExtent = getViewExtent();
                        if (currentExtent != null && !currentExtent.isEmpty()
                                && currentExtent.getXMax() >= qEnv.getXMax()
                                && currentExtent.getYMax() >= qEnv.getYMax()
                                && currentExtent.getXMin() <= qEnv.getXMin()
                                && currentExtent.getYMin() <= qEnv.getYMin()) {
                            canQuery = true;
                        }
                    }
                    break;
            }
        }
        Log.d("ArcGIS.ThreadPool", "local query :" + canQuery);
        return canQuery;
    }

    /**
     * Create and return a {@link ArcGISPopupInfo}
     * 
     * @return A handle to a {@link ArcGISPopupInfo}
     */
    public ArcGISPopupInfo createPopupInfo() {
        // Builds one field entry per layer field, in field order, with the alias as label; the
        // object id and global id fields are hidden and read-only. The layer description must be
        // loaded, because the loop walks getFields().
        PopupInfo popupInfo = new PopupInfo();

        // Set the maximum scale
        popupInfo.setMaxScale(this.getMaxScale());

        // Set the minimum scale
        popupInfo.setMinScale(this.getMinScale());

        // Create a LinkedHashMap of the field infos
        LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
        for (Field field : this.getFields()) {
            // Create a PopupFieldInfo
            PopupFieldInfo fieldInfo = new PopupFieldInfo();

            // Set the name
            fieldInfo.setFieldName(field.getName());

            // Get the field alias and use if for the label
            fieldInfo.setLabel(field.getAlias());

            // If this is a system field, turn off editing and make
            // it invisible
            if ((null != this.getGlobalIdField() && this.getGlobalIdField().equals(field.getName()))
                    || (null != this.getObjectIdField() && this.getObjectIdField().equals(field.getName()))) {
                fieldInfo.setEditable(false);
                fieldInfo.setVisible(false);
            }

            // Add the field info to the map
            fieldInfos.put(field.getName(), fieldInfo);
        }

        // Set the field infos
        popupInfo.setFieldInfos(fieldInfos);

        // Return a new ArcGISPopupInfo
        ArcGISPopupInfo arcgisPopupInfo = new ArcGISPopupInfo(popupInfo);
        arcgisPopupInfo.layerInfo = this.layerInfo;
        arcgisPopupInfo.setWebMapFeatureCollection(this.featureCollection);
        return arcgisPopupInfo;
    }

    /**
     * Create a feature using the {@link FeatureTemplate}
     * 
     * @param template {@link FeatureTemplate}
     * @param geometry {@link Geometry}.
     */
    public Graphic createFeatureWithTemplate(FeatureTemplate template, Geometry geometry) {
        // With a template, its prototype becomes the attributes. Without one, the map holds only
        // the object id key with a null value, or stays empty when no object id field is known.
        Map<String, Object> prototype = new LinkedHashMap<String, Object>();
        if (null != template) {
            prototype = template.getPrototype();
        } else if (objectIdField != null && objectIdField.length() > 0) {
            prototype.put(objectIdField, null);
        }
        return new Graphic(geometry, null, prototype, null);
    }

    /**
     * Create a feature using the {@link FeatureType}
     * 
     * @param type {@link FeatureType}
     * @param geometry {@link Geometry}.
     */
    public Graphic createFeatureWithType(FeatureType type, Geometry geometry) {
        // Only the first template of the type is used, and null is returned when the type has
        // none.
        FeatureTemplate[] templates = type.getTemplates();
        if (templates != null && templates.length > 0) {
            return createFeatureWithTemplate(templates[0], geometry);
        }
        return null;
    }

    /***
     * Return true if this is a table.
     * 
     */
    public boolean isTable() {
        return table;
    }

    /**
     * Get the different feature types owned by this table or layer.
     */
    public FeatureType[] getTypes() {
        return layerInfo == null ? null : layerInfo.getSubTypes();
    }

    /**
     * Get the feature type with the given id.
     */
    public FeatureType getType(String id) {
        return layerInfo == null ? null : layerInfo.getSubType(id);
    }

    /**
     * Get the editing templates.
     * 
     * @return The templates.
     */
    public FeatureTemplate[] getTemplates() {
        // Needs the layer description to be loaded.
        List<FeatureTemplate> list = layerInfo.getTemplates();
        return list == null ? null : list.toArray(new FeatureTemplate[0]);
    }

    /**
     * Get the list of outfields.
     * 
     * @return The list of outfields, or null if all fields are returned.
     */
    public String[] getOutFields() {
        return options.outFields == null ? null : options.outFields;
    }

    /**
     * Get the objectId field.
     * 
     * @return handle to objectIdField field.
     */
    public String getObjectIdField() {
        // Callers treat null as "no object id field known"; the empty string held before
        // initialization is never returned.
        return objectIdField != null && objectIdField.length() > 0 ? objectIdField : null;

    }

    /**
     * Get the typeIdField field
     */
    public String getTypeIdField() {
        return layerInfo != null ? layerInfo.getTypeIdField() : null;
    }

    /**
     * Get the displayField field
     */
    public String getDisplayField() {
        return layerInfo != null ? layerInfo.getDisplayField() : null;
    }

    /**
     * Get the globalIdField field
     */
    public String getGlobalIdField() {
        return layerInfo != null ? layerInfo.getGlobalIdField() : null;
    }

    /**
     * Trims each name and appends the object id field unless it is already listed or "*" is
     * present. Example: {" NAME ", "POP"} with id field "FID" → {"NAME","POP","FID"}. A null or
     * empty array means all fields.
     */
    void applyOutFields(String[] outFields) {
        if (outFields == null || outFields.length < 1) {
            options.outFields = null;
            return;
        }
        List<String> list = new ArrayList<String>();
        for (String f : outFields) {
            list.add(f.trim());
        }
        if (this.objectIdField != null && this.objectIdField.length() > 0
                && !list.contains(this.objectIdField) && !list.contains("*")) {
            list.add(this.objectIdField);
        }
        options.outFields = list.toArray(new String[0]);
    }

    /**
     * Returns true if layer supports Attachments
     */
    public boolean hasAttachments() {
        return layerInfo == null ? false : (this.featureCollection ? false : layerInfo
                .isHasAttachments());
    }

        /**
         * Gets the attachment's input stream for a given object id and attachmentId.
         * This method is synchronous.
         *
         * @param objectId Object Id of the feature attachment.
         * @param attachmentId Attachment Id.
         * @return Input Stream to read attachment.
         * @throws Exception
         */
        @SuppressWarnings({ "rawtypes", "unchecked" })
        public InputStream retrieveAttachment(int objectId, int attachmentId) throws Exception {

            // Collections throw. The request blocks the calling thread and reads
            // layerUrl/objectId/attachments/attachmentId with f=json, using the layer's
            // credentials; the caller must close the stream.
            if(featureCollection)
                throw new UnsupportedOperationException("The operation is not supported for feature collection.");

            StringBuilder uri = new StringBuilder(getUrl());
            uri.append('/').append(objectId).append("/attachments/").append(attachmentId);
            Map parameters = new HashMap();
            parameters.put("f","json");
            return  ResourceFetcher.openStream(uri.toString(), parameters, ServiceCredentials.getInstance(getUrl(), credentials));
        }

    /***
     * Clears all the graphics from the Graphics Layer and drawn features.
     */
    public void clear() {
        // Removes all graphics and stops the expiration timer. Pending queries are not cancelled
        // and the timer reference is kept.
        super.removeAll();
        if (expirationTimer != null) {
            try{
                expirationTimer.cancel();
            } catch (Exception ex){
                // Ignore exceptions; just trying to cleanup.
            }
        }
    }

    /**
     * Returns the geometry type of the features in underlying layer.
     * 
     */
    public Geometry.Type getGeometryType() {

        return layerInfo == null ? null : layerInfo.getGeometryType();
    }

    /**
     * Returns the bounding envelope of the visible extent polygon, or null when there is no extent
     * or it is empty.
     */
    Envelope getViewExtent() {
        Envelope env = null;
        final Polygon viewGeo = getExtent();

        if (viewGeo != null && !viewGeo.isEmpty()) {
            env = new Envelope();
            viewGeo.queryEnvelope(env);
        }
        return env;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the expiration timer and removes the graphics when the layer is collected.
        clear();
        super.finalize();
    }

    /**
     * Returns capabilities of the layer.
     * 
     */
    public String getCapabilities() {
        return layerInfo == null ? null : layerInfo.getCapabilities();
    }

    /**
     * Gets an instance of {@link ArcGISPopupInfo}
     * 
     * @return ArcGISPopupInfo.
     */
    public ArcGISPopupInfo getPopupInfo() {
        return getPopupInfo(0);
    }

    /**
     * Gets an instance of {@link ArcGISPopupInfo} associated with the feature
     * layer.
     * 
     * @return ArcGISPopupInfo.
     */
    @Override
    public ArcGISPopupInfo getPopupInfo(int key) {
        // Popup infos that lack a layer description get this layer's one the first time they are
        // read.
        ArcGISPopupInfo arcGISPopupInfo = super.getPopupInfo(key);
        if (arcGISPopupInfo != null && arcGISPopupInfo.layerInfo == null) {
            arcGISPopupInfo.layerInfo = this.layerInfo;
        }
        return arcGISPopupInfo;
    }
    
    @Override
    public void setPopupInfos(Map<Integer,ArcGISPopupInfo> popupInfoMap){
        // Only for collections: popup infos marked as web-map collections get this layer's
        // description before they are stored.
        if(featureCollection && popupInfoMap != null){
            for(Map.Entry<Integer, ArcGISPopupInfo> entry : popupInfoMap.entrySet()){
                ArcGISPopupInfo popupInfo = entry.getValue();
                if(popupInfo != null && popupInfo.isWebMapFeatureCollection()){
                    popupInfo.layerInfo = this.layerInfo;
                }
            }
        }
        super.setPopupInfos(popupInfoMap);
    }
    
    final boolean isViewReady() {
        // Syncs need a laid-out view and a native layer; until then syncNow leaves dirty set so a
        // later refresh tries again.
        return (getWidth() > 0 && getHeight() > 0 && nativeHandle != 0);
    }

    @Override
    public void recycle() {
        // In-flight tracked queries and the expiration timer are cancelled first, so their results
        // and refreshes are not applied to a recycled layer.
        cancelPendingQueries();
        if (expirationTimer != null)
            expirationTimer.cancel();
        super.recycle();
    }

    @Override
    protected void updateSpatialReferenceStatus(int status) {
        // The spatial reference status is one of the two events checkInitialUpdate waits for;
        // initLayer finishing is the other.
        super.updateSpatialReferenceStatus(status);
        checkInitialUpdate();
    }

    protected void initialUpdate() {
        Log.d("ArcGIS.LifeCycle", "-->FeatureLayer.initContent -> update");
        // The first refresh; with a dirty strategy this performs the first download.
        requestRefresh();
    }

    /**
     * Synchronized so two events arriving together cannot both see the same state. The first call
     * moves 0 → 1 and waits, and the second moves 1 → 2 and starts the first refresh, in whichever
     * order initLayer and the spatial reference status arrive. At 2 or -1 nothing happens.
     */
    synchronized void checkInitialUpdate() {
        if (initStatus.compareAndSet(1, 2)) {
            initialUpdate();
        } else if (initStatus.compareAndSet(0, 1)) {
            Log.d("ArcGIS.LifeCycle", "-->FeatureLayer.initContent -> wait");
        }
    }

    /**
     * Returns -1 without a native handle or for a null graphic. Otherwise the native layer
     * receives the geometry as shape bytes and the attributes as JSON, and returns its own result.
     */
    int addSelectedGraphic(Graphic g) {
        if (nativeHandle == 0 || g == null) {
            return -1;
        }
        Geometry geometry = g.getGeometry();
        return nativeAddSelectedGraphic(nativeHandle, geometry == null ? null : GeometryEngine
                .geometryToEsriShape(geometry), com.esri.core.internal.util.JsonUtil.mapToJniJson(g.getAttributes()));
    }

    /**
     * Used for feature collections right after they are drawn, so each graphic's visible attribute
     * takes effect.
     */
    void updateGraphicsVisibility() {
        int[] ids = getGraphicIDs();
        if (ids != null) {
            for (int id : ids) {
                Graphic g = getGraphic(id);
                if (g != null) {
                    setGraphicVisible(g.getUid(), isGraphicVisible(g));
                }
            }
        }
    }

    /**
     * Only the first attribute named "visible", ignoring case, counts. An integer 0 hides the
     * graphic; any other integer, a null value or a non-numeric text shows it. Example: "0" →
     * hidden, "2" → shown, "false" → shown.
     */
    boolean isGraphicVisible(Graphic g) {
        boolean isVisible = true;
        Map<String, Object> attrs = g.getAttributes();
        if (attrs != null && attrs.keySet() != null) {
            for (String key : attrs.keySet()) {
                if (key.equalsIgnoreCase("visible")) {
                    Object v = attrs.get(key);
                    if (v != null) {
                        try {
                            isVisible = Integer.parseInt(v.toString()) != 0;
                        } catch (NumberFormatException ee) {
                            isVisible = true;
                        }
                    }
                    break;
                }
            }
        }
        return isVisible;
    }

    native void nativeSetSelectionSymbol(long handle, String symbol);

    native String nativeGetSelectionSymbol(long handle);

    /**
     * Callers treat the returned ids as graphic ids.
     */
    native int[] nativeQueryFeaturesGID(long handle, int[] objectIDs, byte[] geometry,
            String gidField);

    /**
     * Callers treat the returned ids as object ids.
     */
    native int[] nativeQueryOIDs(long pLayer, int[] objectIDs, byte[] geometry, String gidField);

    native int nativeAddSelectedGraphic(long pLayer, byte[] shape, String skey);

    /***
     * Return the edit information data structure.
     * 
     */
    public EditFieldsInfo getEditFieldsInfo() {
        return editFieldsInfo;
    }
    
    /***
     * Return the permissions data structure.
     * @return OwnershipBasedAccessControlForFeatures for the service. Or null if the service does not have such capabilities.
     */
    public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures(){
        return this.ownershipAccess;
    }
    
    @Override
    public boolean isTimeAware()
    {
      // false until initialized. After that, true exactly when the layer description carries time
      // info.
      if(isInitialized())
        return layerInfo.getTimeInfo() == null ? false : true;
      return false;
    }
    
    @Override
    public TimeExtent getTimeExtent()
    {
      if(isTimeAware())
        return this.layerInfo.getTimeInfo().getTimeExtent();
      else
        return null;
    }
    
    @Override
    public TimeExtent getTimeInterval()
    {
      return timeInterval;
    }
    
    @Override
    public void setTimeInterval(TimeExtent timeExtent)
    {
      // Stored even before initialization. The strategy is marked dirty only when the layer is
      // initialized, the strategy is not already dirty and the interval is non-null, so clearing
      // the interval does not force a download. refresh does nothing until the layer has started.
      this.timeInterval = timeExtent;
      if(isInitialized() && !syncStrategy.dirty && timeExtent != null)
        syncStrategy.dirty = !syncStrategy.dirty;
      this.refresh();
    }
    
    @Override
    public TimeInfo getTimeInfo()
    {
      if(isTimeAware())
        return this.layerInfo.getTimeInfo();
      else
        return null;
    }
    
    /**
     * Copies each Query setting into task parameters, widening object ids to longs. The time
     * extent is copied only while the layer is time aware.
     */
    private com.esri.core.internal.tasks.ags.query.QueryParams toQueryParams(Query q){
      com.esri.core.internal.tasks.ags.query.QueryParams params = new com.esri.core.internal.tasks.ags.query.QueryParams();
      params.setWhere(q.getWhere());
      params.setText(q.getText());
      params.setGeometry(q.getGeometry());
      params.setSpatialRelationship(q.getSpatialRelationship());
      params.setInSpatialReference(q.getInSpatialReference());
      params.setOutSpatialReference(q.getOutSpatialReference());
      params.setReturnGeometry(q.isReturnGeometry());
      params.setOutFields(q.getOutFields());
      params.setObjectIds(q.getObjectIds() == null ? null : Arrays.stream(q.getObjectIds()).asLongStream().toArray());
      params.setReturnIdsOnly(q.isReturnIdsOnly());
      params.setMaxAllowableOffset(q.getMaxAllowableOffset());
      if(isTimeAware())
       params.setTimeExtent(q.getTimeExtent());
      return params;
    }
}
