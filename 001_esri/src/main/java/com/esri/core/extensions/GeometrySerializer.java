/*
 * Lets Jackson write a Graphic as the JSON text built by JsonUtil.graphicToJson, using the spatial
 * reference fixed at construction.
 */
package com.esri.core.extensions;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Graphic;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.ser.std.SerializerBase;

import java.io.IOException;

public class GeometrySerializer extends SerializerBase<Graphic> {

    private SpatialReference spatialReference; 

    public GeometrySerializer(SpatialReference spatialRef) {
        super(Graphic.class);
        this.spatialReference = spatialRef;
    }

    @Override
    public void serialize(Graphic value, JsonGenerator jgen, SerializerProvider provider) throws IOException
    {
        String json = JsonUtil.graphicToJson(value, spatialReference);
        // writeRawValue inserts the text as one value without escaping or checking it, so the JSON
        // built above is emitted as it is.
        jgen.writeRawValue(json);
    }
}
