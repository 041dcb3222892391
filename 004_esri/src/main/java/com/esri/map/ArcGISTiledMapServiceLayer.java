/*
 * Loads a cached map service's tiling scheme, brings up a native tiled layer from it, then
 * downloads tiles on request. internalInit is the entry point: it fetches service metadata,
 * derives DPI-scaled resolutions, loads sub-layer infos, sets extents and spatial reference, and
 * calls initializeNativeLayer. It marks the layer INITIALIZED before probing for the service's
 * no-data tile. That probe stores an ETag in noDataTileETag, and the shared etagResponseListener
 * compares each tile download's ETag header against it, so matching responses can be flagged while
 * no-data tiles are hidden. The readiness-checked getters return 0 or null before initialization
 * succeeds.
 */
package com.esri.map;

import com.esri.core.ags.LOD;
import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.tasks.ags.TileDownloadTask;
import com.esri.core.internal.action.ags.TileParameters;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.runtime.ArcGISRuntime;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ArcGISTiledMapServiceLayer extends TiledMapServiceLayer {

    protected boolean isDirty = true;
    private Envelope initialExtent = null;
    boolean hidingNoDataTiles2 = true;
    private LayerInfoIndex subLayers = new LayerInfoIndex();
    /**
     * Written by retrieveNoDataTileETag and read from tile download threads by
     * etagResponseListener. It is set to null when the probe fails, and a null value makes the
     * listener never match.
     */
    String noDataTileETag = "";

    /**
     * Ratio of the tile cache DPI to the runtime's screen DPI; stays 1 until internalInit computes
     * it.
     */
    protected double _dpiScalingFactor = 1;

    Rectangle extentBoundsOnScreen;

    static final int DEFAULT_TILE_SIZE_FACTOR = 4;

    public ArcGISTiledMapServiceLayer() {
        super();
    }

    /**
     *
     * Creates a new layer given the URL of the Tiled map service
     * <p></p>
     * <p>NOTE The access for the url might require credentials</p>
     * @param url URL of the cached map on a REST Map Service
     */
    public ArcGISTiledMapServiceLayer(String url) {
        super(url);
    }


    /**
     * Creates a new layer for a secured tiled map service.
     *
     * @param url The REST URL to the tiled map service.
     * @param creds The credentials used to access the service.
     */
    public ArcGISTiledMapServiceLayer(String url, UserCredentials creds) {
        super(url, creds);
    }

    @Override
    protected void internalInit() {

        // The native handle must exist before initializeNativeLayer passes it to nativeInitialize.
        if (getLayerHandle() == 0L) {
            createNativeLayer();
        }

        // This check sits outside the try block, so a second call throws to the caller instead of
        // moving the layer to ERRORED.
        if (getStatus() != Layer.LayerStatus.UNINITIALIZED) {
            throw new RuntimeException("Layer already initialized");
        }

        // Metadata comes first because tile info, extents and sub-layers all come from
        // getMapServer, and the scaling factor must be set before createResolutionList reads it.
        // Any exception here, including a service without tile info, sets ERRORED and fires the
        // error event.
        try {
            getMapServerInfo(getUrl(), getCredentialsInternal());

            TileInfo tileInfo = getMapServer().getTileInfo();
            if (tileInfo == null)
                throw new RuntimeException("Layer " + getUrl() + " does not contain tiles.");

            this.initialExtent = getMapServer().getInitialExtent();

            // For example, tiles cut at 192 DPI shown on a 96 DPI screen give 2.0, which doubles
            // every resolution in the list.
            this._dpiScalingFactor = (double) tileInfo.getDPI() / ArcGISRuntime.getDPI();

            createResolutionList(tileInfo);

            subLayers.loadLayerInfos(getMapServer().getMapServiceLayerInfos(), getUrl(), getCredentialsInternal(), null);

            //setting initial extent;
            setInitialExtent(this.initialExtent);
            setFullExtent(getMapServer().getFullExtent());
            setDefaultSpatialReference(getMapServer().getSpatialReference());
            initializeNativeLayer();
            setStatus(LayerStatus.INITIALIZED);

            // Runs after status is INITIALIZED and catches its own exceptions, so a failed probe
            // never marks the layer errored.
            retrieveNoDataTileETag();
            fireLayerCreateCompleteEvent();
        } catch (Exception ex) {
            ex.printStackTrace();
            setStatus(LayerStatus.ERRORED);
            fireLayerCreateErrorEvent(ex);
        }
    }

    protected void createResolutionList(TileInfo ti) {

        for (LOD lod : ti.getLODs()) {
            // One entry per LOD, appended in LOD order; for example, resolution 0.5 with factor
            // 2.0 is stored as 1.0.
            this._resolutionList.add(new Double(lod.getResolution() * _dpiScalingFactor));
        }
    }

    @Override
    public LayerLegendInfoCollection getLegend() {
        return internalGetLayerLegendInfos(getUrl(), null);
    }

    @Override
    public double getResolution() {
        if (this.isReady()) {
            return getMap().getResolution();
        }
        return 0;
    }

    @Override
    public SpatialReference getDefaultSpatialReference() {
        if (this.isReady()) {
            return getMapServer().getSpatialReference();
        }
        return null;
    }

    @Override
    public ArcGISPopupInfo getPopupInfo(int layerId) {
        ArcGISPopupInfo info = super.getPopupInfo(layerId);
        try {
            // Layer metadata is fetched lazily when a popup is first requested. Any failure is
            // swallowed and the popup is returned without metadata, so a later call tries again.
            if (info != null && info.layerInfo == null) {
                info.fetchLayerInfo(info.layerUrl, getCredentialsInternal());
            }
        } catch (Exception ex) {
        }
        return info;
    }

    public HashMap<String, LayerInfo> getLayers() {
        return subLayers.getUniqueNameMap();
    }

    public Collection<LayerInfo> getLayersList() {
        return subLayers.getLayerInfos();
    }

    public LayerInfo getSubLayer(String name) {
        return subLayers.getLayerInfoByName(name);
    }

    public LayerInfo getSubLayer(int id) {
        return subLayers.getLayerInfoById(id);
    }

    protected Rectangle getExtentBoundsOnScreen() {
        return extentBoundsOnScreen;
    }
    ResponseListener etagResponseListener =

            new ResponseListener() {
                @Override
        public boolean onResponseInterception(
                HttpResponse response) {

            Header[] hs = response.getHeaders("etag");

            // Returns true only when hiding no-data tiles is on and the first ETag header equals
            // the stored no-data ETag; otherwise false, including when the response carries no
            // ETag.
            if (hs != null && hs.length > 0 && isHidingNoDataTiles()) {
                if (noDataTileETag != null && noDataTileETag.equals(hs[0].getValue())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    };

    @Override
    protected void getTileAsynch(int level, int col, int row, TiledMapServiceLayer.TileCallback tilecallback) {

        // Key for the pending-request queue; for example, level 3, column 5, row 7 gives the URL
        // followed by ",3.5.7".
        final String tileKey = getUrl() + "," + level + "." + col + "." + row;

        final int lod = level;
        // The download runs asynchronously and reports failures through the callback's onError. If
        // the executor rejects the job, the exception is caught and the callback receives nothing.
        try {
            submitPending(tileKey, new Runnable() {
                @Override
                public void run() {
                    try {
                        TileParameters p = new TileParameters(lod, col, row);
                        TileDownloadTask tileTask = new TileDownloadTask(p, getUrl(), getCredentialsInternal());
                        // Lets the download flag responses whose ETag matches the no-data tile.
                        tileTask.setResponseListener(etagResponseListener);
                        byte[] tileBytes = tileTask.fetchTile();
                        tilecallback.setTileData(tileBytes);
                    } catch (Throwable t) {
                        tilecallback.onError(t);
                    }
                }

            });
        } catch (RejectedExecutionException repBex) {
            // Do nothing
        }
    }

    /**
     * Initialize the final native handle and make the layer ready to be accessed
     */
    @Override
    protected void initializeNativeLayer() {
        TileInfo tinfo = getMapServer().getTileInfo();

        int len = tinfo.getLODs().size();

        double[] scales = new double[len];
        double[] res = new double[len];

        int index = 0;
        // Copied in LOD order. Unlike _resolutionList, these are the unscaled resolutions from the
        // tile info.
        for (LOD lod : tinfo.getLODs()) {
            scales[index] = lod.getScale();
            res[index] = lod.getResolution();
            index++;
        }

        Envelope fullExtent = getMapServer().getFullExtent();

        this.nativeInitialize(this.getLayerHandle(), getMapServer().getSpatialReference().getID(),
                getMapServer().getSpatialReference().getText(), tinfo.getOrigin().getX(),
                tinfo.getOrigin().getY(), fullExtent.getXMin(), fullExtent.getYMin(), fullExtent.getXMax(), fullExtent.getYMax(),
                scales, res, len, tinfo.getDPI(), tinfo.getRows(), tinfo.getCols());


        this.applyUserScales(getMapServer().getMinScale(), getMapServer().getMaxScale());
        // Each call picks a new random file name in the temp directory, so every initialization
        // gets its own tile cache database.
        this.nativeSetCachePath(this.getLayerHandle(), System.getProperty("java.io.tmpdir") + "/" + java.util.UUID.randomUUID().toString() + ".db");
    }

    protected void retrieveNoDataTileETag() {
        boolean emptyTile = true;
        // Requests the tile at level -1, column 0, row 0 as a probe for the service's no-data
        // tile.
        TileDownloadTask tileTask = new TileDownloadTask(new TileParameters(-1, 0, 0), getUrl(), getCredentialsInternal());

        try {
            byte[] tileBytes = tileTask.fetchTile();

            BufferedImage bufImage = ImageIO.read(new ByteArrayInputStream(tileBytes));

            // The tile counts as empty only if every pixel's alpha byte is zero; any pixel with
            // nonzero alpha clears emptyTile.
            for (int x = 0; x != bufImage.getWidth(); x++) {
                for (int y = 0; y != bufImage.getHeight(); y++) {
                    if ((bufImage.getRGB(x, y) & 0xFF000000) != 0) {
                        emptyTile = false;
                        break;
                    }
                }
            }

            // Only a visible probe tile gets a second request with a listener that records its
            // ETag. For a fully transparent tile, the second fetch runs without a listener and
            // noDataTileETag keeps its value.
            if (!emptyTile) {
                tileTask.setResponseListener(new ResponseListener() {
                    @Override
                    public boolean onResponseInterception(
                            HttpResponse response) {
                        Header[] hs = response.getHeaders("etag");
                        if (hs != null && hs.length > 0) {
                            noDataTileETag = hs[0].getValue();
                        }
                        // Flags the response whether or not an ETag header was present.
                        return true;
                    }
                });
            }
            tileBytes = tileTask.fetchTile();
        } catch (Exception ex) {
            // Any failure leaves the ETag null, including bytes ImageIO cannot decode, since read
            // then returns null and reading the width throws.
            this.noDataTileETag = null;
        }
    }
}
