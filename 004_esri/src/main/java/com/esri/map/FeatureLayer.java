package com.esri.map;

import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geodatabase.GeopackageFeatureTable;
import com.esri.core.geodatabase.ShapefileFeatureTable;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParser;

/**
 <p>Represents a layer that displays the features of a {@link FeatureTable} sourced from a geodatabase,
 a GeoPackage or a shapefile. The {@link FeatureTable} provides access to the underlying data source.</p>

 <p>This class provides a way to work with all the features of a feature table and provide query/selection capabilities.</p>

 <p>Some methods of the <code>FeatureLayer</code> are only supported once the layer has been added to a {@link JMap}.</p>
 */
public class FeatureLayer extends Layer {
	/**
	 * Describes the type of selection operations which can be performed on a FeatureLayer.
	 */
	public enum SelectionMode {
		/**
		 * Constant for adding to the existing selection.
		 */
		ADD,

		/**
		 * Constant for replacing the existing selection with the result of the query.
		 */
		NEW,

		/**
		 * Constant for removing from the existing selection.
		 */
		SUBTRACT
	}

	/**
	 * Error messages shared by the readiness, map and table checks below.
	 */
	private static final String ERR_INVALID_TABLE = "FeatureTable is invalid";
	private static final String ERR_NOT_INITIALIZED = "Layer is not initialized or initialized with an error!";
	private static final String ERR_NOT_ON_MAP = "The method is only supported on layers added to JMap.";

	/**
	 * The pending renderer and selection color hold values set before the layer is ready;
	 * internalInit pushes them to the native layer.
	 */
	FeatureTable table;
	private MapTip mapTip;
	private Future<Void> pendingFetch;
	private Color selectionColor;
	boolean labelsEnabled;
	private Renderer pendingRenderer;

	/*
	 * Requests features from a feature service table, cancelling any fetch that is still pending.
	 */
	protected void fetchFeatures(long[] existingIds, double[] extent, double resolution) {
		// Only feature service tables fetch features; for other tables this call does nothing.
		if (this.table instanceof GeodatabaseFeatureServiceTable) {
			// Cancel the earlier request so that at most one fetch is pending per layer.
			if (this.pendingFetch != null) {
				this.pendingFetch.cancel(true);
			}

			this.pendingFetch = ((GeodatabaseFeatureServiceTable) this.table).fetchFeatures(existingIds, extent, resolution);
		}
	}

	/**
	 * Constructor for the <code>FeatureLayer</code> class to initialize the
	 * layer with a feature table. The feature layer provides access
	 * to the entire collection of features in the underlying data source.
	 *
	 * @param table The feature table of the layer
	 * @see GeodatabaseFeatureTable
	 */
	public FeatureLayer(FeatureTable table) {
		super();
		this.table = table;
		// The native layer is created here, so a handle exists before internalInit runs.
		createNativeLayer();
	}

