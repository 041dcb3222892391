package com.esri.core.ags;

import com.esri.core.internal.value.Layer;
import com.esri.core.map.EditFieldsInfo;
import org.codehaus.jackson.JsonParser;

/**
 * The service information of a map or feature service layer: the layer JSON that Layer reads,
 * under the name the layer classes use.
 */
public class LayerServiceInfo extends Layer {
	private static final long serialVersionUID = 1L;

	public LayerServiceInfo() {
	}

	public LayerServiceInfo(String url) {
		super(url);
	}

	public boolean hasZ() {
		return isHasZ();
	}

	public EditFieldsInfo getEditFieldsInfo() {
		return getEditFieldInfo();
	}

	/**
	 * Returns null unless the parser is on the layer's START_OBJECT.
	 */
	public static LayerServiceInfo fromJson(JsonParser parser) throws Exception {
		return (LayerServiceInfo) Layer.fromJson(parser, new LayerServiceInfo());
	}
}
