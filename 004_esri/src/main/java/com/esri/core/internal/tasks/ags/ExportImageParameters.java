package com.esri.core.internal.tasks.ags;

import com.esri.core.map.ImageServiceParameters;

import java.util.Arrays;
import java.util.Map;

/**
 * The parameters of an image service's exportImage operation: the shared export parameters and
 * the layer's image service parameters (format, pixel type, no-data value, interpolation,
 * compression quality, bands, mosaic and rendering rules); values left unset are not sent.
 */
public class ExportImageParameters extends ExportParameters {

	private static final long serialVersionUID = 1L;

	private ImageServiceParameters imageServiceParameters;

	public ExportImageParameters() {
	}

	public void setImageServiceParameters(ImageServiceParameters imageServiceParameters) {
		this.imageServiceParameters = imageServiceParameters;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = super.generateRequestParams();
		ImageServiceParameters p = imageServiceParameters;
		if (p == null) {
			return params;
		}
		if (p.getFormat() != null) {
			params.put("format", p.getFormat().toString());
		}
		if (p.getPixelType() != null) {
			params.put("pixelType", p.getPixelType().toString());
		}
		if (p.getNoData() != -1) {
			params.put("noData", Integer.toString(p.getNoData()));
		}
		if (p.getInterpolation() != null) {
			params.put("interpolation", p.getInterpolation().toString());
		}
		if (p.getCompressionQuality() != -1) {
			params.put("compressionQuality", Integer.toString(p.getCompressionQuality()));
		}
		if (p.getBandIds() != null && p.getBandIds().length > 0) {
			String ids = Arrays.toString(p.getBandIds());
			params.put("bandIds", ids.substring(1, ids.length() - 1).replace(" ", ""));
		}
		if (p.getMosaicRule() != null) {
			params.put("mosaicRule", p.getMosaicRule().toJson());
		}
		if (p.getRenderingRule() != null) {
			params.put("renderingRule", p.getRenderingRule().toJson());
		}
		return params;
	}
}
