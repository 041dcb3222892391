/*
 * Parses the KML service's JSON reply into a KMLLayerInfo holding feature infos, folders, network
 * links, the KML version, and the look-at extent with its spatial reference. fromJson walks the
 * top-level object field by field and passes featureCollection to parseFeatureCollectionJson,
 * which hands each layer object to parseLayer. parseLayer builds feature layers from layer
 * definitions, adds their graphics, and records id mappings in layerIdMaps. The listener receives
 * each created layer and each network link as soon as it is parsed, before fromJson returns.
 */
package com.esri.core.internal.action.kml;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.internal.value.KMLFolder;
import com.esri.core.internal.value.KMLNetworkLink;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.map.ArcGISPopupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class KMLLayerInfo {
	/**
	 * These stay null unless the reply carries the matching field as an array, so the getters can
	 * return null.
	 */
	List<KMLFeatureInfo> featureInfos = null;
	List<KMLFolder> folders = null;
	List<KMLNetworkLink> networkLinks = null;
	String kmlVersion = null;
	Envelope extent;
    SpatialReference defaultSpatialReference;

	/**
	 * Keyed by geometry type, each inner map takes a feature's "id" attribute to the ID that
	 * layer.addGraphic returned. It is filled only by parseLayer, and a later layer with the same
	 * geometry type replaces the earlier entry.
	 */
	Map<Geometry.Type, Map<Integer, Integer>>  layerIdMaps = new HashMap<Geometry.Type, Map<Integer, Integer>>();

	KMLLayerInfo() {
	}

	public List<KMLFolder> getFolders() {
		return this.folders;
	}

	public Map<Geometry.Type, Map<Integer, Integer>>  getLayerIdMaps() {
		return this.layerIdMaps;
	}

	public List<KMLFeatureInfo> getFeatureInfos() {
		return this.featureInfos;
	}

	public Envelope getExtent(){
		return this.extent;
	}
    
    public SpatialReference getDefaultSpatialReference(){
        return this.defaultSpatialReference;
    }

	public static KMLLayerInfo fromJson(JsonParser jsonParser,final CallbackListener<Object> listener) throws Exception {

		// Returns null rather than an empty info when JsonHelper.isObjectStart rejects the parser
		// position.
		if (!JsonHelper.isObjectStart(jsonParser))
			return null;

		KMLLayerInfo info = new KMLLayerInfo();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jsonParser.getCurrentName();
			// Each pass reads a field name and then steps onto its value. Every branch must leave
			// the parser on the value's last token so the next nextToken reaches the following
			// name, which is why unread values are skipped with skipChildren.
			jsonParser.nextToken();

			if ("featureCollection".equals(currentName)) {
				parseFeatureCollectionJson(jsonParser, info.layerIdMaps,listener);
			} else if ("featureInfos".equals(currentName)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					info.featureInfos = new ArrayList<KMLFeatureInfo>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						info.featureInfos.add(KMLFeatureInfo.fromJson(jsonParser));
					}
				}
			} else if ("folders".equals(currentName)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					info.folders = new ArrayList<KMLFolder>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						KMLFolder temp = KMLFolder.fromJson(jsonParser);
						info.folders.add(temp);
					}

				} else {
					jsonParser.skipChildren();
				}
			} else if ("groundOverlays".equals(currentName)) {
				jsonParser.skipChildren();
			} else if ("screenOverlays".equals(currentName)) {
				jsonParser.skipChildren();
			} else if ("networkLinks".equals(currentName)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					info.networkLinks = new ArrayList<KMLNetworkLink>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						KMLNetworkLink temp = KMLNetworkLink.fromJson(jsonParser);
						info.networkLinks.add(temp);
						// Each link is reported as soon as it is parsed, while the rest of the
						// reply is still being read.
						if (listener != null)
							listener.onCallback(temp);
					}
				} else {
					jsonParser.skipChildren();
				}
			} else if ("lookAtExtent".equals(currentName)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
					// Edges start as NaN, so a coordinate missing from the reply leaves that side
					// of the envelope NaN rather than zero.
					double xmax=Double.NaN;
					double xmin=Double.NaN;
					double ymax=Double.NaN;
					double ymin=Double.NaN;
					
					while(jsonParser.nextToken()!=JsonToken.END_OBJECT) {
						String currentName1 = jsonParser.getCurrentName();
						jsonParser.nextToken();
						if("spatialReference".equals(currentName1)) {
							// The extent's own spatial reference becomes the info's default
							// spatial reference.
							info.defaultSpatialReference = SpatialReference.fromJson(jsonParser);
						}
						else if("xmax".equals(currentName1)) {
							xmax=jsonParser.getDoubleValue();
						}
						else if("xmin".equals(currentName1)) {
							xmin=jsonParser.getDoubleValue();
						}
						else if("ymax".equals(currentName1)) {
							ymax=jsonParser.getDoubleValue();
						}
						else if("ymin".equals(currentName1)) {
							ymin=jsonParser.getDoubleValue();
						}
						else {
							jsonParser.skipChildren();
						}
					}
					info.extent=new Envelope(xmin, ymin, xmax, ymax);
				} else
					jsonParser.skipChildren();
			} else if ("kmlVersion".equals(currentName)) {
				info.kmlVersion = jsonParser.getText();
			} else {
				jsonParser.skipChildren();
			}
		}

		return info;

	}

	/**
	 * Reads one layer object and consumes nothing unless the parser sits on its START_OBJECT.
	 * Fields act in reply order, so layerDefinition must come before popupInfo and featureSet.
	 * Before it, the popup is dropped, graphics get ID -1 and go unrecorded, and a null map is
	 * stored for the geometry type. Being static synchronized, calls from different threads run
	 * one at a time.
	 */
	static synchronized void parseLayer(JsonParser jsonParser, Map<Geometry.Type, Map<Integer, Integer>> layerIds, final CallbackListener<Object> listener) throws Exception {
		ArcGISFeatureLayer layer = null;
		Map<Integer, Integer> layerMap = null;

		if (jsonParser == null)
			return;

		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
			return;

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("popupInfo".equals(currentName)) {
				PopupInfo info = PopupInfo.fromJson(jsonParser);
				HashMap popupInfos = new HashMap();
				// The popup is registered under sublayer key 0 of the layer built so far.
				popupInfos.put(0, new ArcGISPopupInfo(info));
				if (layer != null)
					layer.setPopupInfos(popupInfos);
			} else if ("featureSet".equals(currentName)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
					Geometry.Type geometryType = null;

					while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
						currentName = jsonParser.getCurrentName();
						jsonParser.nextToken();
						if ("features".equals(currentName)) {
							if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
								while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
									Graphic g = Graphic.fromJson(jsonParser);
									if (g != null) {
									    Integer id = (Integer) g.getAttributeValue("id");
										// With a layer present, a graphic whose id attribute is 7
										// and that addGraphic assigns 12 is recorded as 7 mapped
										// to 12.
										int layerId = (layer == null) ? -1 : layer.addGraphic(g);
										if (layerMap != null)
											layerMap.put(id, layerId);
									}
								}
							}
						} else if ("geometryType".equals(currentName)) {
							geometryType = JsonHelper.toGeometryType(jsonParser.getText());
						} else {
							jsonParser.skipChildren();
						}
					}

					// If geometryType never appeared, the map is stored under a null key.
					layerIds.put(geometryType, layerMap);

				}
			} else if ("layerDefinition".equals(currentName)) {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode node = mapper.readTree(jsonParser);
				// The definition is read as a tree and written back to text because
				// createFromLayerDefinition takes a JSON string. readTree consumes the whole
				// object, leaving the parser on its closing token as the loop needs.
				layer = ArcGISFeatureLayer.createFromLayerDefinition(node.toString());
				// When no layer can be built, layer stays null, so later popups are dropped and
				// later graphics get ID -1, and no layer is reported to the listener.
				if (layer == null)
					continue;
                layer.initializeAsync();
				// Each layer definition starts a fresh map, which featureSet later stores under
				// its geometry type.
				layerMap = new HashMap<Integer, Integer>();
				if(listener!=null) listener.onCallback(layer);
			} else {
				jsonParser.skipChildren();
			}
		}
	}

	public static void parseFeatureCollectionJson(JsonParser jsonParser,
        Map<Geometry.Type, Map<Integer, Integer>> layerIds, final CallbackListener<Object> listener)
        throws Exception {
		if (!JsonHelper.isObjectStart(jsonParser))
			return;

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			// Only the layers array is read; each element is parsed by parseLayer, and every other
			// field is skipped.
			if ("layers".equals(currentName)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						parseLayer(jsonParser, layerIds, listener);
					}
				} else {
					jsonParser.skipChildren();
				}
			} else {
				jsonParser.skipChildren();
			}
		}
	}
}
