/*
 * Describes one attachment by its id, content type, size and name, filled in from a JSON object by
 * fromJson. The parser must already sit on the object's start token, and fromJson then consumes
 * everything through the matching end token.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;

public class AttachmentInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    int id;
    String contentType;
    /**
     * Read as a long, so sizes beyond the int range are kept.
     */
    long size;
    String name;

    public int getId() {
        return this.id;
    }

    public String getContentType() {
        return this.contentType;
    }

    public long getSize() {
        return this.size;
    }

    public String getName() {
        return this.name;
    }

    public static AttachmentInfo fromJson(JsonParser parser) throws Exception {
        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            // Returns null without moving the parser when the current token is not an object
            // start.
            return null;
        }
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if ("id".equals(fieldName)) {
                attachmentInfo.id = parser.getIntValue();
            } else if ("contentType".equals(fieldName)) {
                attachmentInfo.contentType = parser.getText();
            } else if ("size".equals(fieldName)) {
                attachmentInfo.size = parser.getLongValue();
            } else if ("name".equals(fieldName)) {
                attachmentInfo.name = parser.getText();
            } else {
                // Unknown fields are skipped along with their nested values, which keeps the loop
                // on this object's own fields.
                parser.skipChildren();
            }
        }
        return attachmentInfo;
    }

    public String toString() {
        return "AttachmentInfo [id=" + this.id + ", contentType=" + this.contentType + ", size=" + this.size + ", name=" + this.name + "]";
    }
}
