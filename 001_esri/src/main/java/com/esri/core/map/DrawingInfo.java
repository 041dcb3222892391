/*
 * Reads a layer's drawing info from a JSON parser into a renderer and a transparency, and compares
 * two such objects by those two values.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.renderer.Renderer;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;

/**
 * How a layer is drawn, as its "drawingInfo" JSON says: the renderer and the transparency.
 */
public class DrawingInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	Renderer<?> renderer;
	int transparency;

	public Renderer<?> getRenderer() {
		return renderer;
	}

	public void setRenderer(Renderer<?> renderer) {
		this.renderer = renderer;
	}

	public int getTransparency() {
		return transparency;
	}

	/**
	 * Returns null unless the parser is on the drawing info's START_OBJECT.
	 */
	public static DrawingInfo fromJson(JsonParser jp) throws Exception {
		// The caller must leave the parser on the object's start token; any other position gives
		// null and consumes nothing.
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		DrawingInfo info = new DrawingInfo();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			// Steps from the field name onto its value, so the branches below read the value.
			jp.nextToken();
			// A renderer value that is not an object, such as JSON null, falls through to
			// skipChildren and leaves the renderer null.
			if ("renderer".equals(name) && jp.getCurrentToken() == JsonToken.START_OBJECT) {
				info.renderer = JsonUtil.parseRenderer(jp);
			} else if ("transparency".equals(name)) {
				info.transparency = jp.getIntValue();
			} else {
				jp.skipChildren();
			}
		}
		return info;
	}

	@Override
	public int hashCode() {
		// Uses the same two values as equals, so equal objects have equal hash codes.
		return 31 * transparency + (renderer == null ? 0 : renderer.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DrawingInfo other = (DrawingInfo) obj;
		return transparency == other.transparency
				&& (renderer == null ? other.renderer == null : renderer.equals(other.renderer));
	}
}
