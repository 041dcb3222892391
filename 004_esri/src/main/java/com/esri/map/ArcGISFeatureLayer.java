/*
 * Shows features from a remote feature service, or from an in-memory feature collection, as
 * graphics on a map, and runs queries, selections, edits and attachment requests against that
 * service. Construction records the URL and credentials, or parses a layer definition.
 * internalInit then loads the service info, applies local overrides through initLayerInfo, sets
 * the extent, builds a query strategy for the operation mode and initializes the native layer. The
 * strategies decide when to query. QueryResultHandler merges each result into the graphics by
 * object id. refreshState must reach 2 through onSpatialReferenceReady before requeryIfVisible
 * does anything, and pendingFutures lets releaseNativeLayer cancel strategy queries that are still
 * running.
 */
package com.esri.map;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.AttachmentParameters;
import com.esri.core.internal.tasks.ags.DeleteAttachmentsTask;
import com.esri.core.internal.tasks.ags.FeatureEditParameters;
import com.esri.core.internal.tasks.ags.QueryAttachmentInfosTask;
import com.esri.core.internal.tasks.ags.ServiceInfoParams;
import com.esri.core.internal.tasks.ags.ServiceInfoTask;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.internal.tasks.ags.query.QueryTask;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.LayerDataSource;
import com.esri.core.map.LayerRelationship;
import com.esri.core.map.LayerSource;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.RasterDataSource;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.FileTypeMap;

import org.codehaus.jackson.JsonParser;

public class ArcGISFeatureLayer extends GraphicsLayer implements TimeAwareLayer {
  /**
   * Built in internalInit with the definition expression, all fields, Z/M flags and the
   * geodatabase version; setGdbVersion keeps its version in step once it exists.
   */
  private QueryParams queryParams;

  /**
   * Stays null until it is parsed in the collection constructor or loaded in internalInit. Most
   * getters return null, false or 0 while it is null, and setUseAdvancedSymbols treats a non-null
   * value as meaning the layer has been initialized.
   */
  LayerServiceInfo serviceInfo;
  /**
   * Recomputed from the service capabilities in initLayerInfo for service layers only; isEditable
   * reports false for feature collections whatever this holds.
   */
  protected boolean _isEditable = false;
  /**
   * Starts empty and is replaced by the service's expression during init. applyLayerFilters reads
   * it on every query, so a change takes effect on the next query even if no requery is triggered.
   */
  String definitionExpression = "";
  private boolean attachmentsUnsupported = false;
  /**
   * May only be set before initialization. When present, service info is loaded from the URL plus
   * "/dynamicLayer", and the info is attached to every query.
   */
  private DynamicLayerInfo dynamicLayerInfo;
  QueryMode operationMode = QueryMode.ON_DEMAND;
  /**
   * Null until createMode runs; refreshLayer dereferences it after checking only isInitialized.
   */
  QueryStrategy strategy = null;
  /**
   * Override string set by applyCapabilities and written into the service info by initLayerInfo.
   */
  private String capabilities = null;
  /**
   * Together with definitionOverride, set only by the package constructor and pushed into the
   * service info by initLayerInfo, where it replaces the service's own value.
   */
  private DrawingInfo drawingInfo;
  private String definitionOverride;
  /**
   * Shared by all instances and used to guess an attachment's content type from its file.
   */
  static FileTypeMap fileTypeMap = FileTypeMap.getDefaultFileTypeMap();
  /**
   * Both values are copied from the service info in initLayerInfo. They drive edit stamping in
   * applyEditResults and the per-feature checks in getEditCapabilities.
   */
  EditFieldsInfo editFieldsInfo = null;
  OwnershipBasedAccessControlForFeatures ownershipAccessControl = null;

  /**
   * Creates a new feature layer using the provided URL. Rendering mode defaults to
   * {@link GraphicsLayer.RenderingMode#DYNAMIC}
   */
  public ArcGISFeatureLayer(String url) {
    this(url, RenderingMode.DYNAMIC);
  }

  public ArcGISFeatureLayer(String url, RenderingMode renderingMethod) {
    // Delegates to the protected constructor, which marks the layer as a service layer rather than
    // a feature collection, before the URL is recorded.
    this(renderingMethod);
    this.setUrl(url);
  }

  public ArcGISFeatureLayer(String url, UserCredentials usercredentials) {
    this(url, usercredentials, RenderingMode.DYNAMIC);
  }

  public ArcGISFeatureLayer(String url, UserCredentials usercredentials,
      RenderingMode renderingMode) {
    this(url, renderingMode);
    // Credentials are assigned after the constructor chain finishes; internalInit later passes
    // them to the service info task.
    _credentials = usercredentials;
  }

  ArcGISFeatureLayer(String layerInfo, FeatureSet featureCollection)
      throws Exception {
    this(layerInfo, featureCollection, RenderingMode.DYNAMIC);
  }

  ArcGISFeatureLayer(String layerInfo, FeatureSet featureCollection,
      RenderingMode renderingMode) throws Exception {
    // The collection path parses the layer definition JSON immediately, instead of fetching it
    // later in internalInit. isFeatureCollection routes every later step to local handling and
    // makes the server operations throw.
    super(false, renderingMode);
    isFeatureCollection = true;
    _isEditable = false;
    this.featureCollection = featureCollection;
    JsonParser parser = null;
    try {
      if (layerInfo != null) {
        parser = JsonHelper.createParser(layerInfo);
        serviceInfo = LayerServiceInfo.fromJson(parser);
        // Applies overrides and the service renderer now. Because serviceInfo is then non-null,
        // setUseAdvancedSymbols will already refuse changes.
        initLayerInfo(true);
      }
    } catch (Exception e) {
      // -1 marks a failed parse. Neither compareAndSet in onSpatialReferenceReady can then
      // succeed, so requeryIfVisible is never reached, and createFromLayerDefinition uses the same
      // value to return null.
      refreshState.set(-1);
    } finally {
      // The parser is closed on both the success and the failure path.
      if (parser != null) {
        parser.close();
      }
    }
  }

  /**
   * Creates a FeatureLayer from a layer definition. Rendering mode defaults to
   * {@link GraphicsLayer.RenderingMode#DYNAMIC}
   */
  public static ArcGISFeatureLayer createFromLayerDefinition(String url) {
    return createFromLayerDefinition(url, RenderingMode.DYNAMIC);
  }

