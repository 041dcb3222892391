package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.ogc.wms.WmsCapabilitiesParameters;
import com.esri.core.internal.tasks.ogc.wms.WmsLayer;
import com.esri.core.internal.tasks.ogc.wms.WmsMapParameters;
import com.esri.core.internal.tasks.ogc.wms.WmsMapTask;
import com.esri.core.internal.tasks.ogc.wms.WmsServiceInfo;
import com.esri.core.internal.tasks.ogc.wms.WmsServiceInfoTask;
import com.esri.core.internal.tasks.ogc.wms.WmsUtil;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.LayerLegendInfoCollection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.codehaus.jackson.JsonGenerator;

/**
 * GIS content in the form of images retrieved by OGC WMS standard. The map
 * service will provide map images as requested during navigation of the map by
 * the user. No cached map image is used in this type of layer.
 * 
 */
public class WmsDynamicMapServiceLayer extends DynamicLayer {
	/**
	 * Stays null until internalInit fills it. getLayers() returns null, not an empty array, when
	 * it is null or empty.
	 */
	private List<WmsLayerInfo> layerInfos;
	private Set<String> supportedCrsCodes = new LinkedHashSet<String>();
	private String crsCode;
	/**
	 * Null means "use defaultLayerNames"; getVisibleLayers, createRequest and
	 * onLayerVisibilityChanged all fall back to them.
	 */
	private String[] visibleLayers = null;
	private boolean transparent = true;
	private String[] defaultLayerNames = null;
	private String imageFormat = "image/png";
	private String version = null;
	private boolean checkSupportedSRs = true;
	/**
	 * True when the constructor was given a spatial reference. internalInit then keeps that
	 * reference instead of the service default, and setSpatialReference leaves crsCode alone.
	 */
	private boolean explicitSpatialRef = false;
	private String[] supportedImageFormats = null;
	protected SpatialReference[] supportedSRs = null;
	private String serviceUrl = null;

	/**
	 * Initialize a WmsDynamicMapServiceLayer with a url to a WMS endpoint.
	 * 
	 * @param url
	 */
	public WmsDynamicMapServiceLayer(String url) {
		this(url, null, true, null, null);
	}

	/**
	 * Initialize a WmsDynamicMapServiceLayer with a url to a WMS endpoint and an array of visible layer names.
	 * 
	 * @param url
	 * @param visibleLayers
	 */
	public WmsDynamicMapServiceLayer(String url, String[] visibleLayers) {
		this(url, null, true, visibleLayers, null);
	}
	
	/**
	 * Initialize a WmsDynamicMapServiceLayer with a url to a WMS endpoint and spatial reference.
	 * 
	 * @param url
	 * @param spatialReference
	 */
	public WmsDynamicMapServiceLayer(String url, SpatialReference spatialReference) {
		this(url, spatialReference, true, null, null);
	}	


	/**
	 * Initialize a WmsDynamicMapServiceLayer with a url to a WMS endpoint and
	 * whether to collect the spatial references supported by the service.
	 * 
	 * @param url
	 * @param checkSupportedSRs
	 */
	public WmsDynamicMapServiceLayer(String url, boolean checkSupportedSRs) {
		this(url, null, checkSupportedSRs, null, null);
	}

	/**
	 * Initialize a WmsDynamicMapServiceLayer with a url to a WMS endpoint and
	 * whether to collect the spatial references supported by the service.
	 * 
	 * @param url
	 * @param spatialReference 
	 * @param checkSupportedSRs
	 * @param visibleLayers
	 * @param credentials
	 * 
	 */	
	public WmsDynamicMapServiceLayer(String url, SpatialReference spatialReference, boolean checkSupportedSRs,
			String[] visibleLayers, UserCredentials credentials) {
		super(url, credentials);
		this.visibleLayers = visibleLayers;
		this.checkSupportedSRs = checkSupportedSRs;
		// Stored before init so internalInit can validate it and match it against the service's
		// CRS codes.
		setDefaultSpatialReference(spatialReference);
		if(spatialReference != null){
			this.explicitSpatialRef = true;
		}
	}
	
