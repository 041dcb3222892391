package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.map.TimeExtent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * What the export of a map image and of an image service image share: the extent, its spatial
 * reference, the image size and spatial reference, and the time extent. When the map wraps around
 * and the extent crosses the dateline, the extent arrives centered on x = 0, so both spatial
 * references are sent as WGS84 or Web Mercator centered on the given meridian.
 */
public abstract class ExportParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private static final String GCS = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],"
			+ "PRIMEM[\"Greenwich\",%s],UNIT[\"Degree\",0.0174532925199433]]";
	private static final String WEB_MERCATOR = "PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\"," + String.format(GCS, "0.0")
			+ ",PROJECTION[\"Mercator_Auxiliary_Sphere\"],PARAMETER[\"False_Easting\",0.0],PARAMETER[\"False_Northing\",0.0],"
			+ "PARAMETER[\"Central_Meridian\",%s],PARAMETER[\"Standard_Parallel_1\",0.0],PARAMETER[\"Auxiliary_Sphere_Type\",0.0],"
			+ "UNIT[\"Meter\",1.0]]";

	Envelope extent;
	SpatialReference extentSpatialReference;
	SpatialReference outSpatialReference;
	int width;
	int height;
	TimeExtent timeExtent;
	boolean requestOption;
	boolean crossesDateline;
	double centerMeridian;

	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	public void setExtentSpatialReference(SpatialReference extentSpatialReference) {
		this.extentSpatialReference = extentSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** A null time extent sends no time. */
	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}

	/** True when the map wraps around: only then is a dateline crossing sent. */
	public void setRequestOption(boolean wrapAround) {
		this.requestOption = wrapAround;
	}

	public void setCrossesDateline(boolean crossesDateline) {
		this.crossesDateline = crossesDateline;
	}

	/** In degrees, for WGS84 and Web Mercator alike. */
	public void setCenterMeridian(double centerMeridian) {
		this.centerMeridian = centerMeridian;
	}

	/** bbox, bboxSR, size, imageSR and time as the export operations take them, and f=image. */
	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("bbox", plain(extent.getXMin()) + "," + plain(extent.getYMin()) + "," + plain(extent.getXMax()) + ","
				+ plain(extent.getYMax()));
		params.put("size", width + "," + height);
		putSpatialReference(params, "bboxSR", extentSpatialReference);
		putSpatialReference(params, "imageSR", outSpatialReference);
		if (timeExtent != null) {
			params.put("time", timeExtent.getStartTime() + "," + timeExtent.getEndTime());
		}
		params.put("f", "image");
		return params;
	}

	/** Without an exponent: 1.0E7 gives "10000000". */
	private static String plain(double d) {
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	private void putSpatialReference(Map<String, String> params, String name, SpatialReference sr) {
		if (sr == null) {
			return;
		}
		String wkt = null;
		if (requestOption && crossesDateline) {
			if (sr.isWGS84()) {
				wkt = String.format(GCS, Double.toString(centerMeridian));
			} else if (sr.isAnyWebMercator()) {
				wkt = String.format(WEB_MERCATOR, Double.toString(centerMeridian));
			}
		}
		if (wkt != null) {
			params.put(name, "{\"wkt\":\"" + wkt.replace("\"", "\\\"") + "\"}");
		} else {
			params.put(name, sr.getID() > 0 ? Integer.toString(sr.getID()) : sr.toJson());
		}
	}

	@Override
	public boolean validate() {
		return extent != null && width > 0 && height > 0;
	}
}
