/*
 * Parses the response of a synchronous execute into output parameters and messages. Each results
 * element goes through GPParameter.createFromJson, which picks the parameter class, and messages
 * go to GPMessage.arrayFromJson. Both fields stay empty arrays when the response lacks them.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** The response of a synchronous execute: {"results":[parameter..],"messages":[..]}. */
public class GPResultResource {
  private GPParameter[] outputParameters = new GPParameter[0];
  private GPMessage[] messages = new GPMessage[0];

  public GPParameter[] getOutputParameters() {
    return outputParameters;
  }

  public GPMessage[] getMessages() {
    return messages;
  }

  public static GPResultResource fromJson(JsonParser jp) throws Exception {
    // A fresh parser is not advanced here, so the caller must already have moved it onto the
    // opening brace.
    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      throw new EsriServiceException("Unable to parse the response for this execution.");
    }
    GPResultResource res = new GPResultResource();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      // A results value that is not an array falls through to skipChildren below.
      if ("results".equals(key) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<GPParameter> list = new ArrayList<GPParameter>();
        // createFromJson reads a whole element and leaves the parser on its END_OBJECT, so the
        // next nextToken reaches the following element or END_ARRAY.
        while (jp.nextToken() == JsonToken.START_OBJECT) {
          list.add(GPParameter.createFromJson(jp));
        }
        res.outputParameters = list.toArray(new GPParameter[0]);
      } else if ("messages".equals(key)) {
        res.messages = GPMessage.arrayFromJson(jp);
      } else {
        jp.skipChildren();
      }
    }
    return res;
  }
}
