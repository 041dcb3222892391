package com.esri.android.map.ags;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.LegendItemInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * ArcGIS Map Service Layer information.
 * 
 * <p>
 * A ArcGISLayerInfo, representing a "leaf layer" in an ArcGIS Map Service
 * usually has values for minScale and maxScale as well as a legend.
 * <p>
 * It may also have a parent layer. By following the parent layers
 * recursively, one can get to the root ArcGISLayerInfo for this layer. This
 * is important since only those ArcGISLayerInfo instances are accessible via
 * {@link ArcGISDynamicMapServiceLayer#getLayers()}.
 * <p>
 * You can furthermore get the ArcGISLayerInfo objects of "child layers"
 * belonging to this ArcGISLayerInfo by calling {@link #getLayers()}.
 */
public class ArcGISLayerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	String name;

	int id;

	/**
	 * Serializing one node also serializes its parent and children, and with them the whole tree.
	 */
	ArcGISLayerInfo parentLayer;

	/**
	 * Defaults to false. fromJson never sets it, so parsed layers start invisible.
	 */
	boolean visible;

	double minScale = 0;

	double maxScale = 0;

	final ArrayList<ArcGISLayerInfo> layers = new ArrayList<ArcGISLayerInfo>();

	boolean showLegend = true;

	/**
	 * Legend for this layer
	 */
	List<LegendItemInfo> legend;

	String layerType;

	/**
	 * Default constructor
	 */
	public ArcGISLayerInfo() {
	}

	/**
	 * Create new Layer with given name and id
	 * 
	 * @param name
	 *            Name of layer
	 * @param id
	 *            ID of layer
	 */
	public ArcGISLayerInfo(String name, int id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * Create new Sub-Layer with given name, id and parent layer.
	 * 
	 * @param name
	 *            Name of layer
	 * @param id
	 *            ID of layer
	 * @param parent
	 *            Parent layer of this sub-layer
	 */
	public ArcGISLayerInfo(String name, int id, ArcGISLayerInfo parent) {
		this.name = name;
		this.id = id;
		// Sets only the child's side of the link; the parent's list of layers is not changed.
		this.parentLayer = parent;
	}

	/**
	 * Get all the underlying {@link ArcGISLayerInfo}s.
	 * 
	 * @return an array of {@link ArcGISLayerInfo}
	 */
	public ArcGISLayerInfo[] getLayers() {
		// Returns a fresh array on each call, so changing the array does not change the children.
		return (layers == null) ? null : layers.toArray(new ArcGISLayerInfo[0]);
	}

	/**
	 * Only appends the child; the child's parentLayer is not set here.
	 */
	void addLayer(ArcGISLayerInfo layer) {
		this.layers.add(layer);
	}

	/**
	 * Get visibility of the layer;
	 * 
	 * @return visibility of the layer
	 */
	public boolean isVisible() {
		return this.visible;
	}

	/**
	 * Set the visibility of the layer
	 * 
	 * @param visible
	 *            visibility of the layer
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Get name of the layer.
	 * 
	 * @return name of the layer
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Get Id of the layer.
	 * 
	 * @return id of the layer
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Get parent layer of this layer or null if this is a top layer of
	 * {@link ArcGISDynamicMapServiceLayer}
	 * 
	 * @return the parent layer, or null
	 */
	public ArcGISLayerInfo getParentLayer() {
		return this.parentLayer;
	}

	/**
	 * If the layer is not drawn within a minimum range, it returns 0.0,
	 * otherwise, it returns scale value greater than 0.
	 * 
	 * @return Minimum Scale of the layer
	 */
	public double getMinScale() {
		return minScale;
	}

	void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	/**
	 * If the layer is not drawn within a maximum range, it returns 0.0,
	 * otherwise, it returns scale value greater than 0.
	 * 
	 * @return Maximum Scale of the layer
	 */
	public double getMaxScale() {
		return maxScale;
	}

	void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Get the legend;
	 * 
	 * @return Legend of the layer
	 */
	public List<LegendItemInfo> getLegend() {
		return legend;
	}

	/**
	 * Set the legend for this layer.
	 * 
	 * @param legend
	 *            the legend to set
	 */
	public void setLegend(List<LegendItemInfo> legend) {
		this.legend = legend;
	}

	/**
	 * Report if legend for this layer is displayed
	 * 
	 * @return true/false in relation to showing this layer's legend
	 */
	public boolean isShowLegend() {
		if (getParentLayer() != null) {
			return showLegend & isShowLegendInherited(getParentLayer());
		} else {
			return showLegend;
		}
	}

	private boolean isShowLegendInherited(ArcGISLayerInfo layer) {
		if (layer.getParentLayer() != null)
			return layer.showLegend & isShowLegendInherited(layer.getParentLayer());
		else
			return layer.showLegend;
	}

	@Override
	public String toString() {
		// Prints the layer's own showLegend flag, not the result of isShowLegend.
		return "ArcGISLayerInfo [name=" + name + ", id=" + id + ", visible="
				+ visible + ", minScale=" + minScale + ", maxScale=" + maxScale
				+ ",isShowLegend=" + showLegend + "]";
	}

	/**
	 * Returns null when the parser is not at an object start. Reads layerId, layerName, layerType,
	 * scales and legend, and skips any other field with its nested content. visible, showLegend
	 * and parentLayer keep their defaults.
	 */
	public static ArcGISLayerInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtil.isObjectStart(parser))
			return null;
		ArcGISLayerInfo object = new ArcGISLayerInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			//Exit condition for main object
			String name = parser.getCurrentName();
			// Moves from the field name to its value before reading it.
			parser.nextToken();
			if ("layerId".equals(name)) {
				object.id = parser.getIntValue();
			} else if ("layerName".equals(name)) {
				object.name = parser.getText();
			} else if ("layerType".equals(name)) {
				object.layerType = parser.getText();
			} else if ("minScale".equals(name)) {
				object.minScale = parser.getDoubleValue();
			} else if ("maxScale".equals(name)) {
				object.maxScale = parser.getDoubleValue();
			} else if ("legend".equals(name)) {
				//array
				List<LegendItemInfo> legendItems = new ArrayList<LegendItemInfo>();
				// A legend value that is not an array yields an empty legend list.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						LegendItemInfo item = LegendItemInfo.fromJson(parser, null);
						legendItems.add(item);

					}
				}
				object.setLegend(legendItems);
			} else
				parser.skipChildren();
		}
		return object;
	}
}