	/**
	 * Get the list of layer infos
	 */
	public WmsLayerInfo[] getLayers() {
		return (layerInfos == null || layerInfos.size() == 0 ? null : layerInfos
				.toArray(new WmsLayerInfo[0]));
	}

	/**
	 * Get the list of visible layers names
	 */
	public String[] getVisibleLayers() {
		if (this.visibleLayers == null) {
			return this.defaultLayerNames;
		}
		return this.visibleLayers;
	}

	/**
	 * Set the list of visible layers names
	 * @param layerNames
	 */	
	public void setVisibleLayers(String[] layerNames) {
		this.visibleLayers = layerNames;
	}

	/**
	 * Get a list of image format supported by WMS service
	 */
	public String[] getSupportedImageFormats(){
		return this.supportedImageFormats;
	}
	
	/**
	 * Get the list of spatial reference supported by WMS service
	 */
	public com.esri.core.geometry.SpatialReference[] getSupportedSpatialReferences() {
		return this.supportedSRs;
	}

	/**
	 * Set image format expected from WMS service layer
	 * @param format
	 */
	public void setImageFormat(String format) {
		this.imageFormat = format;
	}

	/**
	 * Returns true if the image returned is transparent
	 */
	public boolean isTransparent() {
		return this.transparent;
	}

	/**
	 * Set transparency for the image returned from WMS service
	 * @param transparent
	 */
	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * Get the image format set
	 */
	public String getImageFormat() {
		return this.imageFormat;
	}

	public String getVersion() {
		return this.version;
	}

	@Override
	void setSpatialReference(SpatialReference sr) {
		super.setSpatialReference(sr);
		if (sr == null) {
			return;
		}
		// An explicit spatial reference already fixed crsCode during init, so it is not re-matched
		// here.
		if (this.explicitSpatialRef || this.supportedCrsCodes == null) {
			return;
		}

		boolean bFound = false;
		// supportedCrsCodes is a LinkedHashSet, so the first matching code in capabilities order
		// wins.
		for(String code: this.supportedCrsCodes)
		{
			int srid = WmsUtil.getWkid(code);

			int sr_id = getSpatialReference().getLatestID();
			// With a Web Mercator map, any of the four equivalent wkids counts as a match. Other
			// references need an exact wkid match.
			if(sr_id == 3857)
			{
				// Web Mercator and its equivalent wkids
				if(srid == 3857 || 
					srid == 3785 ||
					srid == 102100 ||
					srid == 102113)
				{
					bFound = true;
					this.crsCode = code;
					break;
				}
			}
			else
			{
				if (srid == sr_id) {
					bFound = true;
					this.crsCode = code;
					break;
				}
			}
		}

		// With no supported code matching, the code is derived from the spatial reference alone.
		if (!bFound) {
			this.crsCode = WmsUtil.getCrsCode(getSpatialReference(),
					null);
		}
	}