  /**
   * Creates a FeatureLayer from a layer definition. Returns null if the
   * definition cannot be read.
   */
  public static ArcGISFeatureLayer createFromLayerDefinition(String url,
      RenderingMode renderingMode) {
    // The string is handed to the constructor that parses it as layer definition JSON with no
    // feature set. A parse failure (refreshState -1) or any exception from construction leaves
    // null as the result.
    ArcGISFeatureLayer featureLayer = null;
    try {
      featureLayer = new ArcGISFeatureLayer(url, (FeatureSet) null,
          renderingMode);
      if (featureLayer.refreshState.get() == -1) {
        featureLayer = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return featureLayer;
  }

  protected ArcGISFeatureLayer(RenderingMode mode) {
    // Only constructor that marks the layer as a service layer; every URL-based constructor
    // reaches it through the chain.
    super(false, mode);
    isFeatureCollection = false;
  }

  ArcGISFeatureLayer(String url, double minScale, double maxScale,
      DrawingInfo drawingInfo, String defintionExpression,
      UserCredentials usercredentials) {
    this(url, minScale, maxScale, drawingInfo, defintionExpression,
        usercredentials, RenderingMode.DYNAMIC);
  }

  ArcGISFeatureLayer(String url, double minScale, double maxScale,
      DrawingInfo drawingInfo, String defintionExpression,
      UserCredentials usercredentials, RenderingMode mode) {
    // Scale limits are stored as user scales here and copied into the service info by
    // initLayerInfo, which skips values that are NaN.
    this(url, usercredentials, mode);
    setUserMinScale(minScale);
    setUserMaxScale(maxScale);
    this.drawingInfo = drawingInfo;
    this.definitionOverride = defintionExpression;
  }

  void applyCapabilities(String capabilities) {
    // A null argument changes nothing. A string without "Editing" (case-sensitive here) turns
    // editing off at once; initLayerInfo later recomputes editability from the stored string with
    // a case-insensitive test.
    if (capabilities != null) {
      this.capabilities = capabilities;
      if (!capabilities.contains("Editing"))
        _isEditable = false;
    }
  }

  /**
   * Use Advanced Symbol feature in server, by default false. Must be set before
   * the layer is initialized.
   * 
   * @param useAdvancedSymbols
   */
  public void setUseAdvancedSymbols(boolean useAdvancedSymbols) {
    // serviceInfo becomes non-null during initialization or in the collection constructor, so
    // later calls throw.
    if (serviceInfo != null)
      throw new RuntimeException(
          "This property can only be set before the layer is intialized.");
    this.useAdvancedSymbols = useAdvancedSymbols;
  }

  public boolean isUseAdvancedSymbols() {
    return useAdvancedSymbols;
  }

  boolean useAdvancedSymbols = false;

  @Override
  protected void internalInit() {
    // For service layers, first fetch the service info: a plain fetch from the URL, or, with
    // dynamic layer info, a fetch from URL plus "/dynamicLayer". Feature collections skip fetching
    // because their info was parsed in the constructor. Every failure ends in ERRORED status plus
    // an error event.
    ServiceInfoTask task;
    ServiceInfoParams params;
    try {
      if (!isFeatureCollection) {
        params = new ServiceInfoParams();
        if (dynamicLayerInfo == null) {
          params.setUseAdvancedSymbols(useAdvancedSymbols);
          task = new ServiceInfoTask(params, getUrl(), _credentials);
          serviceInfo = loadServiceInfo(task);
        } else {
          // Dynamic layers are refused for any URL containing "featureserver", compared
          // case-insensitively, and for layer data sources that wrap raster data.
          if (getUrl().toLowerCase().contains("featureserver")) {
            setStatus(LayerStatus.ERRORED);
            fireLayerCreateErrorEvent(
                "Feature service does not support dynamic layers");
            return;
          }
          LayerSource layerDef = dynamicLayerInfo.getLayerSource();
          if (layerDef instanceof LayerDataSource) {
            if (((LayerDataSource) layerDef).getDataSource() instanceof RasterDataSource) {
              setStatus(LayerStatus.ERRORED);
              fireLayerCreateErrorEvent(
                  "Raster data source is not valid for feature layers");
              return;
            }
          }
          params = new ServiceInfoParams(dynamicLayerInfo);
          params.setUseAdvancedSymbols(useAdvancedSymbols);
          task = new ServiceInfoTask(params, getUrl() + "/dynamicLayer",
              _credentials);
          serviceInfo = loadServiceInfo(task);
        }
        // Overrides, name, renderer and edit settings must be applied before the extent and query
        // defaults below read the service info.
        initLayerInfo(true);
      }
      if (serviceInfo != null) {
        MapGeometry mpg = serviceInfo.getExtent();
        if (mpg != null) {
          // The cast requires the service extent geometry to be an Envelope. The extent's spatial
          // reference becomes the layer's default one, which snapshot queries later use.
          this.setFullExtent((Envelope) mpg.getGeometry());
          this.setDefaultSpatialReference(mpg.getSpatialReference());
        }
        // The strategy must exist before anything calls requeryIfVisible or refreshLayer.
        createMode();
        if (!isFeatureCollection) {
          queryParams = new QueryParams();
          String defExp = serviceInfo.getDefinitionExpression();
          if (defExp != null) {
            definitionExpression = defExp;
          }
          queryParams.setWhere(definitionExpression);
          queryParams.setOutFields(new String[] { "*" });
          // Z and M are requested exactly when the service reports geometries that have them.
          queryParams.setReturnZ(hasZ());
          queryParams.setReturnM(hasM());
          queryParams.setGdbVersion(this.gdbVersion);
          // Service layers are marked INITIALIZED before the native layer is created; feature
          // collections are marked only after their graphics are loaded.
          setStatus(LayerStatus.INITIALIZED);
          initializeNativeLayer();
        } else {
          // A collection with no extent takes its spatial reference from the first graphic and
          // gets an empty envelope. When it has no graphics, only an empty full extent is set and
          // no spatial reference.
          if (featureCollection != null && serviceInfo.getExtent() == null) {
            Graphic grs[] = featureCollection.getGraphics();
            if (grs != null && grs.length > 0) {
              SpatialReference sr = grs[0].getSpatialReference();
              if (sr != null) {
                Envelope envolope = new Envelope();
                MapGeometry geo = new MapGeometry(envolope, sr);
                serviceInfo.setExtent(geo);
                this.setFullExtent((Envelope) geo.getGeometry());
                this.setDefaultSpatialReference(sr);
              }
            } else {
              Envelope extent = new Envelope();
              setFullExtent(extent);
            }
          }

          // Collections are not reprojected. A spatial reference that differs from the layer's
          // throws, which the catch below turns into ERRORED status.
          if (featureCollection != null && featureCollection.getSpatialReference() != null
              && getSpatialReference() != null && !JsonHelper.equalSpatialReferences(
              featureCollection.getSpatialReference(), getSpatialReference())) {
            throw new UnsupportedOperationException(
                "The Feature collection need to be projected.");
          }

          // Order matters: the native layer must exist before graphics are added. Fields are
          // defaulted from the service, graphics are added, visibility is read from each graphic's
          // "visible" attribute, and the feature set reference is then dropped.
          initializeNativeLayer();
          fillFields(featureCollection);
          applyFeatureSet(featureCollection);
          updateGraphicsVisibility();
          featureCollection = null;
          setStatus(LayerStatus.INITIALIZED);
        }
        fireLayerCreateCompleteEvent();
      } else {
        setStatus(LayerStatus.ERRORED);
        fireLayerCreateErrorEvent("Failed to initialise layer");
      }
    } catch (Exception ex) {
      // Any exception, including the group-layer and projection checks, ends initialization with
      // ERRORED status and the exception in the error event.
      ex.printStackTrace();
      setStatus(LayerStatus.ERRORED);
      fireLayerCreateErrorEvent(ex);
    }
  }

  public QueryMode getOperationMode() {
    return operationMode;
  }

  public void setOperationMode(QueryMode operationMode) {
    // The new strategy starts dirty (except selection-only) with no remembered extent. No query is
    // run here; the next update or refresh does that.
    this.operationMode = operationMode;
    createMode();
  }

  @Override
  protected void validateMapTip(MapTip mapTip) {
    // A null map tip or unknown field metadata passes. Otherwise every display field must match a
    // layer field, ignoring case, or the method throws.
    if (null == mapTip) {
      return;
    }
    Field[] fields = getFields();
    if (null == fields) {
      return;
    }
    Set<String> fieldNames = new HashSet<String>();
    for (Field f : fields) {
      fieldNames.add(f.getName().toLowerCase());
    }
    Set<String> inputFieldNames = mapTip.getDisplayFields().keySet();
    for (String f : inputFieldNames) {
      if (!fieldNames.contains(f.toLowerCase())) {
        throw new IllegalArgumentException("Input field name " + f + " does not exist.");
      }
    }
  }

  // Helper method to build the strategy object for an existing layer
  protected void createMode() {
    // SNAPSHOT queries the full extent once, ON_DEMAND queries the visible extent, and
    // SELECTION_ONLY never queries on its own.
    switch (operationMode) {
    case SNAPSHOT:
      strategy = new QueryStrategy();
      break;
    case ON_DEMAND:
      strategy = new OnDemandStrategy();
      break;
    case SELECTION_ONLY:
      strategy = new SelectionOnlyStrategy();
      break;
    }
  }

  /**
   * Updates the layer information from the server object
   * 
   * @param updateRenderer
   *          whether to apply the service's renderer when none is set
   * @throws Exception
   */
  protected LayerServiceInfo initLayerInfo(boolean updateRenderer)
      throws Exception {
    // Group layers are rejected before any override is written into the service info.
    if (serviceInfo != null) {
      String typeStr = serviceInfo.getType();;
      if (typeStr != null) {
        if (typeStr.equalsIgnoreCase("Group Layer"))
          throw new RuntimeException(
              "Group layer cannot be added as a feature layer");
      }
    }
    if (serviceInfo != null) {
      // Local settings win over the service's: user scales (when not NaN), drawing info,
      // definition expression and capabilities replace the loaded values.
      if (!Double.isNaN(getUserMinScale()))
        serviceInfo.setMinScale(getUserMinScale());

      if (!Double.isNaN(getUserMaxScale()))
        serviceInfo.setMaxScale(getUserMaxScale());

      if (this.drawingInfo != null) {
        serviceInfo.setDrawingInfo(drawingInfo);
      }

      if (this.definitionOverride != null) {
        serviceInfo.setDefinitionExpression(definitionOverride);
      }

      if (this.capabilities != null) {
        serviceInfo.setCapabilities(capabilities);
      }

      String name = getName();

      // A name set by the caller is kept; only a null or empty name is taken from the service.
      if (name == null || name.length() == 0)
        setName(serviceInfo.getName());

      if (updateRenderer)
        applyServiceRenderer();

      this.editFieldsInfo = serviceInfo.getEditFieldsInfo();
      this.ownershipAccessControl = serviceInfo
          .getOwnershipBasedAccessControlForFeatures();
      // Editability follows a case-insensitive search for "editing" in the capabilities, for
      // service layers only.
      if (!isFeatureCollection && serviceInfo.getCapabilities() != null) {
        this._isEditable = serviceInfo.getCapabilities().toString()
            .toLowerCase().contains("editing");
      }
    }

    return serviceInfo;
  }

  private void applyServiceRenderer() {
    // A renderer already set on the layer is kept; the service renderer is used only when none is
    // set.
    if (getRenderer() == null && serviceInfo.getDrawingInfo() != null) {
      Renderer renderer = serviceInfo.getDrawingInfo().getRenderer();
      if (renderer != null) {
        setRenderer(renderer);
      }
    }
  }

  @Override
  protected void initializeNativeLayer() {
    // Requires serviceInfo to be non-null because of the scale step at the end. A missing extent
    // or spatial reference reaches the native side as an empty envelope, a null WKT and an id of
    // 0.
    Envelope extent = getFullExtent();
    if (extent == null) {
      extent = new Envelope();
    }
    String wkt = null;
    int wkid = 0;
    SpatialReference sr = getDefaultSpatialReference();
    if (sr != null) {
      wkt = sr.getText();
      wkid = sr.getID();
    }
    nativeInitialize(getLayerHandle(), wkt, wkid, extent.getXMin(),
        extent.getYMin(), extent.getXMax(), extent.getYMax());

    // The scale limits applied here already include any user overrides written in initLayerInfo.
    applyUserScales(serviceInfo.getMinScale(), serviceInfo.getMaxScale());
  }

  int bufferFactor = 1;
  /**
   * Holds the collection's features only until internalInit loads them and clears it.
   */
  volatile FeatureSet featureCollection = null;
  /**
   * Weak references to futures of strategy queries submitted with pending set. releaseNativeLayer
   * drains the queue and cancels them, and the weak references let completed futures be collected.
   */
  final transient ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>> pendingFutures = new ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>>();
  /**
   * Filled on the first call to getProjectedFullExtent and returned unchanged after that.
   */
  Envelope cachedExtent = null;

  /**
   * Query modes of the layer.
   */
  public enum MODE {
    SNAPSHOT,
    ON_DEMAND,
    SELECTION
  }

  /**
   * Enumerates the selection methods.
   * 
   */
  public enum SELECTION_METHOD {
    /**
     * ADD will add a newly selected set of graphics to existing graphics.
     */
    ADD,
    /**
     * NEW will clear the layer's selection set and then select new graphics.
     */
    NEW,
    /**
     * SUBTRACT will unselected the new set of graphics from the previously
     * selected ones.
     */
    SUBTRACT
  }

  /**
   * A shared holder, so the layer and its query runnables read whatever array setOutFields last
   * stored.
   */
  private static class OutFieldsHolder {
    public String[] outFields = null;
  };

  final OutFieldsHolder outFieldsState = new OutFieldsHolder();
  /**
   * Fixed at construction. It decides between local handling and server operations, and the server
   * operations throw when it is true.
   */
  final boolean isFeatureCollection;
  /**
   * 0 at start, 1 after the first spatial reference status update and 2 after the second (see
   * onSpatialReferenceReady). requeryIfVisible acts only at 2, and -1 marks a layer definition
   * that failed to parse.
   */
  final AtomicInteger refreshState = new AtomicInteger(0);

  // Query Strategy Implementations
  class QueryStrategy implements Serializable {
    private static final long serialVersionUID = 1L;
    boolean dirty = true;
    /**
     * Starts true for collections, which have nothing to wait for. runQuery resets it to false,
     * and the result handler sets it back to true after a successful apply.
     */
    AtomicBoolean pending = new AtomicBoolean(isFeatureCollection);

    public boolean update() {
      // Returning false means the update was not handled locally. The result is not used by
      // requeryIfVisible.
      if (dirty) {
        if (isFeatureCollection) {
          // No query, so not pending.
          dirty = false;
        } else {
          runQuery(true);
        }
      }
      return false;
    }

    /**
     * The clear flag is not read by this strategy.
     */
    public void runQuery(boolean clear) {
      if (isFeatureCollection) {
        return;
      }
      pending.getAndSet(false);
      // Until the map has a size and the native layer exists, the strategy stays dirty, so a later
      // update tries again. Earlier queries are cancelled just before the new query goes out.
      if (isReadyToQuery()) {
        releaseNativeLayer();
        dirty = false;
        // Uses the full extent in the layer's default (service) spatial reference, not the map's.
        queryExtent(getFullExtent(), getDefaultSpatialReference());
      }
    }

    void queryExtent(Envelope ext, SpatialReference sr) {
      setProgress(0);
      // A null or empty extent sends no query and leaves progress at 0.
      if (null != ext && !ext.isEmpty()) {
        QueryParams params = new QueryParams();
        params.setGeometry(ext);
        params.setSpatialReference(sr);
        params.setGdbVersion(getGdbVersion());

        // Filters are merged in, and the handler replaces all graphics (neither the add-only nor
        // the remove-only path). pending=true registers the future so a later runQuery can cancel
        // it.
        queryAsync(
            applyLayerFilters(params),
            new QueryResultHandler(featureSetCallback, ext, false, pending, false, false), true);
      }
    }

    /**
     * Graphics are already applied by QueryResultHandler before this runs, so results are ignored
     * here and errors are only printed.
     */
    CallbackListener<FeatureSet> featureSetCallback = new CallbackListener<FeatureSet>() {
      public void onFeatureSet(FeatureSet featureSet) {
      }

      @Override
      public void onError(Throwable e) {
        e.printStackTrace();
      }

      @Override
      public void onCallback(FeatureSet obj) {
        onFeatureSet(obj);
      }
    };
  };

  /**
   * Queries only the visible map extent and skips a new query while the view stays inside the last
   * queried extent.
   */
  class OnDemandStrategy extends QueryStrategy {
    private static final long serialVersionUID = 1L;
    private Envelope lastExtent = null;

    OnDemandStrategy() {

    }

    @Override
    public boolean update() {
      // Example: after querying x 0..100 and y 0..50, a view of x 10..90 and y 5..45 is inside, so
      // it is handled with no query, while x -20..120 triggers runQuery. A null current extent
      // fails the containment test, and runQuery then returns early.
      Envelope ext = getExtentCopy();
      boolean handled = false;
      if (isFeatureCollection) {
        dirty = false;
        handled = true;
      } else if (dirty || null == lastExtent || !containsExtent(lastExtent, ext)) {
        runQuery(true);
      } else {
        handled = true;
      }
      return handled;
    }

    @Override
    public void runQuery(boolean clear) {
      if (isFeatureCollection) {
        return;
      }
      // Unlike the snapshot strategy, pending queries are cancelled before the readiness check, so
      // an unready layer still drops them. A null or empty extent returns with dirty unchanged.
      Envelope ext = getExtentCopy();
      pending.getAndSet(false);
      releaseNativeLayer();
      if (!isReadyToQuery() || null == ext || ext.isEmpty()) {
        return;
      }

      lastExtent = copyExtent(ext);
      dirty = false;
      // Queries in the map's spatial reference, unlike the snapshot strategy, which uses the
      // service's default one.
      queryExtent(lastExtent, getSpatialReference());
    }

    private Envelope copyExtent(Envelope ext) {
      // The argument already comes from getExtentCopy, a fresh envelope, so the stored extent is
      // not the map's own object.
      return ext;
    }

    private boolean containsExtent(Envelope outer, Envelope test) {
      // Edges are inclusive, so an equal extent counts as contained; an empty or null envelope on
      // either side gives false.
      boolean result = outer != null && !outer.isEmpty() && test != null && !test.isEmpty();
      result = result && outer.getXMin() <= test.getXMin();
      result = result && outer.getYMin() <= test.getYMin();
      result = result && outer.getXMax() >= test.getXMax();
      result = result && outer.getYMax() >= test.getYMax();
      return result;
    }
  };

  /**
   * Never queries by itself. Graphics appear only through selectFeatures, and update always
   * reports the work as handled.
   */
  class SelectionOnlyStrategy extends QueryStrategy {
    private static final long serialVersionUID = 1L;

    public SelectionOnlyStrategy() {
      super();
      dirty = false;
    }

    @Override
    public void runQuery(boolean clear) {
    }

    @Override
    public boolean update() {
      boolean ret = true;
      return ret;
    }
  };

  /**
   * Routes a query result. With a selection method it goes to applySelection; otherwise removeOnly
   * goes to updateExistingGraphics, addOnly to addNewGraphics, and neither to applyFeatureSet.
   * skipResults bypasses all of them.
   */
  class QueryResultHandler implements CallbackListener<FeatureSet> {
    final CallbackListener<FeatureSet> delegate;
    final Envelope envelope;
    final SELECTION_METHOD selectionMethod;
    final AtomicBoolean completed;
    boolean active = true;

    final boolean addOnly;
    final boolean removeOnly;
    final boolean skipResults;

    // One of ext or method will be null
    QueryResultHandler(CallbackListener<FeatureSet> delegate, Envelope ext, boolean add,
        AtomicBoolean pending, boolean removeOnly, boolean skipUpdates) {
      this.delegate = delegate;
      this.envelope = ext;
      this.selectionMethod = null;
      // Set to true only after a result was applied without an exception; a null flag is allowed.
      this.completed = pending;
      this.addOnly = add;
      this.removeOnly = removeOnly;
      this.skipResults = skipUpdates;
    }

    QueryResultHandler(CallbackListener<FeatureSet> delegate, SELECTION_METHOD method,
        AtomicBoolean pending, boolean removeOnly, boolean skipUpdates) {
      this.delegate = delegate;
      this.envelope = null;
      this.selectionMethod = method;
      this.completed = pending;
      this.addOnly = false;
      this.removeOnly = removeOnly;
      this.skipResults = skipUpdates;
    }

    @Override
    public void onError(Throwable e) {
      if (null != delegate) {
        delegate.onError(e);
      }
    }

    public void onFeatureSet(FeatureSet featureSet) {
      setProgress(100);
      // future.cancel(true) in releaseNativeLayer interrupts the worker, so a cancelled query
      // leaves the graphics untouched while the delegate is still called.
      if (!Thread.currentThread().isInterrupted()) {

        try {
          if (!skipResults) {
            if (null != selectionMethod) {
              applySelection(featureSet, selectionMethod);
            } else {
              if (removeOnly) {
                Graphic[] grs = null == featureSet ? null : featureSet.getGraphics();
                updateExistingGraphics(grs);
              } else if (addOnly) {
                Graphic[] grs = null == featureSet ? null : featureSet.getGraphics();
                addNewGraphics(grs);
              } else {
                applyFeatureSet(featureSet);
              }
            }
          }
          if (null != completed) {
            completed.getAndSet(true);
          }
        } catch (Exception ex) {
          // An apply failure goes to the delegate's onError, and the delegate then still gets
          // onCallback with the same feature set.
          onError(ex);
        }
      }
      if (null != delegate) {
        delegate.onCallback(featureSet);
      }
    }

    @Override
    public void onCallback(FeatureSet obj) {
      onFeatureSet(obj);
    }
  };

  public String getDefinitionExpression() {
    return definitionExpression;
  }

  public void setDefinitionExpression(String definitionExpression) {
    // Reference equality only short-circuits the same object. Equal strings held in different
    // objects fall through to the equals test below.
    if (this.definitionExpression == definitionExpression)
      return;
    else {
      String oldDefinitionExpression = this.definitionExpression;
      this.definitionExpression = definitionExpression;
      // Before initialization the new value is simply stored; internalInit may then replace it
      // with the service's expression.
      if (isInitialized()) {
        // Already dirty take no action
        if (!strategy.dirty) {
          if ((null != definitionExpression && !definitionExpression.equals(oldDefinitionExpression))
              || (definitionExpression == null && oldDefinitionExpression != null)) {
            strategy.dirty = true;
            requeryIfVisible();
          }
        }
      }
    }
  }

  public int getBufferFactor() {
    return bufferFactor;
  }

  public void setBufferFactor(int bufferFactor) {
    this.bufferFactor = bufferFactor;
  }

  public FeatureType[] getSubTypes() {
    if (serviceInfo != null)
      return serviceInfo.getSubTypes();
    else
      return null;
  }

  public Field[] getFields() {
    if (serviceInfo != null)
      return serviceInfo.getFields();
    else
      return null;
  }

  void applyFeatureSet(FeatureSet featureSet) {
    // Selected graphics must be captured by object id before removeAll clears them, so their
    // selection can be restored.
    Map<Integer, Graphic> cached = mapSelectedGraphics();
    // Service layers replace all graphics; feature collections append to what is already shown.
    if (!isFeatureCollection) {
      this.removeAll();
    }
    if (featureSet != null) {
      Graphic grs[] = featureSet.getGraphics();
      ArrayList<Graphic> add = new ArrayList<Graphic>();
      ArrayList<Graphic> update = new ArrayList<Graphic>();
      // Example: selected ids {7} and incoming ids 5, 7 and 9. Feature 7 is added again and
      // reselected without clearing the other selections, while 5 and 9 are added plainly.
      for (Graphic g : grs) {
        Object objID = g.getAttributeValue(getObjectIdField());
        if (cached.containsKey(objID)) {
          update.add(g);
        } else {
          add.add(g);
        }
      }
      if (!update.isEmpty()) {
        Graphic grc[] = update.toArray(new Graphic[0]);
        setSelectionIDs(addGraphics(grc), false);
      }
      if (!add.isEmpty()) {
        addGraphics(add.toArray(new Graphic[0]));
      }
    }
  }

  /**
   * Graphics are filtered only when the layer is not empty and an object id field is known. In that
   * case, those without an object id, or whose id belongs to a selected graphic, are dropped.
   * Otherwise all are added as given.
   */
  void addNewGraphics(Graphic[] grs) {
    if (grs == null || grs.length == 0)
      return;
    Graphic[] newGrs = grs;
    Map<Integer, Graphic> selected = mapSelectedGraphics();
    // Prevent a possible duplicate graphic from being inserted to eclipsed by
    // cached graphics that match in object id
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      Map<Integer, Integer> cached = mapGraphicIdsByObjectId();
      ArrayList<Graphic> lst = new ArrayList<Graphic>();
      for (Graphic g : newGrs) {
        Integer id = (Integer) g.getAttributeValue(getObjectIdField());
        if (id != null && !selected.containsKey(id)) {
          Integer gid = cached.get(id);
          // A shown graphic with the same object id is removed first, so the new copy replaces it
          // instead of duplicating it.
          if (gid != null) {
            removeGraphic(gid);
          }
          lst.add(g);
        }
      }
      newGrs = lst.toArray(new Graphic[0]);
    }
    addGraphics(newGrs);
  }

  /**
   * Adds nothing new. An incoming graphic is used only to replace a shown graphic with the same
   * object id, and is skipped when its id belongs to a selected graphic. Nothing happens on an
   * empty layer.
   */
  void updateExistingGraphics(Graphic[] grs) {
    if (grs == null || grs.length == 0)
      return;
    Graphic[] newGrs = grs;
    Map<Integer, Graphic> selected = mapSelectedGraphics();
    // Prevent graphics from being replaced inserted to eclipsed by cached
    // graphics that match in object id
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      Map<Integer, Integer> cached = mapGraphicIdsByObjectId();
      ArrayList<Graphic> lst = new ArrayList<Graphic>();
      for (Graphic g : newGrs) {
        Integer id = (Integer) g.getAttributeValue(getObjectIdField());
        if (id != null && !selected.containsKey(id)) {
          Integer gid = cached.get(id);
          if (gid != null) {
            // Only incoming graphics that matched a shown graphic are kept, so updates never bring
            // in new features.
            removeGraphic(gid);
            lst.add(g);
          }
        }
      }
      addGraphics(lst.toArray(new Graphic[0]));
    }
  }

