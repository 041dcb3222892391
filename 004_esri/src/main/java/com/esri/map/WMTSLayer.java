package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.ogc.common.WKIDBoundingBox;
import com.esri.core.internal.tasks.ogc.wmts.WMTSTileParameters;
import com.esri.core.internal.tasks.ogc.wmts.WMTSTileTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.core.ogc.ResourceUrlInfo;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSServiceMode;
import com.esri.core.ogc.wmts.WMTSTileMatrix;
import com.esri.core.ogc.wmts.WMTSTileMatrixLimits;
import com.esri.core.ogc.wmts.WMTSTileMatrixSet;
import com.esri.core.ogc.wmts.WMTSTileMatrixSetLink;
import com.esri.runtime.ArcGISRuntime;

import java.util.List;
import java.util.UUID;

/**
 * A TiledMapServiceLayer that displays tiles of data from a WMTS service. You can specify which layer from the WMTS
 * service and which spatial reference to use. Only those spatial references supported by the WMTS service are
 * available.
 */
public class WMTSLayer extends com.esri.map.TiledMapServiceLayer {

    /**
     * Used with REFERENCE_DPI to turn one map unit into pixels; 39.37 × 90.714 ≈ 3571.43 pixels
     * per metre.
     */
    private static final double INCHES_PER_METER = 39.37;
    /**
     * Equals 0.0254 m per inch / 0.00028 m per pixel, the standardized WMTS rendering pixel size,
     * so scale denominators convert at that reference resolution.
     */
    private static final double REFERENCE_DPI = 90.71446714322002;
    private static final double METERS_PER_DEGREE = 111319.491;

    // WMTS layerInfo and service mode.
    private WMTSLayerInfo layerInfo;
    private WMTSServiceInfo serviceInfo;
    /**
     * Read by getWmtsServiceInfo on the first fetch, so setServiceMode must be called before the
     * service info is first loaded.
     */
    private WMTSServiceMode serviceMode = WMTSServiceMode.REST;

    // The tile matrix set in use and the link it was resolved from.
    private WMTSTileMatrixSet tileMatrixSet;
    private WMTSTileMatrixSetLink tileMatrixSetLink;

    // DPI factor
    protected double _dpiScalingFactor;

    // The spatial reference to use.
    private SpatialReference requestedSpatialReference;
    private Envelope extent;

    // WMTS REST template.
    private String templateUrl;

    // Tile image format and style
    private String format;
    private String style;
    private String tileMatrixSetId;
    private boolean hasTemplate;

    // Identifier of the layer in the WMTS service.
    private String layerId;


    /**
     * Constructor : WMTSLayer
     * <p/>
     * Use this constructor to initialize the Layer with the url of the WMTS service to
     * use.
     *
     * @param url The url to the WMTS Layer.
     */
    public WMTSLayer(String url) {
        super(url);
    }

    /**
     * Constructor : WMTSLayer
     * <p/>
     * Use this constructor to initialize the Layer with the url of the WMTS service to
     * use.
     *
     * @param url   The url to the WMTS Layer.
     * @param credentials The user credentials to access the service.
     */
    public WMTSLayer(String url, UserCredentials credentials) {
        super(url, credentials);
    }

    /**
     * Constructor : WMTSLayer
     * <p/>
     * Creates a Layer from a given WMTSLayerInfo instance and a spatial reference.
     *
     * @param wmtsLayerInfo - WMTSLayerInfo type with the layer information.
     * @param sR            - Spatial reference for displaying the Layer.
     */
    public WMTSLayer(WMTSLayerInfo wmtsLayerInfo, SpatialReference sR) {
        // The layer info already carries its service, so the URL is taken from there rather than
        // passed in.
        super();

        // Check the WMTSLayerInfo object first.
        if (wmtsLayerInfo == null) {
            throw new RuntimeException(
                    "Parameter layerInfo must not be null");
        }

        // Check the spatial reference.
        if (sR == null) {
            throw new RuntimeException(
                    "Parameter spatialReference must not be null");
        }

        layerInfo = wmtsLayerInfo;
        requestedSpatialReference = sR;
        // Tiles and any later service fetch use this URL.
        setUrl(wmtsLayerInfo.getServiceInfo().getServiceUrl());
    }

