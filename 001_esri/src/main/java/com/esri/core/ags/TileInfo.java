/*
 * Parses the tiling scheme of a cached service from its JSON and keeps it in read-only fields.
 * fromJson walks the object once: it reads scalars directly, builds origin from its nested x/y
 * object, and hands each "lods" element to LOD.fromJson. MapServiceInfo calls it on the "tileInfo"
 * value. equals and hashCode both cover all seven fields.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The tiling scheme of a cached map service: tile size, origin, format and levels of detail, as
 * the service's "tileInfo" JSON has them.
 */
public class TileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected SpatialReference spatialReference;
	protected Point origin;
	protected int rows;
	protected int cols;
	protected int dpi;
	protected String format;
	protected List<LOD> lods;

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Point getOrigin() {
		return origin;
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public int getDPI() {
		return dpi;
	}

	public String getFormat() {
		return format;
	}

	public List<LOD> getLODs() {
		return lods;
	}

	/**
	 * Returns null unless the parser is on the tile info's START_OBJECT.
	 */
	public static TileInfo fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		TileInfo info = new TileInfo();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("rows".equals(name)) {
				info.rows = jp.getIntValue();
			} else if ("cols".equals(name)) {
				info.cols = jp.getIntValue();
			} else if ("dpi".equals(name)) {
				info.dpi = jp.getIntValue();
			} else if ("format".equals(name)) {
				info.format = jp.getText();
			} else if ("spatialReference".equals(name)) {
				info.spatialReference = SpatialReference.fromJson(jp);
			} else if ("origin".equals(name) && jp.getCurrentToken() == JsonToken.START_OBJECT) {
				// Both coordinates start as NaN, so a coordinate the JSON leaves out stays NaN
				// rather than becoming 0.
				double x = Double.NaN, y = Double.NaN;
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String n = jp.getCurrentName();
					jp.nextToken();
					if ("x".equals(n)) {
						x = jp.getDoubleValue();
					} else if ("y".equals(n)) {
						y = jp.getDoubleValue();
					} else {
						jp.skipChildren();
					}
				}
				info.origin = new Point(x, y);
			} else if ("lods".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				info.lods = new ArrayList<LOD>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					// Each LOD.fromJson call starts on an element's first token and must leave the
					// parser on that element's last token, or this loop loses its place.
					info.lods.add(LOD.fromJson(jp));
				}
			} else {
				jp.skipChildren();
			}
		}
		return info;
	}

	@Override
	public String toString() {
		// spatialReference is left out of the text, although equals and hashCode include it.
		return "TileInfo [rows=" + rows + ", cols=" + cols + ", dpi=" + dpi + ", format=" + format + ", origin=" + origin
				+ ", lods=" + lods + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(spatialReference, origin, rows, cols, dpi, format, lods);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TileInfo other = (TileInfo) obj;
		return rows == other.rows && cols == other.cols && dpi == other.dpi && Objects.equals(format, other.format)
				&& Objects.equals(spatialReference, other.spatialReference) && Objects.equals(origin, other.origin)
				&& Objects.equals(lods, other.lods);
	}
}