  void applySelection(FeatureSet featureSet, SELECTION_METHOD method) {
    // NEW (or no method) clears the selection first. In selection-only mode the graphics exist
    // only as the selection, so they are removed as well.
    if (null == method || method == SELECTION_METHOD.NEW) {
      clearSelection();
      if (getOperationMode() == QueryMode.SELECTION_ONLY) {
        this.removeAll();
      }
    }
    Graphic[] grs = null == featureSet ? null : featureSet.getGraphics();
    if (null != grs) {
      Map<Integer, Integer> cached = mapGraphicIdsByObjectId();
      for (Graphic g : grs) {
        Map<String, Object> atts = g.getAttributes();
        // Looks up the shown graphic id for this feature's object id; ptr is null when the feature
        // is not shown.
        Integer ptr = null != cached && null != atts ? cached
            .get((Integer) atts.get(this.getObjectIdField())) : null;
        switch (method) {
        case ADD:
          // Avoid duplicates
        case NEW:
          if (null != ptr) {
            this.removeGraphic(ptr);
          }
          addSelectedGraphic(g);
          break;
        case SUBTRACT:
          // Not present, or only selection in memory
          if (getOperationMode() == QueryMode.SELECTION_ONLY) {
            if (null != ptr) {
              this.removeGraphic(ptr);
            }
          } else {
            if (null != ptr) {
              unselect(ptr);
            }
          }
          break;
        }
      }
    }
  }