	/* (non-Javadoc)
	 * @see com.esri.map.Layer#internalInit()
	 */
	@Override
	protected void internalInit() {
		// Initialization runs only from UNINITIALIZED, so repeated calls do nothing.
		if (getStatus() != LayerStatus.UNINITIALIZED) {
			return;
		}
		try {
			// Only geodatabase, GeoPackage and shapefile tables are accepted; any other table
			// fires a create error.
			if (!(this.table instanceof GeodatabaseFeatureTable)) {
				if (!(this.table instanceof GeopackageFeatureTable)) {
					if (!(this.table instanceof ShapefileFeatureTable)) {
						fireLayerCreateErrorEvent("Only implemented for geodatabase feature tables.");
						return;
					}
				}
			}

			boolean success = false;
			// A service table is also a GeodatabaseFeatureTable, so it goes through this branch.
			if ((this.table instanceof GeodatabaseFeatureTable)) {
				success = initFromGeodatabase((GeodatabaseFeatureTable) this.table);
			} else if ((this.table instanceof GeopackageFeatureTable)) {
				success = initFromGeopackage((GeopackageFeatureTable) this.table);
			} else if ((this.table instanceof ShapefileFeatureTable)) {
				success = initFromShapefile((ShapefileFeatureTable) this.table);
			}

			if (success) {
				setDefaultSpatialReference(this.table.getSpatialReference());

				setName(this.table.getTableName());
				setCopyrightText(this.table.getCopyright());
				if ((this.table instanceof GeodatabaseFeatureTable)) {
					setDescription(((GeodatabaseFeatureTable) this.table).getDescription());
				}
				if ((this.table instanceof GeodatabaseFeatureServiceTable)) {
					setUrl(((GeodatabaseFeatureServiceTable) this.table).getServiceUrl());
				}
				// Enables the native callback for service tables that are not in MANUAL_CACHE
				// mode.
				releaseNativeLayer();

				// Push the renderer now, because setRenderer only stored it while the layer was
				// not ready.
				if (this.pendingRenderer != null) {
					pushRenderer(this.pendingRenderer);
				}
				// The status must be INITIALIZED before setSelectionColor, which writes to the
				// native layer only when the layer is ready; otherwise the held color would just
				// be stored again.
				this.setStatus(LayerStatus.INITIALIZED);

				setSelectionColor(this.selectionColor);

				// The complete event fires last, so listeners see the name, renderer and selection
				// color already applied.
				fireLayerCreateCompleteEvent();
			} else {
				fireLayerCreateErrorEvent("Failed to initialize layer");
			}
		} catch (Exception ex) {
			// Exceptions thrown by the init helpers, including IllegalStateException, are reported
			// as create errors.
			fireLayerCreateErrorEvent(ex);
		}
	}

	private boolean initFromGeodatabase(GeodatabaseFeatureTable table2) {
		// A service table must already be INITIALIZED before the layer can bind to it.
		if (((table2 instanceof GeodatabaseFeatureServiceTable))
				&& (((GeodatabaseFeatureServiceTable) table2).getStatus() != GeodatabaseFeatureServiceTable.Status.INITIALIZED)) {
			throw new IllegalStateException("GeodatabseFeatureServiceTable is not initilialized or has an error.");
		}
		// A handle of 0 means there is no native geodatabase, so the table is rejected.
		if ((table2.getGeodatabase() != null) && table2.getGeodatabase().getHandle() != 0L) {
			return nativeInitializeFromGDB(getLayerHandle(), table2.getGeodatabase().getHandle(), table2.getFeatureServiceLayerId());
		}
		throw new IllegalStateException(ERR_INVALID_TABLE);
	}

	private boolean initFromGeopackage(GeopackageFeatureTable table2) {
		// A GeoPackage is bound by its handle together with the table name.
		if ((table2.getGeopackage() != null) && table2.getGeopackage().getHandle() != 0L) {
			return nativeInitializeFromGpkg(getLayerHandle(), table2.getGeopackage().getHandle(), table2.getTableName());
		}
		throw new IllegalStateException(ERR_INVALID_TABLE);
	}

	private boolean initFromShapefile(ShapefileFeatureTable table2) {
		// A handle of 0 means the shapefile table has no native counterpart.
		if (table2.getHandle() == 0L) {
			throw new IllegalStateException(ERR_INVALID_TABLE);
		}
		return nativeInitializeFromShapefileGDB(getLayerHandle(), table2.getHandle());
	}

	private void releaseNativeLayer() {
		if ((this.table instanceof GeodatabaseFeatureServiceTable)) {
			if (((GeodatabaseFeatureServiceTable) this.table).getFeatureRequestMode() != GeodatabaseFeatureServiceTable.FeatureRequestMode.MANUAL_CACHE) {
				nativeEnableCallback(this.layerHandle, true);
			}
		}
	}

	@Override
	protected void init(boolean layerIsVisible, int[] visibleLayers, String layerTitle, float layerOpacity) {
	}

	@Override
	protected void createNativeLayer() {
		long handle = nativeCreateLayer();
		setLayerHandle(handle);
	}

	@Override
	protected void initializeNativeLayer() {
	}

