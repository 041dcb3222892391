/*
 * Represents one service message as a type and description pair, and reads arrays of them from
 * JSON. The private fields are set only in arrayFromJson, which GPJobResource and GPResultResource
 * call for their messages member.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** A message of a geoprocessing request: {"type":"esriJobMessageTypeInformative","description":..}. */
public class GPMessage implements Serializable {
  private static final long serialVersionUID = 1L;
  private String type;
  private String description;

  public String getType() {
    return type;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    // Null parts print as "null", so a message with no type and description done gives "null:
    // done".
    return type + ": " + description;
  }

  /** Reads a JSON array of messages, the parser positioned on its START_ARRAY. */
  static GPMessage[] arrayFromJson(JsonParser jp) throws Exception {
    ArrayList<GPMessage> list = new ArrayList<GPMessage>();
    // A value that is not an array, such as null, is skipped and gives an empty array, not null.
    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
      jp.skipChildren();
      return new GPMessage[0];
    }
    // The loop stops at the first token that is not START_OBJECT. For an array of objects, that
    // token is the array's END_ARRAY.
    while (jp.nextToken() == JsonToken.START_OBJECT) {
      GPMessage m = new GPMessage();
      // Members absent from an object leave that field null; unknown members are skipped whole.
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String key = jp.getCurrentName();
        jp.nextToken();
        if ("type".equals(key)) {
          m.type = jp.getText();
        } else if ("description".equals(key)) {
          m.description = jp.getText();
        } else {
          jp.skipChildren();
        }
      }
      list.add(m);
    }
    return list.toArray(new GPMessage[0]);
  }
}