  void releaseNativeLayer() {
    // The concurrent queue's iterator tolerates removal during the loop. Each future is cancelled
    // with interruption; references already cleared by garbage collection are just dropped.
    for (WeakReference<Future<FeatureSet>> ref : pendingFutures) {
      if (null != ref) {
        pendingFutures.remove(ref);
        Future<FeatureSet> future = ref.get();
        if (null != future) {
          future.cancel(true);
        }
      }
    }
  }

  Envelope getProjectedFullExtent() {
    // Computed only once. The full extent is projected when both spatial references exist and
    // differ; otherwise the full extent itself is cached. A missing or empty extent returns null
    // and caches nothing.
    if (cachedExtent == null) {
      Envelope env = getFullExtent();
      if (env == null || env.isEmpty()) {
        return null;
      }
      SpatialReference srSelf = getDefaultSpatialReference();
      SpatialReference srOut = getSpatialReference();
      if (srOut != null && srSelf != null && !JsonHelper.equalSpatialReferences(srSelf, srOut)) {
        cachedExtent = new Envelope();
        cachedExtent = (Envelope) GeometryEngine.project(env, srSelf, srOut);
      } else {
        cachedExtent = env;
      }
    }
    return cachedExtent;
  }

  void requeryIfVisible() {
    // Queries only when the layer is visible, refreshState is 2 and a strategy exists.
    // strategy.update does the work, and its result is not used.
    if (isVisible() && this.refreshState.get() == 2 && null != strategy && strategy.update()) {
    }
  }

  public void refresh() {
    requeryIfVisible();
  }

  /**
   * Marks the strategy dirty and runs its query again.
   */
  void refreshLayer(boolean clearCurrent) {
    // Skipped before initialization. Marking the strategy dirty makes the snapshot and on-demand
    // strategies query even when their extent test would skip it, and the selection-only strategy
    // ignores the call.
    if (isInitialized()) {
      strategy.dirty = true;
      strategy.runQuery(clearCurrent);
    }
  }

  void queryAsync(QueryParams params, final CallbackListener<FeatureSet> callback, boolean pending) {
    // Feature collections have no service to query, so they throw.
    if (isFeatureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    String url = getUrl();

    QueryTask task = new QueryTask(params, url, getCredentialsInternal(),
        new TaskListener<FeatureSet>() {
          @Override
          public void onError(Throwable error) {
            callback.onError(error);
          }

          public void handleResult(short transId, FeatureSet result) {
            // 1 signals a completed task
            if (transId == 1) {
              // Field metadata is defaulted from the layer before the caller sees the result.
              fillFields(result);
              callback.onCallback(result);
            }
          }

          @Override
          public void onCompletion(short transId, FeatureSet result) {
            handleResult(transId, result);
          }
        });
    // Pending queries go to the query executor and are tracked for cancellation, and a rejection
    // there is not caught. Other queries go to the general executor, where a rejection is
    // swallowed and no callback ever fires.
    if (pending) {
      pendingFutures.add(new WeakReference<Future<FeatureSet>>(TaskExecutors.queryExecutor.submit(task)));
    } else {
      try {
        TaskExecutors.taskExecutor.submit(task);
      } catch (RejectedExecutionException rejectedExecutionException) {
      }
    }
  }

  void queryObjectIds(QueryParams params, final CallbackListener<int[]> callback) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    // Changes the caller's params so that the server returns only object ids.
    params.setReturnIdsOnly(true);
    String url = getUrl();
    QueryTask task = new QueryTask(params, url, getCredentialsInternal(),
        new TaskListener<FeatureSet>() {
          @Override
          public void onError(Throwable error) {
            callback.onError(error);
          }

          public void handleResult(short transId, FeatureSet result) {
            if (transId == 1) {
              fillFields(result);
              notifyObjectIds(callback, result);
            }
          }

          @Override
          public void onCompletion(short transId, FeatureSet result) {
            handleResult(transId, result);
          }
        });
    try {
      TaskExecutors.taskExecutor.submit(task);
    } catch (RejectedExecutionException rejectedExecutionException) {
    }
  }

  void fillFields(FeatureSet result) {
    // Default the field list if there is no field metadata for this query
    // result.
    if (null != result && result.getFields() == null
        && serviceInfo != null && getFields() != null) {
      result.setFields(Arrays.asList(getFields()));
    }
  }

  void notifyObjectIds(CallbackListener<int[]> callback, FeatureSet result) {
    // Boxed ids are unboxed into an int array. A missing or empty id list reaches the callback as
    // null, not as an empty array; for example ids [3, 8] become {3, 8}.
    int[] ids = null;
    if (result != null) {
      Integer[] objIds = result.getObjectIds();
      if (objIds != null && objIds.length > 0) {
        ids = new int[objIds.length];
        int i = 0;
        for (int v : objIds) {
          ids[i++] = v;
        }
      }
    }
    callback.onCallback(ids);
  }

