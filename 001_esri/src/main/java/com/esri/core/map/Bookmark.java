/*
 * Named map bookmark holding an extent and its spatial reference, read from JSON by fromJson. The
 * extent object is parsed inline: its four bounds go into a new Envelope. A nested
 * spatialReference is passed to SpatialReference.fromJson and kept on the bookmark rather than on
 * the envelope.
 */
package com.esri.core.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Bookmark {
    SpatialReference spatialReference;
    Envelope extent;
    String name;

    public SpatialReference getSpatialReference() {
        return this.spatialReference;
    }

    public Envelope getExtent() {
        return this.extent;
    }

    public String getName() {
        return this.name;
    }

    public static Bookmark fromJson(JsonParser parser) throws Exception {
        // Returns null unless JsonUtil.isObjectStart reports that the parser is at an object.
        if (!JsonUtil.isObjectStart(parser)) {
            return null;
        }
        Bookmark bookmark = new Bookmark();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if (fieldName.equals("extent")) {
                bookmark.extent = new Envelope();
                // Treats the extent value as an object and walks its fields up to the extent's end
                // token, which leaves the outer loop on the bookmark's next field.
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String extentFieldName = parser.getCurrentName();
                    parser.nextToken();
                    if (extentFieldName.equals("spatialReference")) {
                        // A bookmark whose extent has no spatialReference field keeps a null
                        // spatial reference.
                        bookmark.spatialReference = SpatialReference.fromJson(parser);
                    } else if (extentFieldName.equals("xmax")) {
                        bookmark.extent.setXMax(parser.getDoubleValue());
                    } else if (extentFieldName.equals("xmin")) {
                        bookmark.extent.setXMin(parser.getDoubleValue());
                    } else if (extentFieldName.equals("ymax")) {
                        bookmark.extent.setYMax(parser.getDoubleValue());
                    } else if (extentFieldName.equals("ymin")) {
                        bookmark.extent.setYMin(parser.getDoubleValue());
                    } else {
                        // Unrecognised extent fields are skipped along with their nested content,
                        // so the inner loop ends only at the extent's own end token.
                        parser.skipChildren();
                    }
                }
            } else if (fieldName.equals("name")) {
                bookmark.name = parser.getText();
            } else {
                parser.skipChildren();
            }
        }
        return bookmark;
    }
}
