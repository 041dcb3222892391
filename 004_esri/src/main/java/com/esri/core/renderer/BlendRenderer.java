/*
 * Serializes blend-renderer settings into a JSON object whose type is "blend", reusing the
 * hillshade parameters inherited from HillshadeRenderer and adding gamma, per-band minimum and
 * maximum values and an elevation source. Setters only store values, and toJson reads them back
 * when called.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.raster.FunctionRasterSource;
import com.esri.core.raster.RasterSource;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

public class BlendRenderer extends HillshadeRenderer {

	private static final String TYPE2 = "blend";
	
	private RasterSource elevationSource;
	private double[] minValues;
	private double[] maxValues;
	/**
	 * Gamma starts at -1 rather than NaN, so the NaN check in toJson lets it through and it is
	 * written as -1 unless a caller sets NaN.
	 */
	private double gamma = -1;
	
	@Override
	public String toJson() throws Exception {
        StringWriter writer = new StringWriter();
        JsonGenerator json = JsonHelper.createGenerator(writer);
        json.writeStartObject();
        toJson(json);
        json.writeEndObject();
        json.close();
        return writer.toString();
	}
	
	/**
	 * Does not call super.toJson, so only the fields written here reach the output, and each
	 * inherited double is skipped while it is NaN.
	 */
	@Override
	protected void toJson(JsonGenerator json) throws Exception {
			JsonHelper.writeField(json, "type", BlendRenderer.TYPE2);
        if (mSlopeType != null)
        	mSlopeType.writeJson(json);
        if (!Double.isNaN(mAltitude))
        	JsonHelper.writeField(json, "altitude", mAltitude);
        if (!Double.isNaN(mAzimuth))
        	JsonHelper.writeField(json, "azimuth", mAzimuth);
        if (!Double.isNaN(mZFactor))
        	JsonHelper.writeField(json, "zfactor", mZFactor);
        if (!Double.isNaN(mPixelSizeFactor))
        	JsonHelper.writeField(json, "pixelSizeFactor", mPixelSizeFactor);
        if (!Double.isNaN(mPixelSizePower))
        	JsonHelper.writeField(json, "pixelSizePower", mPixelSizePower);
        if (!Double.isNaN(gamma))
        	JsonHelper.writeField(json, "gamma", gamma);
        if (!StringUtil.isEmpty(minValues))
        	JsonHelper.writeField(json, "minValues", minValues);
        if (!StringUtil.isEmpty(maxValues))
        	JsonHelper.writeField(json, "maxValues", maxValues);
        // A FileRasterSource id is its native handle, which dispose resets to 0, so a disposed
        // source is left out; otherwise the source is written as that numeric id.
        if ((elevationSource != null) && (elevationSource.getId() != 0))
        	JsonHelper.writeField(json, "elevationSource", elevationSource.getId());
	}
	
	public RasterSource getElevationSource() {
		return elevationSource;
	}

	public void setElevationSource(RasterSource elevationSource) {
		// A FunctionRasterSource is refused with a console message and the earlier elevation
		// source is kept unchanged, while null is accepted and clears it.
		if (elevationSource instanceof FunctionRasterSource) {
			System.out.println("At the 10.2.4 release, BlendRenderer only supports FileRasterSources as elevation sources.");
			return;
		}
		
		this.elevationSource = elevationSource;
	}

	public double[] getMinValues() {
		return minValues;
	}

	public void setMinValues(double[] minValues) {
		this.minValues = minValues;
	}

	public double[] getMaxValues() {
		return maxValues;
	}

	public void setMaxValues(double[] maxValues) {
		this.maxValues = maxValues;
	}

	public double getGamma() {
		return gamma;
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}
}