	/**
	 * Returns legend information for the layer.
	 * <p/>
	 * <p/>
	 * It works only after the layer is added to JMap, once called before, UnsupportedOperationException will be thrown.
	 *
	 * @return legend information
	 */
	@Override
	public LayerLegendInfoCollection getLegend() {
		// Readiness is checked first, so an uninitialized layer throws IllegalStateException even
		// when it is not on a map.
		if (!isReady())
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		if (!hasMap()) {
			throw new UnsupportedOperationException(ERR_NOT_ON_MAP);
		}

		// The map is needed because the legend swatches are rendered by the map.
		FeatureLegendGenerator gen = new FeatureLegendGenerator(getMap(), getRenderer(), getGeometryType(), "Feature Layer", getName(), getMinScale(), getMaxScale());

		return gen.getLegend();
	}

	/**
	 * Enable or disable labels.
	 * Note: this method is currently not supported for shapefiles or geopackages.<br/>
	 *
	 * @param enable whether to enable labels
	 */
	public void setEnableLabels(boolean enable) {
		// GeoPackage and shapefile tables are always rejected, even before the layer is ready.
		if (!(this.table instanceof GeopackageFeatureTable)) {
			if (!(this.table instanceof ShapefileFeatureTable)) {
				if (!isReady()) {
					throw new IllegalStateException(ERR_NOT_INITIALIZED);
				}
				// The flag is stored only after the readiness check passes, so a rejected call
				// leaves it unchanged.
				this.labelsEnabled = enable;
				nativeEnableLabels(getLayerHandle(), this.labelsEnabled);
				return;
			}
		}

		throw new UnsupportedOperationException("Layer does not support labels");
	}

	/**
	 * Returns whether the labels are displayed for the layer.
	 *
	 * @return true if labels are enabled, false otherwise
	 */
	public boolean isEnabledLabels() {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		// Returns the flag stored by setEnableLabels; the native layer is not queried.
		return this.labelsEnabled;
	}

	/**
	 * Returns the type of geometry contained in this layer.
	 *
	 * @return an enumeration constant of type Geometry.Type
	 */
	public Geometry.Type getGeometryType() {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		int result = nativeGetGeometryType(getLayerHandle());
		Geometry.Type geomType = Geometry.Type.UNKNOWN;
		// Native geometry codes map to these types; any other code yields UNKNOWN.
		switch (result) {
			case 513: {
				geomType = Geometry.Type.POINT;
				break;
			}
			case 3077: {
				geomType = Geometry.Type.ENVELOPE;
				break;
			}
			case 25607: {
				geomType = Geometry.Type.POLYLINE;
				break;
			}
			case 27656: {
				geomType = Geometry.Type.POLYGON;
				break;
			}
			case 8710: {
				geomType = Geometry.Type.MULTIPOINT;
				break;
			}
			default:
				break;
		}

		return geomType;
	}

	/**
	 * Retrieves an array of identifiers describing the entire collection of features found near a given location contained in this layer.
	 *
	 * @return an array of 64-bit integers describing the ObjectID numbers of the features in this layer.
	 */
	public long[] getFeatureIDs(float x, float y, int tolerance) {
		return getFeatureIDs(x, y, tolerance, -1);
	}