	@Override
	protected void internalInit() {
		// A handle of 0 means no native layer exists yet, or creation failed.
		if (this.layerHandle == 0) {
			this.createNativeLayer();
		}

		if (this.layerHandle == 0) {
			// the native layer could not be created
			this.setStatus(LayerStatus.ERRORED);
		} else {
			WmsServiceInfo msInfo = null;

			try {
				SpatialReference sr = this.getDefaultSpatialReference();

				if(sr != null){

					// Validate SpatialReference to determine codes
					if(sr.getID() == -1){
						throw new RuntimeException("The Spatial reference has to have a valid id");
					}
				}

				// A service info already present is reused instead of sending another capabilities
				// request.
				if (this.serviceInfo != null) {
					msInfo = (WmsServiceInfo) this.serviceInfo;
				} else {
					WmsServiceInfoTask msInfoTask = new WmsServiceInfoTask(
							new WmsCapabilitiesParameters(), this.getUrl(), this._credentials);
					msInfo = msInfoTask.getServiceInfo();
				}

				this.version = msInfo.getVersion();

				// A set, so codes repeated in the capabilities are kept once.
				supportedCrsCodes.addAll(msInfo.getCrsCodes());
				
				this.supportedImageFormats = msInfo.getImageFormats().toArray(new String[0]);
				
				this.serviceUrl = msInfo.getMapUrl();
				// With no GetMap URL in the capabilities, map requests go to the layer URL itself.
				if(this.serviceUrl == null){
					this.serviceUrl = this.getUrl();
				}

				// Without an explicit reference, the service's default spatial reference, extent
				// and CRS are used. Otherwise the CRS code is matched to the given reference and
				// the extent is taken from the first layer in that CRS.
				if (!this.explicitSpatialRef) {
					this.setDefaultSpatialReference(msInfo.getSpatialReference());
					this.setFullExtent(msInfo.getExtent());
					this.setInitialExtent(msInfo.getExtent());
					crsCode = msInfo.getDefaultCrs().getCode();
				} else {
					// derive the crs code matching the default spatial
					// reference from the supported crs codes

					this.crsCode = WmsUtil.getCrsCode(getDefaultSpatialReference(),
							msInfo.getCrsCodes());

					// An empty layer list makes get(0) throw, and the catch below then marks the
					// layer ERRORED.
					Envelope initExtent = msInfo.getLayerExtent(
							msInfo.getLayers().get(0), this.crsCode,
							getDefaultSpatialReference(), this.version);

					this.setFullExtent(initExtent);
					this.setInitialExtent(initExtent);
				}

				// collect the spatial references supported by the service
				if (this.checkSupportedSRs) {
					int[] sr_ids = WmsUtil.getWkids(this.supportedCrsCodes);
					// Only filled when the service offers more than one wkid; with a single one,
					// supportedSRs stays null.
					if (sr_ids != null && sr_ids.length > 1) {
						this.supportedSRs = new SpatialReference[sr_ids.length];
						for (int i = 0; i < sr_ids.length; i++) {
							this.supportedSRs[i] = SpatialReference.create(sr_ids[i]);
						}
					}
				}
				

				// A flat layer list gives flat infos with ids 0, 1, 2... in list order. Otherwise
				// each root layer is flattened as a tree.
				if ((msInfo.getLayerList() != null)) {
					if (msInfo.getLayerList().size() > 0) {
						int id = 0;
						layerInfos = new ArrayList<WmsLayerInfo>();
						List<String> visible_names = new ArrayList<String>();
						if (this.visibleLayers != null) {
							visible_names.addAll(Arrays.asList(this.visibleLayers));
						}
						for (WmsLayer _l : msInfo.getLayerList()) {
							WmsLayerInfo li = new WmsLayerInfo();
							li.setName(_l.getName());
							li.setTitle(_l.getTitle());
							li.setDescription(_l.getDescription());
							li.setLegendURL(_l.getLegendURL());
							li.setId(id++);
							// A layer starts visible only if its name is among the visible or
							// default names.
							li.setVisible(this.visibleLayers == null ? _l.getName() != null : visible_names.contains(_l.getName()));
							li.addPropertyChangeListener(new PropertyChangeListener() {
								@Override
								public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
									// Changes are only acted on once the layer is on a map, so
									// setting visibility before that triggers no refresh.
									if (propertyChangeEvent.getPropertyName() == "visible" && WmsDynamicMapServiceLayer.this.getMap() != null) {
										onLayerVisibilityChanged(propertyChangeEvent);
									}
								}
							});
							layerInfos.add(li);
						}
					}
				}
				else {
					for (WmsLayer _l : msInfo.getLayers()) {
						if (layerInfos == null) {
							layerInfos = new java.util.LinkedList<WmsLayerInfo>();
						}

						// Id numbering inside buildLayerInfos starts at 0 again for each root
						// layer.
						layerInfos.addAll(buildLayerInfos(_l));
					}
				}

				// The defaults are every named layer. Nameless layers cannot be requested by name,
				// so they are skipped.
				if (layerInfos != null && layerInfos.size() > 0) {
					List<String> serviceNames = new ArrayList<String>();
					for(WmsLayerInfo layerInfo: layerInfos)
					{
						if (layerInfo.getName() != null) {
							serviceNames.add(layerInfo.getName());
						}
					}
					defaultLayerNames = serviceNames.toArray(new String[0]);
				}

				// Needs the default spatial reference and full extent set above; either being null
				// makes it throw.
				initializeNativeLayer();
				
				this.setStatus(LayerStatus.INITIALIZED);
				// Status is set first, so listeners of the complete event see INITIALIZED.
				fireLayerCreateCompleteEvent();
			} catch (Exception ex) {
				this.setStatus(LayerStatus.ERRORED);
				fireLayerCreateErrorEvent(ex);
			}
		}
	}

	/**
	 * Flattens a layer tree breadth-first. wNodes holds a pre-created info for each queued
	 * WmsLayer, so a parent's sub-layer list holds the very objects filled in later. For example,
	 * root R with children A and B gives ids R=0, A=1, B=2, in the list order R, A, B.
	 */
	private List<WmsLayerInfo> buildLayerInfos(WmsLayer _l) {
		if (_l == null) {
			return null;
		}
		
		ArrayList<WmsLayerInfo> list = new ArrayList<WmsLayerInfo>();
		LinkedList<WmsLayer> lInfos = new LinkedList<WmsLayer>();
		LinkedList<WmsLayerInfo> wNodes = new LinkedList<WmsLayerInfo>();
		WmsLayerInfo li = null;
		WmsLayer l = null;
		lInfos.add(_l);
		wNodes.add(new WmsLayerInfo());
		int id = 0;
		List<String> visible_names = new ArrayList<String>();
		// With no explicit visible layers, every layer in the tree starts visible.
		boolean bToggle = true;
		if(this.visibleLayers != null){
			visible_names.addAll(Arrays.asList(this.visibleLayers));
			bToggle = false;
		}
		
		while ((l = lInfos.poll()) != null) {
			li = wNodes.poll();
			li.setName(l.getName());
			li.setTitle(l.getTitle());
			li.setDescription(l.getDescription());
			li.setLegendURL(l.getLegendURL());
			li.setExtent(l.getExtent());
			li.setSpatialReferences(l.getSpatialReferences());
			li.setId(id++);
			li.setVisible(bToggle? true : visible_names.contains(l.getName()));
			li.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					if (propertyChangeEvent.getPropertyName() == "visible" && WmsDynamicMapServiceLayer.this.getMap() != null) {
						onLayerVisibilityChanged(propertyChangeEvent);
					}
				}
			});

			if (l.getLayers() != null && l.getLayers().size() > 0) {
				List<WmsLayerInfo> childNodes = new ArrayList<WmsLayerInfo>();
				for (WmsLayer l2 : l.getLayers()) {
					WmsLayerInfo li2 = new WmsLayerInfo();
					childNodes.add(li2);
					lInfos.add(l2);
					wNodes.add(li2);
				}

				li.setSubLayers(childNodes);
			}
			list.add(li);
		}

		return list;
	}

	@Override
	protected void createNativeLayer() {
		setLayerHandle(this.nativeCreateLayer());
	}

	@Override
	AbstractServiceTask<byte[]> createRequest(int width, int height,
			Envelope envelope, SpatialReference sr) {
		// Uses the explicit visible names, or the defaults when none are set, with the crsCode
		// chosen during init or by setSpatialReference.
		WmsMapParameters wmsMapRequest = new WmsMapParameters(
				this.getVersion(),
				this.visibleLayers == null ? this.defaultLayerNames
						: this.visibleLayers, this.crsCode, envelope, width,
				height, this.imageFormat != null ? this.imageFormat : null,
				this.transparent);

		return new WmsMapTask(wmsMapRequest, this.serviceUrl, this._credentials);
	}

	@Override
	protected void init(boolean initVisible, int[] visibleLayers,
			String displayName, float opacity) {
		// Nothing to do
	}
	
	@Override
	protected void initializeNativeLayer(){
		Envelope extent = this.getFullExtent();
		SpatialReference sr = this.getDefaultSpatialReference();

		// Initialize native resources to pull necessary information
		nativeInitialize(this.getLayerHandle(), sr.getID(),
				sr.getText(),
				  extent.getXMin(), extent.getYMin(), extent.getXMax(),
				  extent.getYMax());

		// The refresh is deferred to the Swing event thread instead of running during init.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	/**
	 * Return the legend for the layer
	 */
	@Override
	public LayerLegendInfoCollection getLegend() {
		LayerLegendInfoCollection legendInfos = null;
		try {
			// Write JSON aligned with ags
			legendInfos = LayerLegendInfoCollection.fromJson(JsonHelper.createParser(
					buildLegendJson()), "");
		} catch (Exception ex) {

			try {
				legendInfos = LayerLegendInfoCollection.fromJson(null, "");
			} catch (Exception ex2) {
			}
		}
		return legendInfos;
	}

	private String buildLegendJson() {

		StringWriter writerOutput = new StringWriter();
		JsonGenerator writer = null;

		try {
			// Construct a JsonGenerator
			writer = JsonHelper.createGenerator(writerOutput);
			writer.writeStartObject();
			writer.writeArrayFieldStart("layers");

			for (WmsLayerInfo wmsLayerInfo : this.getLayers()) {

				writer.writeStartObject();
				writer.writeNumberField("layerId", wmsLayerInfo.getId());
				writer.writeStringField("layerName", wmsLayerInfo.getName());
				writer.writeStringField("layerType", "WMS Layer");
				writer.writeNumberField("minScale", this.getMinScale());
				writer.writeNumberField("maxScale", this.getMaxScale());

				writer.writeArrayFieldStart("legend");
				writer.writeStartObject();
				String legendUrl = wmsLayerInfo.getLegendURL();
				// A layer without a legend URL still gets one empty legend entry. The content type
				// is always reported as image/png.
				if (legendUrl != null && legendUrl.length() > 0) {
					writer.writeStringField("url", legendUrl);
					writer.writeStringField("contentType", "image/png");
				}
				writer.writeEndObject();
				writer.writeEndArray();
				writer.writeEndObject();
			}

			writer.writeEndArray();
			writer.writeEndObject();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// Read only after the generator is closed, since closing flushes its buffered output into
		// the writer.
		String jsonInfo = writerOutput.toString();
		try {
			writerOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return jsonInfo;
	}

	// Update the visible layers and refresh when a layer visibility changes
	private void onLayerVisibilityChanged(PropertyChangeEvent arg0) {
		// The list is rebuilt from the current names, so a shown layer is added once, a hidden one
		// is removed, and the map is redrawn.
		List<String> visible_names = new ArrayList<String>(Arrays.asList(this.visibleLayers == null ? this.defaultLayerNames : this.visibleLayers));
		LayerInfo _src = (LayerInfo)arg0.getSource();
		if(_src.isVisible()){
			if(!visible_names.contains(_src.getName())){
				visible_names.add(_src.getName());
			}
		}
		else {
			visible_names.remove(_src.getName());
		}
		
		this.visibleLayers = visible_names.toArray(new String[0]);
		this.refresh();
	}

//	################## Native calls #####################
	@Override
	native long nativeCreateLayer();
	native boolean nativeInitialize(long layerHandle, int wkid, String wkt, double xmin, double ymin, double xmax, double ymax);
	@Override
	native void nativeSetImage(long layerHandle, double bbox_minx,
			  double bbox_miny, double bbox_maxx, double bbox_maxy,
			  byte[] imageBytes, int imageSize);
	@Override
	native void nativeRefresh (long layerHandle);
}
