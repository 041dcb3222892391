/*
 * Specializes AbstractUpdate for map graphics, reading and writing each graphic through JsonUtil's
 * graphic JSON conversion.
 */
package com.esri.core.extensions;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Graphic;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

import java.io.IOException;

public class LayerUpdate extends AbstractUpdate<Graphic> {

	/**
	 * Private and reached only through createNew, which gives AbstractUpdate an instance built
	 * without an id.
	 */
	@SuppressWarnings("unused")
	private LayerUpdate() {

	}

	public LayerUpdate(int id) {
		super(id);
	}

	@Override
	protected AbstractUpdate<Graphic> createNew() {
		return new LayerUpdate();
	}

	@Override
	protected Graphic readObject(JsonParser parser) throws Exception {
		return JsonUtil.graphicFromJson(parser);
	}

	@Override
	protected void writeObject(JsonGenerator generator, Graphic graphic) throws IOException {
		// The graphic is first turned into a JSON string, and writeRawValue inserts that text as a
		// value without escaping it again.
		generator.writeRawValue(JsonUtil.graphicToJson(graphic, null));
	}

}