	/**
	 * Retrieves an array of identifiers describing the entire collection of features found near a given location contained in this layer.
	 *
	 * @return an array of 64-bit integers describing the ObjectID numbers of the features in this layer.
	 */
	public long[] getFeatureIDs(float x, float y, int tolerance, int numberOfResults) {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		if (!hasMap()) {
			throw new UnsupportedOperationException(ERR_NOT_ON_MAP);
		}
		// The map is present at this point, so this returns an empty array only while the map is
		// not ready.
		if (!((hasMap()) && (getMap() != null ? getMap().isReady() : getMapCore().getSpatialReference() != null))) {
			return new long[0];
		}
		long[] result = null;
		try {
			// The native side receives tolerance + 1; for example, a tolerance of 5 is passed as
			// 6.
			result = nativeGetFeaturesAt(getLayerHandle(), 0L, x, y, tolerance + 1, numberOfResults);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		// A null native result is returned as an empty array, never as null.
		return result == null ? new long[0] : result;
	}

	/**
	 * Retrieves a list of {@link Feature}s representing the currently selected features of this layer.
	 *
	 * @return a list of {@link Feature}s
	 */
	public List<Feature> getSelectedFeatures() {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		List<Feature> list = new ArrayList<Feature>();
		// With a handle of 0 there is nothing to query, so the list comes back empty.
		if (this.getLayerHandle() == 0L)
			return list;
		long[] fids = nativeGetSelectionIDs(getLayerHandle());
		if (fids != null) {
			for (long fid : fids)
				try {
					// getFeature takes an int, so each id is narrowed; ids must fit in int range.
					// One table error aborts the whole list.
					list.add(table.getFeature((int) fid));
				} catch (TableException e) {
					throw new RuntimeException(e);
				}
		}
		return list;
	}

	/**
	 * Retrieves an array of identifiers describing currently-selected features contained in this layer.
	 *
	 * @return an array of 64-bit integers describing the ObjectID numbers of the features in this layer.
	 */
	public long[] getSelectionIDs() {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		long[] fids = nativeGetSelectionIDs(getLayerHandle());

		// A null native result becomes an empty array.
		return fids == null ? new long[0] : fids;
	}

	/**
	 * Retrieves the source data table for this layer
	 *
	 * @return a {@link FeatureTable}
	 */
	public FeatureTable getFeatureTable() {
		return table;
	}

	/**
	 * Indicates whether a specified feature is currently selected.
	 *
	 * @param id identifier of the feature identifier
	 * @return true if the feature is currently selected, false otherwise.
	 */
	public boolean isFeatureSelected(long id) {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		return nativeIsFeatureSelected(this.getLayerHandle(), id);
	}

	/**
	 * Selects a set of features contained in this layer.
	 *
	 * @param query         A Query object containing the selection criteria for the features
	 * @param selectionMode An enumeration value that indicates how each feature identified by the query result should be selected.
	 */
	public void selectFeatures(QueryParameters query, final SelectionMode selectionMode) {
		// The query is asynchronous; the selection changes when the callback runs, and each step
		// then requires the layer to be ready.
		table.queryIds(query, new CallbackListener<long[]>() {
			@Override
			public void onError(Throwable ex) {
				// Query errors are rethrown on whatever thread delivers the callback.
				throw new RuntimeException(ex);
			}

			private void applySelection(long[] features) {
				// A null result leaves the selection unchanged in every mode.
				if (features != null) {
					switch (selectionMode) {
						case ADD:
							break;
						case NEW:
							// NEW clears the selection first and then falls through to the same
							// add as ADD.
							clearSelection();
							break;
						case SUBTRACT:
							// SUBTRACT only unselects, so it returns before the add below.
							unselectFeatures(features);
							return;
						default:
							return;
					}
					selectFeatures(features, true);
				}
			}

			@Override
			public void onCallback(long[] features) {
				applySelection(features);
			}
		});
	}

	/**
	 * Consumes the iterator; an empty iterator yields a zero-length array.
	 */
	private long[] toIdArray(Iterator<Feature> iter) {
		List<Long> ids = new ArrayList<Long>();
		while (iter.hasNext()) {
			ids.add(iter.next().getId());
		}
		long[] fids = new long[ids.size()];
		int i = 0;
		for (Long id : ids)
			fids[(i++)] = id.longValue();
		return fids;
	}

	/**
	 * Selects a list of features contained in this layer.
	 *
	 * @param featureIDs An array of identifiers that uniquely represent features in this layer.
	 * @param inclusive  a boolean flag that is passed on to the native selection.
	 */
	public void selectFeatures(long[] featureIDs, boolean inclusive) {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}

		nativeSetSelectionIDs(getLayerHandle(), featureIDs, inclusive);
	}

	/**
	 * Select a specific feature.
	 *
	 * @param oid the object id of the specific feature
	 */
	public void selectFeature(long oid) {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		// A single feature is added with the inclusive flag set to true.
		selectFeatures(new long[]{oid}, true);
	}

