/*
 * Reads suggest answers into a list of text, magic key and collection flag. Only the top-level
 * "suggestions" array is read, one result per object element. An answer without that array gives
 * an empty list.
 */
package com.esri.core.tasks.geocode;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** A suggested completion of a partial address: {"suggestions":[{"text","magicKey","isCollection"}]}. */
public class LocatorSuggestionResult {
  private String text;
  private String magicKey;
  private boolean collection;

  public String getText() {
    return text;
  }

  public String getMagicKey() {
    return magicKey;
  }

  public boolean isCollection() {
    return collection;
  }

  public static List<LocatorSuggestionResult> fromJson(JsonParser jp) throws Exception {
    List<LocatorSuggestionResult> list = new ArrayList<LocatorSuggestionResult>();
    // When the parser has not started yet, this step moves it onto the opening object. When it is
    // already on the object, it is used as it is.
    if (jp.getCurrentToken() == null) {
      jp.nextToken();
    }
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      // A "suggestions" value that is not an array is skipped like any other key.
      if ("suggestions".equals(key) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
        while (jp.nextToken() == JsonToken.START_OBJECT) {
          LocatorSuggestionResult s = new LocatorSuggestionResult();
          while (jp.nextToken() != JsonToken.END_OBJECT) {
            String k = jp.getCurrentName();
            jp.nextToken();
            if ("text".equals(k)) {
              s.text = jp.getText();
            } else if ("magicKey".equals(k)) {
              s.magicKey = jp.getText();
            } else if ("isCollection".equals(k)) {
              // A missing isCollection leaves the flag false.
              s.collection = jp.getValueAsBoolean();
            } else {
              jp.skipChildren();
            }
          }
          list.add(s);
        }
      } else {
        jp.skipChildren();
      }
    }
    return list;
  }
}
