package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.HashMap;
import java.util.List;

/**
 * A layer of a WMS service as the WMS map layer shows it: name, title, description, extent,
 * spatial references, legend URL and sub-layers, with the visibility of {@link LayerInfo}.
 */
public class WmsLayerInfo extends LayerInfo {

	private String title;
	private String description;
	private String legendURL;
	private Envelope extent;
	private List<SpatialReference> spatialReferences;
	private List<WmsLayerInfo> subLayers;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLegendURL() {
		return legendURL;
	}

	public void setLegendURL(String legendURL) {
		this.legendURL = legendURL;
	}

	public Envelope getExtent() {
		return extent;
	}

	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	public List<SpatialReference> getSpatialReferences() {
		return spatialReferences;
	}

	public void setSpatialReferences(List<SpatialReference> spatialReferences) {
		this.spatialReferences = spatialReferences;
	}

	/** The sub-layers by id (their ids are set after this info receives them). */
	@Override
	public HashMap<Integer, LayerInfo> getSubLayerInfos() {
		if (subLayers == null) {
			return null;
		}
		HashMap<Integer, LayerInfo> infos = new HashMap<Integer, LayerInfo>();
		for (WmsLayerInfo info : subLayers) {
			infos.put(Integer.valueOf(info.getId()), info);
		}
		return infos;
	}

	public void setSubLayers(List<WmsLayerInfo> subLayers) {
		this.subLayers = subLayers;
	}
}
