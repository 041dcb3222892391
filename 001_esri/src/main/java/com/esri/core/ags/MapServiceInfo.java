/*
 * Holds the metadata of a map service read from its JSON description. getMapServer resolves
 * credentials for the URL, requests the JSON and hands the parser to fromJson. fromJson walks the
 * top-level object once and fills the package-private fields; unknown keys are skipped. The
 * getters expose those fields, and getInitialExtent reprojects the initial extent when its spatial
 * reference differs from the service's. equals and hashCode use the same subset of fields, leaving
 * out timeInfo, capabilities, the scales, the two capability flags and
 * initialExtentSpatialReference.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.value.Layer;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.TimeInfo;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of an ArcGIS REST mapsServer.
 *
 */
public class MapServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String serviceDescription;
	String mapName;
	String description;
	String copyrightText;
	/**
	 * Null unless "layers" was present as an array; otherwise holds one entry per array element,
	 * in document order, each built by LayerServiceInfo.fromJson.
	 */
	List<Layer> layer;
	List<Table> table;

	SpatialReference spatialReference;
	boolean singleFusedMapCache;
	boolean hasVersionedData;
	boolean supportsDynamicLayers;
	TileInfo tileInfo;
	/**
	 * Stored in the coordinates it arrived in; its spatial reference is kept separately in the
	 * next field so getInitialExtent can project it on demand.
	 */
	Envelope initialExtent;
	SpatialReference initialExtentSpatialReference;
	/**
	 * Keeps the full extent's geometry together with its spatial reference, which getInitialExtent
	 * uses as a fallback projection target.
	 */
	MapGeometry fullExtent;
	String units;
	String supportedImageFormatTypes;
	String url;
	String capabilities;
	/**
	 * Filled from the JSON key "maxImageWidth"; stays 0 when that key is absent.
	 */
	int maxImageWdith;
	int maxImageHeight;
	TimeInfo timeInfo;
	/**
	 * Both scales stay 0.0 when their keys are absent.
	 */
	double minScale;
	double maxScale;

	/**
	 * Creates an instance of this class specified by the URL.
	 * 
	 * @param mapServerUrl
	 *            the URL for the map server
	 */
	public MapServiceInfo(String mapServerUrl) {
		this.url = mapServerUrl;
	}

	public String getServiceDescription() {
		return serviceDescription;
	}

	public String getMapName() {
		return mapName;
	}

	public String getDescription() {
		return description;
	}

	public String getCopyrightText() {
		return copyrightText;
	}

	public Layer[] getLayers() {
		// Builds a new array on each call; returns null, not an empty array, when "layers" was
		// missing or not an array.
		return layer == null ? null : layer.toArray(new Layer[0]);
	}

	/**
	 * The layers as the layer classes read them; null when "layers" was absent.
	 */
	public LayerServiceInfo[] getMapServiceLayerInfos() {
		return layer == null ? null : layer.toArray(new LayerServiceInfo[0]);
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public Table[] getTables() {
		return table == null ? null : table.toArray(new Table[0]);
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public boolean isSingleFusedMapCache() {
		return singleFusedMapCache;
	}

	public boolean hasVersionedData() {
		return hasVersionedData;
	}

	public void setHasVersionedData(boolean hasVersionedData) {
		this.hasVersionedData = hasVersionedData;
	}

	/** From the JSON key "supportsDynamicLayers"; false when absent. */
	public boolean isDynamicLayersSupported() {
		return supportsDynamicLayers;
	}

	public TileInfo getTileInfo() {
		return tileInfo;
	}

	public Envelope getInitialExtent() {
		Envelope returnExtent = initialExtent;
		// A null or empty extent, or one needing no projection, is returned as is; in that case
		// the caller gets the same object this instance holds.
		if (initialExtent != null && !initialExtent.isEmpty()) {
	        // Projection happens only when the extent carries its own spatial reference and
	        // JsonUtil reports it differs from the service's. For example, an extent in one
	        // reference on a service declaring another is projected into the service's reference.
	        if (spatialReference != null) {
				if (initialExtentSpatialReference != null && !JsonUtil.compareSpatialReference(spatialReference,initialExtentSpatialReference)) {
					returnExtent = (Envelope)GeometryEngine.project(initialExtent, initialExtentSpatialReference, spatialReference); 
				}
			} else if ((fullExtent != null) && (fullExtent.getSpatialReference() != null) && (initialExtentSpatialReference != null) && !JsonUtil.compareSpatialReference(fullExtent.getSpatialReference(),initialExtentSpatialReference)){
				// Reached only when the service declared no spatial reference: the full extent's
				// spatial reference becomes the target instead, under the same "present and
				// different" condition.
				returnExtent = (Envelope)GeometryEngine.project(initialExtent, initialExtentSpatialReference, fullExtent.getSpatialReference());
			}
		
		}
		return returnExtent;
	}


	public Envelope getFullExtent() {
		// The cast assumes the parsed full extent is an Envelope; any other geometry type would
		// raise ClassCastException here.
		return fullExtent == null ? null : (Envelope) fullExtent.getGeometry();
	}

	public com.esri.core.geometry.SpatialReference getInitialExtentSpatialReference() {
		// Falls back to the service's spatial reference, so this can return non-null even when the
		// initial extent had none.
		return initialExtentSpatialReference == null ? spatialReference : initialExtentSpatialReference;
	}

	public void setInitialExtentSpatialReference(SpatialReference initialExtentSpatialReference) {
		this.initialExtentSpatialReference = initialExtentSpatialReference;
	}

	public String getUnits() {
		return units;
	}

	public String getUrl() {
		return url;
	}

	void setUrl(String url) {
		this.url = url;
	}

	public String getSupportedImageFormatTypes() {
		return supportedImageFormatTypes;
	}

	public int getMaxImageWdith() {
		return maxImageWdith;
	}

	public int getMaxImageHeight() {
		return maxImageHeight;
	}

	public static MapServiceInfo getMapServer(String mapServerUrl, UserCredentials usercreds) throws EsriSecurityException, Exception {

		// Credentials are resolved per service URL before the request is made.
		ServiceCredentials serviceCredentials = ServiceCredentials.getInstance(mapServerUrl, usercreds);
		// The map is left empty, so no parameters of this method's own are added to the request.
		Map<String, String> params = new HashMap<String, String>();
		JsonParser jp = JsonHandler.request(mapServerUrl, params, serviceCredentials);
		// fromJson returns null rather than throwing when the parser is not on START_OBJECT.
		return fromJson(jp, mapServerUrl);
	}

	public static MapServiceInfo fromJson(JsonParser jp, String url) throws Exception {
		// Precondition: the caller must already have advanced the parser onto the object's opening
		// brace.
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}
		String fieldname;
		MapServiceInfo mapServer = new MapServiceInfo(url);
			// Each pass reads a field name, then moves onto its value. Every branch must consume
			// that value fully and leave the parser on its last token, so that the next nextToken
			// yields either the next field name or END_OBJECT.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				fieldname = jp.getCurrentName();
				jp.nextToken();
				if ("serviceDescription".equals(fieldname)) {
					mapServer.serviceDescription = jp.getText();
				} else if ("mapName".equals(fieldname)) {
					mapServer.mapName = jp.getText();
				} else if ("description".equals(fieldname)) {
					mapServer.description = jp.getText();
				} else if ("copyrightText".equals(fieldname)) {
					mapServer.copyrightText = jp.getText();
				} else if ("spatialReference".equals(fieldname)) {
					// The nested parser consumes the whole spatial reference object.
					mapServer.spatialReference = SpatialReference.fromJson(jp);
				} else if ("singleFusedMapCache".equals(fieldname)) {
					mapServer.singleFusedMapCache = jp.getBooleanValue();
				} else if ("hasVersionedData".equals(fieldname)) {
					mapServer.hasVersionedData = jp.getBooleanValue();
				} else if ("supportsDynamicLayers".equals(fieldname)) {
					mapServer.supportsDynamicLayers = jp.getBooleanValue();
				} else if ("units".equals(fieldname)) {
					mapServer.units = jp.getText();
				} else if ("supportedImageFormatTypes".equals(fieldname)) {
					mapServer.supportedImageFormatTypes = jp.getText();
				} else if ("fullExtent".equals(fieldname)) {
					mapServer.fullExtent = JsonUtil.parseMapGeometry(jp); 

				} else if ("initialExtent".equals(fieldname)) {
					// When parsing yields null, both initialExtent fields keep their previous
					// values.
					MapGeometry initialExtent = JsonUtil.parseMapGeometry(jp);
					if (initialExtent != null) {
						mapServer.initialExtent = (Envelope) initialExtent.getGeometry();
						mapServer.initialExtentSpatialReference = initialExtent.getSpatialReference();
					}
				} else if ("layers".equals(fieldname)) {
					// A value that is not an array, such as JSON null, leaves the list null.
					if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
						mapServer.layer = new ArrayList<Layer>();
						// Each element is parsed starting on its first token; the loop stops at
						// the array's closing bracket.
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							Layer layer = LayerServiceInfo.fromJson(jp);
							mapServer.layer.add(layer);
						}
					}
				} else if ("tables".equals(fieldname)) {
					if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
						mapServer.table = new ArrayList<Table>();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							// Same pattern as layers: one Table per element, in order.
							Table table = Table.fromJson(jp);
							mapServer.table.add(table);
						}
					}
				} else if ("tileInfo".equals(fieldname)) {
					mapServer.tileInfo = TileInfo.fromJson(jp);
				} else if ("minScale".equals(fieldname)) {
					// getDoubleValue accepts both integer and floating JSON numbers.
					mapServer.minScale = jp.getDoubleValue();
				} else if ("maxScale".equals(fieldname)) {
					mapServer.maxScale = jp.getDoubleValue();
				} else if ("timeInfo".equals(fieldname)) {
					mapServer.timeInfo = TimeInfo.fromJson(jp);
				} else if ("capabilities".equals(fieldname)) {
					mapServer.capabilities = jp.getText();
				}else if ("maxImageWidth".equals(fieldname)) {
					// The key spelled "maxImageWidth" is stored in the field as named.
					mapServer.maxImageWdith = jp.getIntValue();
				}else if ("maxImageHeight".equals(fieldname)) {
					mapServer.maxImageHeight = jp.getIntValue();
				}
				else {
					// Unrecognised keys are skipped; skipChildren jumps past a nested object or
					// array and does nothing for a scalar, so the loop stays aligned.
					jp.skipChildren();
				}
			}
		
		// An empty object still yields an instance, with only the URL set.
		return mapServer;
	}

	@Override
	public String toString() {
		// Only some fields are printed; Arrays.toString prints "null" when layers or tables were
		// absent.
		return "MapServiceInfo [serviceDescription=" + serviceDescription + ", mapName=" + mapName + ", description=" + description + ", copyrightText="
				+ copyrightText + ", layers=" + Arrays.toString(getLayers()) + ", tables=" + Arrays.toString(getTables()) + ", spatialReference="
				+ spatialReference + ", singleFusedMapCache=" + singleFusedMapCache + ", tileInfo=" + tileInfo + ", initialExtent=" + initialExtent
				+ ", fullExtent=" + fullExtent + ", units=" + units + ", supportedImageFormatTypes=" + supportedImageFormatTypes + "]";
	}

	@Override
	public int hashCode() {
		// Combines fields with the usual multiply-by-31 scheme; null contributes 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((copyrightText == null) ? 0 : copyrightText.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((fullExtent == null) ? 0 : fullExtent.hashCode());
		result = prime * result + ((initialExtent == null) ? 0 : initialExtent.hashCode());
		result = prime * result + ((layer == null) ? 0 : layer.hashCode());
		result = prime * result + ((mapName == null) ? 0 : mapName.hashCode());
		result = prime * result + ((serviceDescription == null) ? 0 : serviceDescription.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (singleFusedMapCache ? 1231 : 1237);
		result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
		result = prime * result + ((supportedImageFormatTypes == null) ? 0 : supportedImageFormatTypes.hashCode());
		result = prime * result + ((table == null) ? 0 : table.hashCode());
		result = prime * result + ((tileInfo == null) ? 0 : tileInfo.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + maxImageWdith;
		result = prime * result + maxImageHeight;

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the same fields hashCode uses, so equal objects always hash alike; two infos
		// that differ only in unlisted fields such as timeInfo compare equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapServiceInfo other = (MapServiceInfo) obj;
		if (copyrightText == null) {
			if (other.copyrightText != null)
				return false;
		} else if (!copyrightText.equals(other.copyrightText))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (fullExtent == null) {
			if (other.fullExtent != null)
				return false;
		} else if (!fullExtent.equals(other.fullExtent))
			return false;
		if (initialExtent == null) {
			if (other.initialExtent != null)
				return false;
		} else if (!initialExtent.equals(other.initialExtent))
			return false;
		// List equality is element by element, so layer order matters.
		if (layer == null) {
			if (other.layer != null)
				return false;
		} else if (!layer.equals(other.layer))
			return false;
		if (mapName == null) {
			if (other.mapName != null)
				return false;
		} else if (!mapName.equals(other.mapName))
			return false;
		if (serviceDescription == null) {
			if (other.serviceDescription != null)
				return false;
		} else if (!serviceDescription.equals(other.serviceDescription))
			return false;
		if (singleFusedMapCache != other.singleFusedMapCache)
			return false;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		if (supportedImageFormatTypes == null) {
			if (other.supportedImageFormatTypes != null)
				return false;
		} else if (!supportedImageFormatTypes.equals(other.supportedImageFormatTypes))
			return false;
		if (table == null) {
			if (other.table != null)
				return false;
		} else if (!table.equals(other.table))
			return false;
		if (tileInfo == null) {
			if (other.tileInfo != null)
				return false;
		} else if (!tileInfo.equals(other.tileInfo))
			return false;
		if (units == null) {
			if (other.units != null)
				return false;
		} else if (!units.equals(other.units))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (maxImageWdith != other.maxImageWdith)
			return false;
		if (maxImageHeight != other.maxImageHeight)
			return false;

		return true;
	}

	/**
	 * Null when "timeInfo" was absent.
	 */
	public TimeInfo getTimeInfo() {
		return timeInfo;
	}

	public String getCapabilities() {
		return capabilities;
	}

}