  void queryGraphics(final Query query, final CallbackListener<FeatureSet> callback) {
    // The native handle is captured at submit time, and the initialization check runs later on the
    // worker thread.
    final long handle = layerHandle;
    try {
      TaskExecutors.taskExecutor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            if (isInitialized()) {
              HashSet<String> outFields = null;

              if (outFieldsState.outFields != null) {
                boolean useStar = false;
                outFields = new HashSet<String>();
                for (String attr : outFieldsState.outFields) {
                  if (attr != null && attr.equals("*")) {
                    useStar = true;
                    break;
                  } else {
                    outFields.add(attr);
                  }
                }

                if (useStar) {
                  outFields = null;
                }
              }
              // The native side matches shown features by object ids and/or an optional geometry,
              // encoded as a shape, and returns graphic ids. These are resolved to graphics,
              // skipping any that no longer exist.
              int[] ids = nativeQueryFeaturesGID(handle, query.getObjectIds(),
                  query.getGeometry() == null ? null : GeometryEngine
                      .geometryToEsriShape(query.getGeometry()),
                  getObjectIdField());
              FeatureSet results = null;
              if (ids != null && ids.length > 0) {
                ArrayList<Graphic> list = new ArrayList<Graphic>();
                for (int id : ids) {
                  Graphic g = getGraphic(id);
                  if (g != null) {
                    list.add(g);
                  }
                }
                if (!list.isEmpty()) {
                  results = new FeatureSet();
                  results.setSpatialReference(getSpatialReference());
                  results.setGraphics(list.toArray(new Graphic[0]));
                }
              }
              // No match gives null rather than an empty feature set. Matches are tagged with the
              // map's spatial reference.
              callback.onCallback(results);
            } else {
              callback.onError(new UnsupportedOperationException("Layer is not initialized."));
            }
          } catch (Exception e) {
            callback.onError(e);
          }
        }
      });
    } catch (RejectedExecutionException rejectedExecutionException) {
    }
  }

  void queryIds(final Query query, final CallbackListener<int[]> callback) {
    boolean returnIdsOnly = query.isReturnIdsOnly();
    final long handle = layerHandle;
    try {
      TaskExecutors.taskExecutor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            if (isInitialized()) {
              ArrayList<String> outFields = null;
              if (getObjectIdField() != null && getObjectIdField().length() > 0) {
                outFields = new ArrayList<String>();
                outFields.add(getObjectIdField());
              }
              // Returns the native object ids of shown features matching the ids and/or the
              // geometry; failures and an uninitialized layer reach onError.
              int[] ids = nativeQueryOIDs(handle, query.getObjectIds(),
                  query.getGeometry() == null ? null : GeometryEngine
                      .geometryToEsriShape(query.getGeometry()),
                  getObjectIdField());
              callback.onCallback(ids);
            } else {
              callback.onError(new UnsupportedOperationException("Layer is not initialized."));
            }
          } catch (Exception e) {
            callback.onError(e);
          }
        }
      });
    } catch (RejectedExecutionException rejectedExecutionException) {

    }
  }

  /**
   * Changes and returns the same params object. When both the layer definition and the caller's
   * where clause are present, each is wrapped in parentheses. For example, "POP > 1000" and
   * "STATE = 'CA'" become "(POP > 1000) AND (STATE = 'CA')".
   */
  QueryParams applyLayerFilters(QueryParams params) {
    QueryParams prms = params;
    StringBuilder clause = new StringBuilder();
    int count = 0;
    // Add the definition expression to the query stimulus;
    if (definitionExpression != null && definitionExpression.trim().length() > 0) {
      clause.append(definitionExpression);
      count++;
    }
    String userClause = prms.getWhere();
    if (null != userClause && userClause.trim().length() > 0) {
      if (count > 0) {
        clause.insert(0, '(').append(") AND (");
      }
      clause.append(userClause);
      if (count > 0) {
        clause.append(')');
      }
      count++;
    }

    if (count > 0) {
      prms.setWhere(clause.toString());
    }

    // Out fields set on the layer override the query's own; with neither, all fields ("*") are
    // requested.
    if (this.outFieldsState.outFields != null && this.outFieldsState.outFields.length > 0) {
      prms.setOutFields(outFieldsState.outFields);
    } else if (prms.getOutFields() == null) {
      prms.setOutFields(new String[] { "*" });
    }
    // Ensure the spatial reference is correct
    if (getSpatialReference() != null) {
      // Results come back in the map's spatial reference.
      prms.setOutSpatialReference(getSpatialReference());
    }
    // For read-only layers add simplification to the returned geometry
    if (isReady()) {
      if (!isEditable() && !isTable()) {
        prms.setMaxAllowableOffset(getMapUnitsPerPixel());
      }
    }

    if (dynamicLayerInfo != null) {
      params.setDynamicLayerInfo(dynamicLayerInfo);
    }
    // A time extent is sent only when the service has time info and one has been set.
    if (isTimeAware() && currentTimeExtent != null) {
      params.setTimeExtent(currentTimeExtent);
    }
    return prms;
  }

  /**
   * Selects the features matching the query using the given selection method.
   * 
   * @param query
   * @param method
   * @param callback
   */
  public void selectFeatures(Query query, SELECTION_METHOD method, CallbackListener<FeatureSet> callback) {
    QueryParams params = buildQueryParams(query);
    // Not registered as pending, so strategy refreshes never cancel it. A non-null method sends
    // the result to applySelection. With a null method the handler's removeOnly flag routes it to
    // updateExistingGraphics instead.
    queryAsync(
        applyLayerFilters(params),
        new QueryResultHandler(callback, method, null, true, false), false);
  }

  public Graphic[] getSelectedFeatures() {
    // An empty layer gives null, while a layer with no selection gives an empty array.
    if (getNumberOfGraphics() < 1) {
      return null;
    }
    ArrayList<Graphic> selection = new ArrayList<Graphic>();
    int[] selIDs = getSelectionIDs();
    if (selIDs != null) {
      for (int gid : selIDs) {
        Graphic g = getGraphic(gid);
        if (null != g) {
          selection.add(g);
        }
      }
    }
    return selection.toArray(new Graphic[0]);
  }

  Map<Integer, Graphic> mapSelectedGraphics() {
    // Maps the object id of each selected graphic to that graphic. It is empty when the layer is
    // empty or has no object id field; graphics without an id are skipped, and with duplicate ids
    // the last one wins.
    Map<Integer, Graphic> mappings = new HashMap<Integer, Graphic>();
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      int[] selIDs = getSelectionIDs();
      if (selIDs != null) {
        for (int gid : selIDs) {
          Graphic g = getGraphic(gid);
          if (null != g) {
            Integer objID = (Integer) g.getAttributeValue(getObjectIdField());
            if (null != objID) {
              mappings.put(objID, g);
            }
          }
        }
      }
    }
    return mappings;
  }

  Map<Integer, Integer> mapGraphicIdsByObjectId() {
    // Same walk over all graphics, mapping object id to graphic id. Callers use it to find which
    // shown graphic to replace or remove.
    Map<Integer, Integer> mappings = new HashMap<Integer, Integer>();
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      int[] selIDs = getGraphicIDs();
      if (selIDs != null) {
        for (int gid : selIDs) {
          Graphic g = getGraphic(gid);
          if (null != g) {
            Integer objID = (Integer) g.getAttributeValue(getObjectIdField());
            if (null != objID) {
              mappings.put(objID, gid);
            }
          }
        }
      }
    }
    return mappings;
  }

  @Override
  public void clearSelection() {
    // Before the native layer exists there is no selection to clear.
    if (layerHandle != 0) {
      nativeRemoveAllSelection(layerHandle);
    }
  }

  public void addAttachment(int OBJECTID, File attachmentfile,
      final CallbackListener<FeatureEditResult> callback) {
    // / Create the content type
    String type = null;
    // A content type is guessed only when the name has a dot with at least two characters after
    // it. "a.jpg" qualifies; "a.b" and "photo." do not and pass a null type.
    String fn = attachmentfile.getName();
    if (fn != null && fn.length() > 2) {
      int st = fn.lastIndexOf('.') + 1;
      int en = fn.length();
      if (st > 0 && st < en - 1) {
        type = fileTypeMap.getContentType(attachmentfile);
      }
    }
    addAttachment(OBJECTID, attachmentfile, type, callback);
  }

  public void addAttachment(int OBJECTID, File attachmentfile, String type,
      final CallbackListener<FeatureEditResult> callback) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    AddAttachmentTask task;
    AttachmentParameters params = new AttachmentParameters();
    params.setObjectId(OBJECTID);
    // The file is attached with no content type; a non-empty explicit type is set right after, and
    // otherwise the type is left unset.
    params.setFileAndContentType(attachmentfile, null);
    params.setGdbVersion(getGdbVersion());
    if (null != type && type.length() > 0) {
      params.setContentType(type);
    }
    String url = getUrl();
    task = new AddAttachmentTask(params, url, getCredentialsInternal(),
        new TaskListener<FeatureEditResult>() {
          @Override
          public void onError(Throwable error) {
            callback.onError(error);
          }

          public void handleResult(short transId, FeatureEditResult result) {
            if (transId == 1) {
              callback.onCallback(result);
            }
          }

          @Override
          public void onCompletion(short transId, FeatureEditResult result) {
            handleResult(transId, result);
          }
        });
    // A rejected submission is swallowed, and the callback then never fires; this pattern repeats
    // for the other attachment calls below.
    try {
      TaskExecutors.taskExecutor.submit(task);
    } catch (RejectedExecutionException rejectedExecutionException) {
    }
  }

  public void deleteAttachments(int OBJECTID, int[] attachmentids,
      final CallbackListener<FeatureEditResult[]> callback) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    DeleteAttachmentsTask task;
    AttachmentParameters params = new AttachmentParameters();
    params.setObjectId(OBJECTID);
    // Ids are widened to long; a null or empty array is sent as null.
    params.setAttachmentIds(toLongArray(attachmentids));
    params.setGdbVersion(getGdbVersion());
    String url = getUrl();
    task = new DeleteAttachmentsTask(params, url, getCredentialsInternal(),
        new TaskListener<FeatureEditResult[]>() {
          @Override
          public void onError(Throwable error) {
            callback.onError(error);
          }

          public void handleResult(short transId, FeatureEditResult[] result) {
            if (transId == 1) {
              callback.onCallback(result);
            }
          }

          @Override
          public void onCompletion(short transId, FeatureEditResult[] result) {
            handleResult(transId, result);
          }
        });
    try {
      TaskExecutors.taskExecutor.submit(task);
    } catch (RejectedExecutionException rejectedExecutionException) {
    }
  }

  private long[] toLongArray(int[] values) {
    // Null or empty input gives null, not an empty array.
    long[] lints = null;

    if (values != null && values.length > 0) {
      lints = new long[values.length];
      for (int i = 0; i < values.length; i++) {
        int val = values[i];
        lints[i] = val;
      }
    }
    return lints;
  }

  public void queryAttachmentInfos(int OBJECTID,
      final CallbackListener<AttachmentInfo[]> callback) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    QueryAttachmentInfosTask infos;
    AttachmentParameters params = new AttachmentParameters();
    params.setObjectId(OBJECTID);
    params.setGdbVersion(getGdbVersion());
    String url = getUrl();
    infos = new QueryAttachmentInfosTask(params, url, getCredentialsInternal(),
        new TaskListener<AttachmentInfo[]>() {
          @Override
          public void onError(Throwable error) {
            callback.onError(error);
          }

          public void handleResult(short transId, AttachmentInfo[] result) {
            if (transId == 1) {
              callback.onCallback(result);
            }
          }

          @Override
          public void onCompletion(short transId, AttachmentInfo[] result) {
            handleResult(transId, result);
          }
        });
    try {
      TaskExecutors.taskExecutor.submit(infos);
    } catch (RejectedExecutionException rejectedExecutionException) {
    }
  }

  public void applyEdits(Graphic[] adds, Graphic[] deletes, Graphic[] updates,
      final CallbackListener<FeatureEditResult[][]> callback) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    final Graphic[] finalAdds = adds;
    final Graphic[] finalDeletes = deletes;
    final Graphic[] finalUpdates = updates;

    FeatureEditParameters params = new FeatureEditParameters();
    params.adds = adds;
    // Deletes are sent as object ids read from the graphics' attributes (-1 when missing); adds
    // and updates go as whole graphics.
    params.deletes = getObjectIds(deletes);
    params.updates = updates;
    // Geometry is encoded only when the service allows geometry updates.
    params.encodeGeometry = isAllowGeometryUpdates();
    params.setSpatialReference(getSpatialReference());
    params.setGdbVersion(getGdbVersion());
    String url = getUrl();

    com.esri.core.internal.tasks.ags.ApplyEditsTask task = new com.esri.core.internal.tasks.ags.ApplyEditsTask(
        params, url, getCredentialsInternal(),
        new TaskListener<FeatureEditResult[][]>() {
          @Override
          public void onError(Throwable error) {
            callback.onError(error);
          }

          public void handleResult(short transId, FeatureEditResult[][] result) {
            if (transId == 1) {
              // Local graphics are brought in line with the server before the caller's callback
              // runs.
              applyEditResults(finalAdds, finalDeletes, finalUpdates, result, callback);
              callback.onCallback(result);
            }
          }

          @Override
          public void onCompletion(short transId, FeatureEditResult[][] result) {
            handleResult(transId, result);
          }
        });
    try {
      TaskExecutors.taskExecutor.submit(task);
    } catch (RejectedExecutionException rejectedExecutionException) {
    }
  }

  void applyEditResults(Graphic[] adds, Graphic[] deletes, Graphic[] updates,
      FeatureEditResult[][] results, CallbackListener<FeatureEditResult[][]> callback) {
    try {
      // The results must hold exactly three groups, in the order adds, deletes, updates; anything
      // else leaves the local graphics alone.
      if (results == null || results.length != 3)
        return;

      // Creator and editor fields are stamped locally with the credential's user name (null
      // without credentials) and the local clock, in milliseconds.
      String userName = getCredentialsInternal() == null ? null : getCredentialsInternal()
          .getUserName();

      Long editDate = new Long(System.currentTimeMillis());

      if (adds != null && adds.length > 0) {
        ArrayList<Graphic> added = new ArrayList<Graphic>();
        // Result i is paired with adds[i], so the server must answer in the same order as the
        // request. Only successful adds are shown.
        for (int i = 0; i < results[0].length; i++) {
          if (results[0][i].isSuccess()) {
            Map<String, Object> attr = adds[i].getAttributes();
            // The server's object id goes in as an int, as in the local graphics.
            attr.put(getObjectIdField(), results[0][i].getObjectId());
            if (editFieldsInfo != null) {
              if (editFieldsInfo.getCreatorField() != null) {
                attr.put(editFieldsInfo.getCreatorField(), userName);
              }

              if (editFieldsInfo.getCreationDateField() != null) {
                attr.put(editFieldsInfo.getCreationDateField(), editDate);
              }
            }
            added.add(new Graphic(adds[i].getGeometry(), null, attr));
          }
        }
        // Avoid duplication
        addNewGraphics(added.toArray(new Graphic[0]));
      }

      if (deletes != null && deletes.length > 0) {
        ArrayList<Integer> removed = new ArrayList<Integer>();
        for (int i = 0; i < results[1].length; i++) {
          // Removal uses the object ids the server reports, and ids that are not shown are
          // ignored.
          if (results[1][i].isSuccess()) {
            removed.add(results[1][i].getObjectId());
          }
        }
        removeGraphicsByIds(removed);
      }

      if (updates != null && updates.length > 0) {
        ArrayList<Graphic> updated = new ArrayList<Graphic>();
        for (int i = 0; i < results[2].length; i++) {
          // Successful updates replace shown graphics with the same object id; updates for
          // features that are not shown add nothing.
          if (results[2][i].isSuccess() && updates[i] != null) {
            Map<String, Object> attr = updates[i].getAttributes();
            if (editFieldsInfo != null) {
              if (editFieldsInfo.getEditorField() != null) {
                attr.put(editFieldsInfo.getEditorField(), userName);
              }
              if (editFieldsInfo.getEditDateField() != null) {
                attr.put(editFieldsInfo.getEditDateField(), editDate);
              }
            }
            Graphic g = new Graphic(updates[i].getGeometry(), null, updates[i].getAttributes());
            updated.add(g);
          }
        }
        // Avoid duplication
        updateExistingGraphics(updated.toArray(new Graphic[0]));
      }
    } catch (Exception e) {
      // Any failure goes to the callback's onError, and the caller then still gets onCallback from
      // handleResult.
      callback.onError(e);
    }
  }

  void removeGraphicsByIds(List<Integer> values) {
    // Ids without a shown graphic are skipped.
    if (values.isEmpty()) {
      return;
    }
    Map<Integer, Integer> cached = mapGraphicIdsByObjectId();

    for (Integer id : values) {
      Integer gid = cached.get(id);
      if (null != gid) {
        removeGraphic(gid);
      }
    }
  }

  final long[] getObjectIds(Graphic[] graphics) {
    long[] values = null;
    // One entry per graphic; for example, ids 5, missing and 9 give {5, -1, 9}. A null or empty
    // array gives null.
    if (graphics != null && graphics.length > 0) {
      values = new long[graphics.length];

      for (int i = 0; i < graphics.length; i++) {
        values[i] = getObjectIdValue(graphics[i], getObjectIdField());
      }
    }

    return values;
  }

  private long getObjectIdValue(Graphic graphic, String oidColumn) {
    // Integer and Long ids are both accepted; any other type, or no value, gives -1.
    long oid = -1;
    Object o = graphic.getAttributeValue(oidColumn);
    if (o instanceof Integer) {
      oid = ((Integer) o).longValue();

    } else if (o instanceof Long) {
      oid = ((Long) o).longValue();
    }
    return oid;
  }

  public boolean isEditable() {
    return isFeatureCollection ? false : _isEditable;
  }

  public void queryFeatures(final Query query,
      final CallbackListener<FeatureSet> callback) {
    QueryParams params = buildQueryParams(query);
    // The handler is built with both add and remove flags, and removeOnly is checked first. The
    // result therefore only refreshes graphics already shown, while the callback receives the full
    // feature set.
    queryAsync(
        applyLayerFilters(params),
        new QueryResultHandler(callback, null, true, null, true, false), false);
  }

  private boolean isQueryable(Query query) {
    return false;
  }

  public Graphic createFeatureWithTemplate(FeatureTemplate featuretemplate,
      Geometry geometry) {
    Map<String, Object> attr = new LinkedHashMap<String, Object>();
    if (featuretemplate != null) {
      // With a template, its prototype is used as the attributes. Without one, only the object id
      // field is added, with a null value.
      attr = featuretemplate.getPrototype();
    } else {
      if (getObjectIdField() != null && getObjectIdField().length() > 0)
        attr.put(getObjectIdField(), null);
    }
    return new Graphic(geometry, null, attr);
  }

  public Graphic createFeatureWithType(FeatureType type, Geometry geometry) {
    FeatureTemplate[] templates = type.getTemplates();
    if (templates != null && templates.length > 0) {
      // Only the type's first template is used; a type without templates gives null.
      return createFeatureWithTemplate(templates[0], geometry);
    } else {
      return null;
    }
  }

  public FeatureType[] getTypes() {
    if (serviceInfo != null)
      return serviceInfo.getSubTypes();
    else
      return null;
  }

  public List<FeatureTemplate> getTemplates() {
    if (serviceInfo != null)
      return serviceInfo.getTemplates();
    else
      return null;
  }

  public String[] getOutFields() {
    return outFieldsState.outFields == null ? null : outFieldsState.outFields;
  }

  public String getObjectIdField() {
    return serviceInfo != null ? serviceInfo.getObjectIdField() : null;
  }

  public String getDisplayField() {
    if (serviceInfo != null)
      return serviceInfo.getDisplayField();
    else
      return null;
  }

  public void setOutFields(String[] outFields) {
    // Null or empty clears the setting, and applyLayerFilters then falls back to the query's
    // fields or "*".
    if (outFields == null || outFields.length < 1) {
      this.outFieldsState.outFields = null;
    } else {
      ArrayList<String> lst = new ArrayList<String>();
      for (String v : outFields) {
        lst.add(v.trim());
      }
      // Example: ["NAME ", " POP"] with id field OBJECTID becomes ["NAME", "POP", "OBJECTID"].
      // Before initialization the id field is unknown, so nothing is appended; nothing is appended
      // either when "*" is listed.
      if (getObjectIdField() != null && getObjectIdField().length() > 0
          && !lst.contains(getObjectIdField()) && !lst.contains("*")) {
        lst.add(getObjectIdField());
      }
      this.outFieldsState.outFields = lst.toArray(new String[0]);
    }
  }

  public boolean hasAttachments() {
    return serviceInfo != null ? serviceInfo.isHasAttachments() : false;
  }

  public InputStream retrieveAttachment(int OBJECYID, int attachmentID)
      throws Exception {

    if (isFeatureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }

    // Builds URL/objectId/attachments/attachmentId and asks for JSON. Credentials are looked up
    // for the layer URL, and the caller owns and must close the stream.
    StringBuilder link = new StringBuilder(getUrl());
    link.append('/');
    link.append(OBJECYID);
    link.append("/attachments/");
    link.append(attachmentID);
    HashMap<String, String> args = new HashMap<String, String>();
    args.put("f", "json");
    InputStream stream = ResourceFetcher.openStream(
        link.toString(), args, CredentialCache.forUrl(getUrl(),
            _credentials));
    return stream;
  }

  /**
   * Removes all the graphics in this layer.
   */
  public void clear() {
    removeAll();
  }

  public Geometry.Type getGeometryType() {
    if (serviceInfo != null)
      return serviceInfo.getGeometryType();
    else
      return null;
  }

  public boolean hasZ() {
    if (serviceInfo != null) {
      return serviceInfo.hasZ();
    }
    return false;
  }

  public boolean hasM() {
    if (serviceInfo != null)
      return serviceInfo.hasM();
    return false;
  }

  public boolean isDefaultZEnabled() {
    if (serviceInfo != null) {
      return serviceInfo.isDefaultZEnabled();
    }
    return false;
  }

  public double getDefaultZ() {
    if (serviceInfo != null) {
      return serviceInfo.getDefaultZ();
    }
    return 0;
  }

  Envelope getExtentCopy() {
    // Returns a fresh envelope, so the strategy keeps an extent independent of the map's object. A
    // missing or empty map extent gives null.
    Envelope cpy = null;
    Envelope ext = getExtent();
    if (null != ext && !ext.isEmpty()) {
      cpy = new Envelope();
      ext.queryEnvelope(cpy);
    }
    return cpy;
  }

  @Override
  protected void finalize() throws Throwable {
    clear();
    super.finalize();
  }

  final boolean isReadyToQuery() {
    // Queries need a map with a non-zero size and an existing native layer.
    boolean ret = getMap() != null && getMap().getWidth() > 0
        && getMap().getHeight() > 0
        && layerHandle != 0;
    return ret;
  }

  @Override
  public void dispose() {
    // Running queries are cancelled before the base class disposes the layer.
    releaseNativeLayer();
    super.dispose();
  }

  @Override
  protected void updateSpatialReferenceStatus(int status) {
    super.updateSpatialReferenceStatus(status);
    onSpatialReferenceReady();
  }

  void onSpatialReferenceReady() {
    // The first call moves 0 to 1. The second moves 1 to 2 and runs the first requery. Later calls
    // fail both compareAndSets and do nothing, and -1 is never left.
    if (refreshState.compareAndSet(1, 2)) {
      requeryIfVisible();
    } else {
      refreshState.compareAndSet(0, 1);
    }
  }

  public int addSelectedGraphic(Graphic graphic) {
    // Returns the native graphic id, or -1 without a native layer or for a null graphic. The
    // geometry goes as a shape (null when absent) and the attributes as JSON.
    if (layerHandle != 0 && graphic != null) {
      Geometry geo = graphic.getGeometry();
      return nativeAddSelectedGraphic(layerHandle,
          geo == null ? null : GeometryEngine.geometryToEsriShape(geo),
          attributesToJson(graphic.getAttributes()));
    }
    return -1;
  }

  void updateGraphicsVisibility() {
    // Applies the "visible" attribute to every shown graphic; internalInit runs it after loading a
    // feature collection.
    int[] graphicsIds = getGraphicIDs();
    if (graphicsIds != null) {
      for (int gId : graphicsIds) {
        Graphic graphic = getGraphic(gId);
        if (graphic != null) {
          setGraphicVisible(graphic.getUid(), isGraphicVisible(graphic));
        }

      }
    }
  }

  boolean isGraphicVisible(Graphic graphic) {
    boolean visible = true;
    // The first key equal to "visible", ignoring case, decides. The integer 0 hides the graphic,
    // while a null value, a missing key or a non-numeric value keeps it visible. For example "0"
    // hides it, but "1" and "false" both leave it shown.
    Map<String, Object> att = graphic.getAttributes();
    if (att != null && att.keySet() != null) {
      Iterator<String> it = att.keySet().iterator();
      while (it.hasNext()) {
        String key = it.next();
        if (key.equalsIgnoreCase("visible")) {
          Object vis = att.get(key);
          if (vis != null) {
            try {
              int ivis = Integer.parseInt(vis.toString());
              visible = ivis == 0 ? false : true;
            } catch (NumberFormatException nfex) {
              visible = true;
            }
          }
          break;
        }
      }
    }
    return visible;
  }

  private QueryParams buildQueryParams(Query query) {
    QueryParams params = new QueryParams();
    params.setWhere(query.getWhere());
    params.setText(query.getText());
    params.setGeometry(query.getGeometry());
    params.setSpatialRelationship(query.getSpatialRelationship());
    params.setSpatialReference(query.getInSpatialReference());
    params.setOutSpatialReference(query.getOutSpatialReference());
    params.setReturnGeometry(query.isReturnGeometry());
    params.setOutFields(query.getOutFields());
    // Copies every query setting; object ids are widened from int to long.
    int[] ids = query.getObjectIds();
    if (ids != null) {
      long[] idsl = new long[ids.length];
      for (int i = 0; i < idsl.length; i++) {
        idsl[i] = ids[i];
      }
      params.setObjectIds(idsl);
    }
    params.setReturnIdsOnly(query.isReturnIdsOnly());
    params.setMaxAllowableOffset(query.getMaxAllowableOffset());
    params.setReturnM(query.isReturnM());
    params.setReturnZ(query.isReturnZ());
    params.setGdbVersion(query.getGdbVersion());
    return params;
  }

  /**
   * Both native calls filter shown features by object ids and an optional shape-encoded geometry.
   * They return object ids and graphic ids respectively.
   */
  native int[] nativeQueryOIDs(long layerhandle, int[] oids, byte[] geom,
      String oidfieldname);

  native int[] nativeQueryFeaturesGID(long layerhandle, int[] oids,
      byte[] geom, String oidfieldname);

  /**
   * Sets the dynamic layer info
   * 
   * @param dynamicLayerInfo
   */
  public void setDynamicLayerInfo(DynamicLayerInfo dynamicLayerInfo) {
    // The info changes which URL internalInit loads from, so it is refused once the status leaves
    // UNINITIALIZED.
    if (getStatus() != LayerStatus.UNINITIALIZED) {
      throw new RuntimeException(
          "Cannot set dynamic layer info after layer is initialised");
    }
    this.dynamicLayerInfo = dynamicLayerInfo;
  }

  private TimeExtent currentTimeExtent;

  /**
   * Gets the Current time extent applied to the layer.
   * 
   * @return TimeExtent
   */
  @Override
  public TimeExtent getCurrentTimeExtent() {
    return currentTimeExtent;
  }

  /**
   * Sets the time extent for this layer and queries it again.
   * 
   * @param timeExtent
   */
  @Override
  public void setCurrentTimeExtent(TimeExtent timeExtent) {
    // The new extent takes effect through applyLayerFilters on the requery this triggers.
    this.currentTimeExtent = timeExtent;
    requery();
  }

  /**
   * Gets the TimeInfo associated with this layer. Returns null if this layer is
   * not Time-Aware.
   * 
   * @return TimeInfo
   */
  @Override
  public TimeInfo getTimeInfo() {
    if (isTimeAware()) {
      return serviceInfo.getTimeInfo();
    }
    return null;
  }

  /**
   * Indicates if the Layer is Time Aware
   * 
   * @return true if layer is time aware
   */
  @Override
  public boolean isTimeAware() {
    if (serviceInfo != null) {
      // Time support is taken from the presence of time info in the service info.
      return serviceInfo.getTimeInfo() != null;
    }
    return false;
  }

  public void requery() {
    // Feature collections have nothing to fetch, so they skip the requery.
    if (!isFeatureCollection) {
      refreshLayer(true);
    }
  }

  MapEventHandler mapListener = new MapEventHandler();

  class MapEventHandler extends MapEventListenerAdapter {
    @Override
    public void mapExtentChanged(MapEvent event) {
      // Pan and zoom requery only in on-demand mode. refreshLayer goes straight to runQuery, so
      // the strategy's extent containment test is bypassed here.
      if (operationMode == QueryMode.ON_DEMAND) {
        refreshLayer(true);
      }
    }

    @Override
    public void mapReady(MapEvent event) {
      // Every mode requeries when the map becomes ready; the selection-only strategy then does
      // nothing.
      refreshLayer(true);
    }

  }

  private static final String QUERY_UNSUPPORTED_MESSAGE = "Feature Collections do not support querying";
  private static final String ATTACHMENT_UNSUPPORTED_MESSAGE = "Feature Collections do not support attachements";

  protected void startlisteningToMapEvents(JMap map) {
    map.addMapEventListener(mapListener);
  }

  protected void stopListeningToMapEvents(JMap map) {
    map.removeMapEventListener(mapListener);
  }

  /**
   * Query information about features that are related to features in this
   * layer. For example, if you represent states in this layer, and counties
   * from the same area in a different layer or sublayer, you can query
   * information about the counties for a given state.
   * 
   * @param objectIds
   *          The OBJECT IDs one or more features for which related records are
   *          required. Since each OBJECTID is potentially hooked up to one or
   *          more records, a hashmap of those inner records is returned.
   * @param relationshipId
   *          ID of the relationship to be queried
   * @param outFields
   *          The fields to be included in the results.
   * @param returnGeometry
   *          Flag that indicates whether geometries are being returned.
   * @param callback
   *          Object that will receive the results.
   */
  public void queryRelatedRecords(int[] objectIds, int relationshipId, String[] outFields,
      boolean returnGeometry, final CallbackListener<Map<Integer, FeatureSet>> callback) {
    if (isFeatureCollection)
      throw new RuntimeException(QUERY_UNSUPPORTED_MESSAGE);

    com.esri.core.internal.tasks.ags.query.RelatedRecordsParams rrParams = new com.esri.core.internal.tasks.ags.query.RelatedRecordsParams();
    if (objectIds != null) {
      // Object ids are widened to long; a null array leaves the ids unset.
      long[] idlongs = new long[objectIds.length];
      for (int i = 0; i < idlongs.length; i++) {
        idlongs[i] = objectIds[i];
      }
      rrParams.setObjectIds(idlongs);
    }
    rrParams.setOutFields(outFields);
    rrParams.setRelationshipId(relationshipId);
    rrParams.setReturnGeometry(returnGeometry);
    rrParams.setGdbVersion(getGdbVersion());

    com.esri.core.internal.tasks.ags.query.QueryRelatedRecordsTask qryTask = new com.esri.core.internal.tasks.ags.query.QueryRelatedRecordsTask(
        rrParams, getUrl(), getCredentialsInternal(), new TaskListener<Map<Integer, FeatureSet>>() {
          @Override
          public void onError(Throwable error) {
            callback.onError(error);
          }

          public void handleResult(short transId, Map<Integer, FeatureSet> result) {
            callback.onCallback(result);
          }

          @Override
          public void onCompletion(short transId, Map<Integer, FeatureSet> result) {
            handleResult(transId, result);
          }
        });

    TaskExecutors.taskExecutor.submit(qryTask);
  }

  /**
   * Returns true if this FeatureLayer is a non-spatial table. Otherwise returns
   * false.
   */
  public boolean isTable() {
    if (serviceInfo != null) {
      // Exact, case-sensitive match on the service type.
      return "Table".equals(serviceInfo.getType());
    }
    return false;
  }

  /**
   * Returns a list of relationships associated with this FeatureLayer, or null
   * if no relationships are associated with this FeatureLayer.
   */
  public List<LayerRelationship> getRelationShips() {
    if (serviceInfo != null)
      return serviceInfo.getRelationShips();
    return null;
  }

  /**
   * Returns the URL to an attachment for a feature in this FeatureLayer.
   */
  public String getAttachmentURL(Graphic graphic, int attachmentId) {
    // The graphic must carry an object id attribute; its text is parsed as an int.
    int objectId = Integer.parseInt(graphic.getAttributeValue(getObjectIdField()).toString());
    return getAttachmentURL(objectId, attachmentId);
  }

  /**
   * Returns the URL to an attachment for a feature in this FeatureLayer.
   */
  public String getAttachmentURL(int objectId, int attachmentId) {
    if (attachmentsUnsupported)
      throw new RuntimeException(ATTACHMENT_UNSUPPORTED_MESSAGE);

    // Returns the plain attachment URL with no query arguments, unlike retrieveAttachment.
    StringBuilder link = new StringBuilder(getUrl().toString());
    link.append('/');
    link.append(objectId);
    link.append("/attachments/");
    link.append(attachmentId);
    return link.toString();
  }

  @Override
  protected String getLayerType() {
    return "Feature Layer";
  }

  /**
   * Return the attributes about who and when features were created and edited
   * in this FeatureLayer. Null will be returned if no attributes associated
   * with these fields are present.
   */
  public EditFieldsInfo getEditFieldsInfo() {
    return editFieldsInfo;
  }

  /**
   * Return the server side controlled access rule applied to the layer.
   */
  public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
    return ownershipAccessControl;

  }

  /**
   * Return the edit information associated with the input feature
   */
  public EditInfo getEditInfo(Graphic graphic, EditInfo.ACTION_TYPE action) {
    String editor = null;
    long date = Long.MIN_VALUE;
    String fieldName = null;
    // Without edit field info there is nothing to report.
    if (editFieldsInfo == null)
      return null;
    // EDIT reads the editor and edit-date fields; every other action reads the creator and
    // creation-date fields.
    switch (action) {
    case EDIT:
      fieldName = editFieldsInfo.getEditorField();
      if (fieldName != null) {
        Object v = graphic.getAttributeValue(fieldName);
        editor = (String) v;
      }
      fieldName = editFieldsInfo.getEditDateField();
      if (fieldName != null) {
        date = com.esri.core.internal.util.DateUtil.toMillis(graphic.getAttributeValue(fieldName));
      }
      break;
    default:
      fieldName = editFieldsInfo.getCreatorField();
      if (fieldName != null) {
        Object v = graphic.getAttributeValue(fieldName);
        editor = (String) v;
      }
      fieldName = editFieldsInfo.getCreationDateField();
      if (fieldName != null) {
        date = com.esri.core.internal.util.DateUtil.toMillis(graphic.getAttributeValue(fieldName));
      }
      break;
    }
    // Long.MIN_VALUE stands for "no date". For example, an empty editor with no date gives null,
    // while an editor "kim" with no date still gives an EditInfo.
    if ((editor == null || editor.length() == 0) && date == Long.MIN_VALUE) {
      // No edit info available.
      return null;
    }
    return new EditInfo(editor, date, action);
  }

  public String getCapabilities() {
    return serviceInfo == null || serviceInfo.getCapabilities() == null ? null
        : serviceInfo.getCapabilities().toString();
  }

  /**
   * Indicates whether the geometry of a feature can be updated. true means that
   * the geometry of a feature can be updated. false means that the geometry of
   * a feature cannot be updated.
   * 
   * @return boolean
   */
  public boolean isAllowGeometryUpdates() {
    return serviceInfo != null ? serviceInfo.isAllowGeometryUpdates() : false;
  }

  public static class EditCapabilities {
    /**
     * All three start allowed; getEditCapabilities turns them off.
     */
    boolean canCreate = true;
    boolean canUpdate = true;
    boolean canDelete = true;

    public boolean isCreate() {
      return canCreate;
    }

    public boolean isUpdate() {
      return canUpdate;
    }

    public boolean isDelete() {
      return canDelete;
    }
  }

  /**
   * Given a feature, get the capabilities.
   */
  public EditCapabilities getEditCapabilities(Graphic graphic) {
    EditCapabilities editCapabilites = new EditCapabilities();

    // Non-editable layers, and layers without service info, get all three rights switched off.
    if (serviceInfo != null && isEditable()) {
      String cap = serviceInfo.getCapabilities().toString();
      // Get which edits can be applied from the cap
      if (cap.contains("Create") || cap.contains("Update") || cap.contains("Delete")) {
        if (!cap.contains("Create"))
          editCapabilites.canCreate = false;

        if (!cap.contains("Update"))
          editCapabilites.canUpdate = false;

        if (!cap.contains("Delete"))
          editCapabilites.canDelete = false;
      }

      // We get the control access property and get further. The control access
      // will depend on the feature attributes.
      if (null != graphic && ownershipAccessControl != null) {
        // Ownership rules compare the creator attribute with the credential's user name. With no
        // credentials, any restricted right is lost.
        String me = getCredentialsInternal() == null ? null : getCredentialsInternal().getUserName();

        String user = null;
        if (!ownershipAccessControl.isAllowOthersToUpdate()) {
          user = (String) graphic.getAttributeValue(editFieldsInfo.getCreatorField());
          if (me == null || !me.equals(user)) {
            editCapabilites.canUpdate = false;
          }
        }

        if (!ownershipAccessControl.isAllowOthersToDelete()) {
          if (user == null) {
            user = (String) graphic.getAttributeValue(editFieldsInfo.getCreatorField());
          }
          if (me == null || !me.equals(user)) {
            editCapabilites.canDelete = false;
          }
        }
      }
    } else {
      editCapabilites.canCreate = false;
      editCapabilites.canUpdate = false;
      editCapabilites.canDelete = false;
    }

    return editCapabilites;
  }

  public boolean isDataVersioned() {
    return serviceInfo == null ? false : serviceInfo.isDataVersioned();
  }

  String gdbVersion = null;

  /**
   * If the layer points to a data versioned geodatabase on the server-side, it
   * returns the version name.
   * 
   * @return the gdb version.
   */
  public String getGdbVersion() {
    return gdbVersion;
  }

  /**
   * If the layer points to a data versioned geodatabase on the server-side, set
   * the version name. Setting it queries the layer again.
   * 
   * @param gdbVersion
   *          the gdb version.
   */
  public void setGdbVersion(String gdbVersion) {
    this.gdbVersion = gdbVersion;
    // Future queries carry the new version, and the layer is requeried at once when initialized.
    if (queryParams != null)
      queryParams.setGdbVersion(gdbVersion);
    refreshLayer(true);
  }

  private double getMapUnitsPerPixel() {
    Envelope ext = getExtent();
    // Map units per screen pixel: the extent width divided by the map width in pixels, for example
    // 1000 units over 500 pixels gives 2.0.
    return ext.getWidth() / getMap().getWidth();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [Name=" + getName() + ", URL=" + getUrl() + ", Status="
        + getStatus() + "]";
  }

  /**
   * Returns the PopupInfo associated with the sub layer at index 0.
   * 
   * @return PopupInfo
   */
  public com.esri.core.map.popup.PopupInfo getPopupInfo() {
    return getPopupInfo(0);
  }
  
  /**
   * Returns the PopupInfo associated with the sub layer from the root layer's
   * PopupInfo, filling in this layer's service info when it has none.
   * 
   * @param layerId
   *          Index of the sub layer.
   */
  @Override
  public ArcGISPopupInfo getPopupInfo(int layerId) {
    ArcGISPopupInfo rootPopupInfo = super.getPopupInfo(layerId);
    
    // A popup info without layer info borrows this layer's service info, so the popup can read its
    // fields.
    if (rootPopupInfo != null && rootPopupInfo.layerInfo == null) {
      rootPopupInfo.layerInfo = serviceInfo;
    }
    
    return rootPopupInfo;
  }

}