    /**
     * Constructor : WMTSLayer
     * <p/>
     * Creates a REST WMTS Layer from a given WMTSLayerInfo instance and a spatial reference.
     *
     * @param wmtsLayerInfo - WMTSLayerInfo type with the layer information.
     * @param sR            - Spatial reference for displaying the Layer.
     * @param templateUrl   - The WMTS tile resource (template) url to use for retrieving tiles of this layer.
     */
    public WMTSLayer(WMTSLayerInfo wmtsLayerInfo, SpatialReference sR,
                     String templateUrl) {
        this(wmtsLayerInfo, sR);

        this.templateUrl = templateUrl;
        // Marks the REST request as template based. initFormat still replaces templateUrl when the
        // layer advertises a tile resource for the chosen format.
        hasTemplate = true;
    }

    /**
     * Returns the WMTSServiceInfo object associated to this layer, fetching it from the service if it is not yet
     * known.
     *
     * @return WMTSServiceInfo.
     */
    public WMTSServiceInfo getWmtsServiceInfo() throws Exception {
        // Cached after the first call. When no layer info was supplied, this goes over the network
        // using the current serviceMode.
        if (serviceInfo == null) {
            if (layerInfo != null) {
                serviceInfo = layerInfo.getServiceInfo();
            } else {
                // Use construction parameters to fetch
                serviceInfo = WMTSServiceInfo.fetch(getUrl(),
                        getCredentialsInternal(), serviceMode);
            }
        }
        return serviceInfo;
    }

    /**
     * Returns the name of the layer. If no name is set, the title of the WMTS layer is used, which may require
     * fetching the service information.
     */
    @Override
    public String getName() {
        String name = super.getName();
        // The title found here is stored with setName, so the service is only consulted while no
        // name is set. On failure the error goes to setException and null or empty is returned.
        if (name == null || name.isEmpty()) {
            try {
                WMTSLayerInfo info = getLayerInfo();
                if (info != null) {
                    name = info.getTitle();
                    setName(name);
                }
            } catch (Exception ex) {
                setException(ex);
            }
        }
        return name;
    }

    public String getLayerId()
    {
        // Lazily filled from the resolved layer info. Lookup errors are recorded with setException
        // rather than thrown.
        if ((layerId == null) || layerId.isEmpty()) {
            try {
                WMTSLayerInfo info = getLayerInfo();
                if (info != null) {
                    layerId = info.getIdentifier();
                }
            } catch (Exception ex) {
                setException(ex);
            }
        }
        return layerId;
    }

    /**
     * Set the name of the WMTSLayer in the WMTS service.
     *
     * @param layerId the name of the layer
     */
    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    /**
     * Get the style of the image of this layer in the WMTS service. Null if not set.
     *
     * @return Style of the WMTS Layer image.
     */
    public String getStyle() {
        return style;
    }

    /**
     * Set the Style for the image to be retrieved from the WMTS service.
     *
     * @param style The style to set
     */
    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * Get the format of the image to be retrieved from the WMTS service. Null if not set.
     *
     * @return Format of the WMTS Layer image.
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * Set the format of the image to be retrieved from the WMTS service.
     *
     * @param format The format to set.
     */
    public void setFormat(String format)
    {
        this.format = format;
    }

    /**
     * Returns the service mode for this WMTS service.
     *
     * @return WMTSServiceMode.
     */
    public WMTSServiceMode getServiceMode() {
        return serviceMode;
    }

    /**
     * Set the Service Mode for this service. See WMTSServiceMode documentation. By default the service mode is set to
     * REST.
     *
     * @param mode WMTSServiceMode.REST or WMTSServiceMode.KVP
     */
    public void setServiceMode(WMTSServiceMode mode) {
        serviceMode = mode;
    }

    /**
     * Set the tile matrix set for this layer in the WMTS service.
     *
     * @param tileMatrixSet The tile matrix set to set.
     */
    public void setTileMatrixSet(String tileMatrixSet) {
        // Disregard previous settings.
        this.tileMatrixSet = null;
        tileMatrixSetLink = null;
        // Clearing the resolved set and link makes the next resolveTileMatrixSet pick by this id.
        // A requested spatial reference still takes precedence over the id.
        tileMatrixSetId = tileMatrixSet;
    }

