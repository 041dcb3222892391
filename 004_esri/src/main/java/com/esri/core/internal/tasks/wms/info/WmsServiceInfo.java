package com.esri.core.internal.tasks.wms.info;

import com.esri.core.internal.tasks.ogc.common.WKIDBoundingBox;
import com.esri.core.internal.tasks.ogc.wms.WmsLayer;
import com.esri.core.internal.tasks.ogc.wms.WmsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A WMS service info filled from a web map's WMS layer instead of the service's capabilities:
 * the layer reads it through the capabilities model it extends, with the web map's sub-layers as
 * a flat layer list.
 */
public class WmsServiceInfo extends com.esri.core.internal.tasks.ogc.wms.WmsServiceInfo {

	private static final long serialVersionUID = 1L;

	public void setVersion(String version) {
		this.version = version;
	}

	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
	}

	public void setSpatialReferences(List<String> crsCodes) {
		this.crsCodes = crsCodes;
	}

	public void setLayerInfos(List<WmsSubLayerInfo> layerInfos) {
		this.layerList = new ArrayList<WmsLayer>(layerInfos);
		this.layers = this.layerList;
	}

	/** The extent and its CRS code become the default CRS. */
	public void setFormatInfo(WmsFormatInfo formatInfo) {
		this.defaultCrs = new WKIDBoundingBox(formatInfo.getImageFormat(),
				WmsUtil.getWkid(formatInfo.getImageFormat()), formatInfo.getExtent());
	}
}