	/**
	 * Unselect a specific feature.
	 *
	 * @param oid the object id of the specific feature
	 */
	public void unselectFeature(long oid) {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		nativeUnselectFeature(this.layerHandle, oid);
	}

	/**
	 * Unselects a collection of features.
	 *
	 * @param iter {@link Iterator} to features
	 */
	public void unselectFeatures(Iterator<Feature> iter) {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		unselectFeatures(toIdArray(iter));
	}

	/**
	 * Unselects a collection of features.
	 *
	 * @param fids object ids of features
	 */
	public void unselectFeatures(long[] fids) {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		nativeUnselectFeatures(getLayerHandle(), fids);
	}

	/**
	 * Returns the color used to draw selected features.
	 *
	 * @return selection color
	 */
	public Color getSelectionColor() {
		// Before the layer is ready, this returns the held color, which may be null; afterwards
		// the color is read from the native layer as ARGB.
		return isReady()? com.esri.core.internal.color.ColorUtil.fromInt(nativeGetSelectionColor(getLayerHandle())) : this.selectionColor;
	}

	/**
	 * Sets the color used to draw selected features.
	 *
	 * @param selectionColor selection color
	 */
	public void setSelectionColor(Color selectionColor) {
		// A null color is ignored, so the selection color cannot be cleared this way.
		if (selectionColor == null) {
			return;
		}

		// Colors set before the layer is ready are applied by internalInit.
		if (!isReady()) {
		    // hold the color setting
			this.selectionColor = selectionColor;
		} else {
			nativeSetSelectionColor(getLayerHandle(), com.esri.core.internal.color.ColorUtil.toInt(selectionColor));
		}
	}

	/**
	 * Deselects all of the currently selected features on this layer.
	 */
	public void clearSelection() {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		nativeRemoveAllSelection(getLayerHandle());
	}