    @Override
    protected void getTileAsynch(final int lod, final int col, final int row, final TileCallback tilecallback) {
        // Requests made before initialization completes are dropped without a callback.
        if (!isReady()) {
            return;
        }

        // The key includes the URL so tiles of different services never collide. A tile already in
        // flight is not requested twice.
        final String key = getUrl() + "," + lod + "." + col + "." + row;
        submitPending(key, new Runnable() {
            public void run() {

                WMTSTileTask wmtsSvc = null;
                try {
                    // The tile matrix at this LOD.
                    String tileMatrixId = tileMatrixSet.getTileMatrices()
                            .get(lod).getIdentifier();
                    // lod indexes the tile matrices in list order, the same order used for the
                    // scales and resolutions handed to the native layer.
                    if (checkTileMatrixLimits(tileMatrixId, col, row)) {

                        // KVP identifies the layer and format directly. REST relies on
                        // templateUrl, which already encodes them.
                        switch (serviceMode) {
                            case KVP:
                                WMTSTileParameters kvpQuery = new WMTSTileParameters(
                                        layerInfo.getIdentifier(), style,
                                        format, tileMatrixSet.getIdentifier(),
                                        tileMatrixId, row, col);
                                wmtsSvc = new WMTSTileTask(kvpQuery,
                                        getUrl(), getCredentialsInternal());
                                break;

                            case REST:
                                WMTSTileParameters restQuery = new WMTSTileParameters(
                                        templateUrl, style,
                                        tileMatrixSet.getIdentifier(),
                                        tileMatrixId, row, col);
                                restQuery.setHasTemplate(hasTemplate);
                                wmtsSvc = new WMTSTileTask(restQuery,
                                        getUrl(), getCredentialsInternal());
                                break;
                        }

                        if (wmtsSvc != null) {
                            // A tile outside the link's limits is reported as null data, not as an
                            // error.
                            tilecallback.setTileData(wmtsSvc.execute());
                        } else {
                            tilecallback.onError(new RuntimeException(
                                    "Error requesting tile: " + lod + ", "
                                            + col + ", " + row));
                        }
                    } else {
                        // Tile out of range.
                        tilecallback.setTileData(null);
                    }
                } catch (Throwable ex) {
                    // Any failure, including one from the lookup by lod, reaches the callback. The
                    // key is cleared when the fetch ends, so the tile can be requested again.
                    tilecallback.onError(ex);
                }
            }

        });
    }

    /**
     * Check that the tile is within the limits defined by the WMTS service.
     *
     * @param tileMatrixId The tile matrix id of the resolution level.
     * @param col          The column of the tile.
     * @param row          The row of the tile.
     * @return True if the tile is within range.
     */
    protected boolean checkTileMatrixLimits(String tileMatrixId, int col,
                                            int row) {
        boolean result = true;

        // Limits come from the tile matrix set link chosen by resolveTileMatrixSet. Bounds are
        // inclusive, and a matrix with no limits accepts every tile.
        WMTSTileMatrixLimits limits = tileMatrixSetLink
                .getTileMatrixLimitsById(tileMatrixId);
        if (limits != null) {
            if ((col < limits.getMinTileCol() || col > limits.getMaxTileCol()
                    || row < limits.getMinTileRow() || row > limits
                    .getMaxTileRow())) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void internalInit() {
        if (getLayerHandle() == 0) {
            createNativeLayer();
        }

        // Initialization may run only once. Any later call throws.
        if (getStatus() == LayerStatus.UNINITIALIZED) {
            // Order matters here: extents, resolutions and the default spatial reference must be
            // set before initializeNativeLayer reads them. _dpiScalingFactor must be set before
            // createResolutionList uses it.
            Runnable loadRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        WMTSLayerInfo wmtsLayerInfo = getLayerInfo();
                        WMTSTileMatrixSet wmtsTileMatrixSet = resolveTileMatrixSet();

                        // Initialize style and format.
                        initStyle(wmtsLayerInfo);
                        initFormat(wmtsLayerInfo);

                        // Spatial reference of the tile matrix set.
                        SpatialReference sR = wmtsTileMatrixSet.getSupportedCRS();

                        // Fetch the extent of the wmtsLayerInfo
                        Envelope layerExtent = getLayerExtent(wmtsLayerInfo,
                                wmtsTileMatrixSet, sR);

                        // Example: at 96 DPI, 90.714 / 96 ≈ 0.945.
                        _dpiScalingFactor = REFERENCE_DPI
                                / ArcGISRuntime.getDPI();

                        createResolutionList(wmtsTileMatrixSet);

                        // Set some layer properties to something reasonable.
                        setInitialExtent(layerExtent);
                        setFullExtent(layerExtent);
                        setDefaultSpatialReference(sR);

                        initializeNativeLayer();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Failures on the background thread surface only as the ERRORED status and
                        // the create-error event.
                        setStatus(LayerStatus.ERRORED);
                        fireLayerCreateErrorEvent(ex);
                    }
                }
            };
            // Load the service information in the background.
            TaskExecutors.executor.submit(loadRunnable);
        } else {
            throw new RuntimeException("Layer already initialized");
        }
    }

    protected void initFormat(WMTSLayerInfo wmtsLayerInfo) {
        // A requested format must be listed by the layer. Otherwise the first listed format is
        // used, and an empty list throws.
        if (format != null && !format.isEmpty()) {
            if (!wmtsLayerInfo.getFormats().contains(format)) {
                throw new RuntimeException("Requested format " + format + " is unsupported");
            }
        }
        else
        {
            format = wmtsLayerInfo.getFormats().get(0);
        }

        // Check if the REST URL of this format is available.
        ResourceUrlInfo resourceInfo = layerInfo.getResourceUrlByTypeAndFormat("tile", format);
        // A service tile template for the chosen format replaces any template URL given to the
        // constructor.
        if (resourceInfo != null) {
            templateUrl = resourceInfo.getTemplate();
        }
    }

    protected void initStyle(WMTSLayerInfo wmtsLayerInfo)
    {
        // A requested style must be one of the layer's style ids. Otherwise the layer's default
        // style is used.
        if (style != null && !style.isEmpty()) {
            if (!wmtsLayerInfo.getStyleIds().contains(style)) {
                throw new RuntimeException("Requested style " + style + " is invalid");
            }
        }
        else
        {
            style = wmtsLayerInfo.getDefaultStyle().getIdentifier();
        }
    }

    protected void createResolutionList(WMTSTileMatrixSet tileMatrixSet)
    {
        List<WMTSTileMatrix> tileMatrices = tileMatrixSet.getTileMatrices();
        for (WMTSTileMatrix matrix : tileMatrices) {
            double scaleDenominator = matrix.getScaleDenominator();
            // Example: denominator 1,000,000 gives 500, times 0.945 at 96 DPI ≈ 472.5. Entries are
            // appended to _resolutionList, one per tile matrix, in list order.
            double scale = scaleDenominator / 2000.0;
            _resolutionList.add(scale * _dpiScalingFactor);
        }
    }

    protected Envelope getLayerExtent(WMTSLayerInfo reference,
                                      WMTSTileMatrixSet tileMatrixSet,
                                      SpatialReference sR) throws Exception
    {
        // Computed once and cached. Precedence: the layer's bounding box for the set's CRS, then
        // the set's own extent, then a value derived from the first tile matrix.
        if (extent == null) {
            extent = new Envelope();

            // Check the WMTSLayerInfo first, most probable location.
            WKIDBoundingBox ext = reference.getExtentByWkid(tileMatrixSet.getSupportedCRS().getID());
            if (ext != null) {
                extent = ext.getEnvelope();
            } else {
                // Otherwise use the bounding box from the tile matrix set.
                extent = tileMatrixSet.getExtent();
            }

            // If all that does not work, calculate an extent.
            if (extent == null || extent.isEmpty()) {
                // Assume this is a good approximation for the entire extent.
                WMTSTileMatrix tileMatrix = tileMatrixSet.getTileMatrices().get(0);
                // Example: 256 px tiles, 4 tiles across and resolution 10 give a width of 256 × 4
                // × 10 = 10240 units. y runs downward from the top-left corner.
                double resolution = scaleDenominatorToResolution(
                        tileMatrix.getScaleDenominator(), sR);

                Point topLeft = tileMatrix.getTopLeftCorner();
                double xMin = topLeft.getX();
                double yMax = topLeft.getY();
                double xMax = xMin + tileMatrix.getTileWidth()
                        * tileMatrix.getMatrixWidth() * resolution;
                double yMin = yMax - tileMatrix.getTileHeight()
                        * tileMatrix.getMatrixHeight() * resolution;
                extent = new Envelope(xMin, yMin, xMax, yMax);
            }
        }
        return extent;
    }

    protected WMTSLayerInfo getLayerInfo() throws Exception {
        if (layerInfo == null) {
            WMTSServiceInfo info = getWmtsServiceInfo();

            // Any non-null id, even an empty one, is looked up and must exist. Without one, the
            // service's first layer is used.
            if (layerId != null) {
                // User specified layer id.
                layerInfo = info.getLayerInfo(layerId);
                if (layerInfo == null) {
                    throw new RuntimeException("Requested layer " + layerId
                            + " is invalid");
                }
            } else {
                // Use first layer.
                layerInfo = info.getLayerInfos().get(0);
            }
        }
        return layerInfo;
    }

    /**
     * Resolves the tile matrix set to use.
     *
     * @return WMTSTileMatrixSet.
     */
    private WMTSTileMatrixSet resolveTileMatrixSet() throws Exception {
        if (tileMatrixSet == null) {
            WMTSLayerInfo info = getLayerInfo();
            WMTSServiceInfo ws = getWmtsServiceInfo();

            WMTSTileMatrixSetLink candidate = null;
            WMTSTileMatrixSet tms;

            // Precedence: spatial reference, then tile matrix set id, then the layer's first link.
            // For a spatial reference, the first link whose set's CRS equals it wins.
            if (requestedSpatialReference != null) {
                // User specified a set via the SpatialReference, find the
                // matching set.
                tms = null;
                for (WMTSTileMatrixSetLink link : info.getTileMatrixSetLinks()) {
                    tms = ws.getTileMatrixSet(link.getTileMatrixSetIdentifier());
                    if (tms != null
                            && requestedSpatialReference.equals(tms.getSupportedCRS())) {

                        candidate = link;
                        break;
                    }
                }

                if (candidate == null) {
                    // User specified spatial reference is not supported
                    throw new RuntimeException(
                            "Given spatial reference: " + requestedSpatialReference.getID() + ", is not supported");
                }
            } else if (tileMatrixSetId != null && !tileMatrixSetId.isEmpty()) {

                // User selected tile matrix set via the id.
                candidate = info.getTileMatrixSetLinkById(tileMatrixSetId);
            } else {
                // Pick the first one by default.
                candidate = info.getTileMatrixSetLinks().get(0);
            }

            // An id that matches no link leaves candidate null, so the method returns null and no
            // link is stored.
            if (candidate != null) {
                tms = ws.getTileMatrixSet(candidate
                        .getTileMatrixSetIdentifier());

                tileMatrixSet = tms;

                // The link is kept because its tile matrix limits are read by
                // checkTileMatrixLimits.
                validateTileMatrices(tms);

                // Store the matching link (with limits).
                tileMatrixSetLink = candidate;
            }
        }
        return tileMatrixSet;
    }

    private void validateTileMatrices(WMTSTileMatrixSet tms) {

        List<WMTSTileMatrix> tileMatrices = tms.getTileMatrices();
        int n = tileMatrices.size();

        // The native layer receives one origin and one tile size, taken from the first matrix. So
        // every matrix must share them. Sets with zero or one matrix always pass.
        if (n > 1) {

            // Check if the other params are the same.
            WMTSTileMatrix ref = tileMatrices.get(0);
            for (int i = 1; i < n; i++) {
                WMTSTileMatrix test = tileMatrices.get(i);
                if (!ref.getTopLeftCorner().equals(test.getTopLeftCorner()) ||
                        ref.getTileHeight() != test.getTileHeight() ||
                        ref.getTileWidth() != test.getTileWidth()) {
                    // Only tile matrices sharing origin and tile size
                    // are supported.
                    throw new RuntimeException(
                            "Unsupported WMTS tile matrix");
                }
            }
        }


    }


    @Override
    protected void initializeNativeLayer() {

        WMTSTileMatrixSet wmtsTileMatrixSet = null;
        try {
            // On failure the set stays null, so the status is never set to INITIALIZED.
            wmtsTileMatrixSet = resolveTileMatrixSet();
        } catch (Exception e) {
            setStatus(LayerStatus.ERRORED);
            fireLayerCreateErrorEvent(e);
        }

        if (wmtsTileMatrixSet != null) {
            List<WMTSTileMatrix> tileMatrices = wmtsTileMatrixSet.getTileMatrices();
            int n = tileMatrices.size();
            // Both arrays are index-aligned with the tile matrices. Resolutions use the default
            // spatial reference, which internalInit sets beforehand.
            double[] scales = new double[n];
            double[] resolutions = new double[n];

            int i = 0;
            for (WMTSTileMatrix tileMatrix : tileMatrices) {
                scales[i] = tileMatrix.getScaleDenominator();

                // Resolution in units of the default spatial reference.
                resolutions[i] = scaleDenominatorToResolution(scales[i],
                        getDefaultSpatialReference());
                i++;
            }

            Envelope initialExtent = getFullExtent();
            WMTSTileMatrix anyTileMatrix = tileMatrices.get(0);

            // Tile origin.
            Point topLeftCorner = anyTileMatrix.getTopLeftCorner();

            // The full extent set by internalInit is passed as the native initial extent.
            nativeInitialize(getLayerHandle(),
                    getDefaultSpatialReference().getID(),
                    getDefaultSpatialReference().getText(),
                    topLeftCorner.getX(), topLeftCorner.getY(),
                    initialExtent.getXMin(), initialExtent.getYMin(),
                    initialExtent.getXMax(), initialExtent.getYMax(), scales,
                    resolutions,
                    n,
                    90, anyTileMatrix.getTileHeight(), anyTileMatrix.getTileWidth());

            // Tile cache in a new file in the temp directory.
            nativeSetCachePath(getLayerHandle(), System.getProperty("java.io.tmpdir") + "/" + UUID.randomUUID() + ".db");

            // A random file name gives each layer instance its own tile cache file.
            setStatus(LayerStatus.INITIALIZED);
            fireLayerCreateCompleteEvent();
        }
    }

    /**
     * Converts a scale denominator to a valid resolution for the tiling scheme. The algorithm works even for geographic
     * coordinate systems.
     *
     * @param scaleDenominator The scale denominator from the WMTS service.
     * @param sR               The SpatialReference to use with this resolution.
     * @return Resolution in the units of the given spatial reference.
     */
    private static double scaleDenominatorToResolution(
            double scaleDenominator, SpatialReference sR) {
        // Example in metres: 1,000,000 / 3571.43 ≈ 280 units per pixel, i.e. denominator ×
        // 0.00028.
        double factor = computeUnitScale(sR, 1.0, REFERENCE_DPI);
        return scaleDenominator / factor;
    }

    /**
     * Computes the number of pixels per unit of the spatial reference at the given DPI, multiplied by the given
     * factor. Returns NaN for units that are neither angular nor linear.
     *
     * @param sR      A SpatialReference.
     * @param lat     A factor applied to the result.
     * @param pixelDPI The number of pixels per inch.
     * @return A scale factor.
     */
    private static double computeUnitScale(SpatialReference sR, double lat, double pixelDPI) {
        // lat is only a multiplier on the result. This class always passes 1.0.
        Unit u = sR.getUnit();
        Unit.UnitType ut = u.getUnitType();

        if (sR == null || (ut != Unit.UnitType.ANGULAR && ut != Unit.UnitType.LINEAR)) {
            return Double.NaN;
        }

        double toMeter = METERS_PER_DEGREE;
        if (ut == Unit.UnitType.ANGULAR) {
            toMeter = Unit.convertUnits(1.0, u, Unit.create(9102)) * METERS_PER_DEGREE;
        } else if (ut == Unit.UnitType.LINEAR) {
            LinearUnit lu = (LinearUnit) u;
            toMeter = lu.convertToMeters(1.0);
        }

        // Result is pixels per map unit. Example for metres: 1 × 1 × 39.37 × 90.714 ≈ 3571.43.
        return lat * toMeter * INCHES_PER_METER * pixelDPI;
    }

    /**
     * @return null for WMTS layers.
     */
    @Override
    public LayerLegendInfoCollection getLegend() {
        return null;
    }
}