	/**
	 * Returns the renderer for the layer.
	 *
	 * @return the renderer for the layer
	 */
	public Renderer getRenderer() {
		if (!isReady()) {
			// Before the layer is ready, this returns the pending renderer, which may be null.
			return this.pendingRenderer;
		}
		try {
			if (this.layerHandle == 0L) {
				return null;
			}

			// The native layer stores the renderer as JSON bytes, which are parsed back into a
			// Renderer.
			JsonParser jr = com.esri.core.internal.util.JsonHelper.createParserFromBytes(nativeGetRenderer(this.layerHandle));
			if (jr == null) {
				return null;
			}

			return com.esri.core.internal.util.JsonHelper.toRenderer(jr);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Sets the renderer for the layer.
	 *
	 * @param renderer renderer to be set for the layer
	 */
	public void setRenderer(Renderer renderer) {
		if (!isReady()) {
			// A null renderer also replaces the pending one.
			this.pendingRenderer = renderer;
		} else {
			pushRenderer(renderer);
		}
	}

	private void pushRenderer(Renderer renderer) {
		String jsonStr = null;
		// Nothing is sent while there is no native handle; a null renderer is sent as null JSON.
		if (this.layerHandle != 0L) {
			try {
				jsonStr = renderer == null ? null : renderer.toJson();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			nativeSetRenderer(this.layerHandle, jsonStr);
		}
	}

	/**
	 * Returns a {@link BufferedImage} symbol by rendering the geometry with specified symbol on the image.
	 *
	 * @param symbol     symbol to be rendered
	 * @param geometry   geometry used to fit the symbol
	 * @param width      width of the image
	 * @param height     height of the image
	 * @param background <code>Color</code> object representing background color of the image
	 * @return a {@link BufferedImage} with rendered symbol
	 */
	public BufferedImage createSymbolImage(Symbol symbol, Geometry geometry, int width, int height, Color background) {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		if (!hasMap()) {
			throw new UnsupportedOperationException(ERR_NOT_ON_MAP);
		}
		return getMapCore().createSymbolSwatch(symbol, geometry, width, height, background);
	}

	/**
	 * Returns a list of {@link BufferedImage} symbols by rendering the geometries with specified symbols on the images.
	 *
	 * @param symbols    list of symbols to be rendered
	 * @param geometries list of geometries used to fit the symbol
	 * @param width      width of the images
	 * @param height     height of the images
	 * @param background <code>Color</code> object representing background color of the images
	 * @return a list of {@link BufferedImage} with rendered symbols
	 */
	public List<BufferedImage> createSymbolImages(List<Symbol> symbols, List<Geometry> geometries, int width, int height, Color background) {
		if (!isReady()) {
			throw new IllegalStateException(ERR_NOT_INITIALIZED);
		}
		if (!hasMap()) {
			throw new UnsupportedOperationException(ERR_NOT_ON_MAP);
		}
		return getMapCore().createSymbolSwatchList(symbols, geometries, width, height, background);
	}

	/**
	 * Returns the map tip of the layer.
	 *
	 * @return map tip object, which describes the format of the map tip.
	 */
	public MapTip getMapTip() {
		return this.mapTip;
	}

	/**
	 * Sets the map tip format of the layer.
	 *
	 * @param mapTip map tip object, which describes the format of the map
	 */
	public void setMapTip(MapTip mapTip) {
		// Validation runs before assignment, so an invalid map tip leaves the previous one in
		// place.
		validateMapTip(mapTip);

		MapTip oldVal = this.mapTip;

		this.mapTip = mapTip;

		// Map tips are refreshed only when the layer goes from having no map tip to having one.
		if ((oldVal == null) && (getMap() != null))
			getMap().refreshMapTips();
	}

	/**
	 * Display field names must match table fields, ignoring case; validation is skipped when the
	 * map tip, the table or its field list is null.
	 */
	protected void validateMapTip(MapTip mapTip) {
		if ((mapTip == null) || (this.table == null)) {
			return;
		}
		List<Field> fields = this.table.getFields();
		if (fields == null) {
			return;
		}
		Set<String> fieldNames = new HashSet<String>();
		for (Field field : fields) {
			fieldNames.add(field.getName().toLowerCase());
		}

		for (String key : mapTip.getDisplayFields().keySet()) {
			if (!fieldNames.contains(key.toLowerCase()))
				throw new IllegalArgumentException("Input field name " + key + " does not exist.");
		}
	}

	@Override
	public void dispose() {
		// Cancel any outstanding fetch before the native layer is released.
		if (this.pendingFetch != null) {
			this.pendingFetch.cancel(true);
		}
		super.dispose();
	}

	@Override
	void setSpatialReference(SpatialReference spatialReference) {
		// The reference is applied first; a mismatch with the requested reference then throws
		// after the change has already been made.
		super.setSpatialReference(spatialReference);

		if ((spatialReference != null) && (!getSpatialReference().equals(spatialReference)))
			throw new IllegalStateException("Feature layer data source is in a different spatial reference from the map.");
	}

	native long nativeCreateLayer();

	native boolean nativeInitializeFromGDB(long layerHandle, long geodatabaseHandle, int layerId);

	native boolean nativeInitializeFromShapefileGDB(long layerHandle, long tableHandle);

	native boolean nativeInitializeFromGpkg(long layerHandle, long geopackageHandle, String tableName);

	native void nativeEnableLabels(long layerHandle, boolean enabled);

	native long[] nativeGetFeaturesAt(long layerHandle, long mapHandle, double x, double y, int tolerance, int numberOfResults);

	native boolean nativeSetSelectionIDs(long layerHandle, long[] featureIDs, boolean inclusive);

	native boolean nativeRemoveAllSelection(long layerHandle);

	native boolean nativeUnselectFeature(long layerHandle, long featureID);

	native boolean nativeUnselectFeatures(long layerHandle, long[] featureIDs);

	native int nativeGetGeometryType(long layerHandle);

	native boolean nativeIsFeatureSelected(long layerHandle, long featureID);

	native long[] nativeGetSelectionIDs(long layerHandle);

	native boolean nativeSetRenderer(long layerHandle, String jsonRenderer);

	native byte[] nativeGetRenderer(long layerHandle);

	native int nativeGetSelectionColor(long layerHandle);

	native void nativeSetSelectionColor(long layerHandle, int color);

	native void nativeEnableCallback(long layerHandle, boolean enabled);
}
