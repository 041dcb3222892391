/*
 * Reads a geoprocessing service description. fromUrl fetches the JSON with credentials that
 * CredentialCache gives for that URL, then passes the parser to fromJson. fromJson walks the
 * top-level object and keeps the description, task names, execution type, result map server name
 * and record limit. Unknown members are skipped, and fields absent from the JSON stay null, empty
 * or zero.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** Description of a geoprocessing service (…/GPServer): its tasks and how they run. */
public class GPServiceInfo {
  private String serviceDescription;
  /**
   * Starts empty rather than null, so a service listing no tasks still gives an array to loop
   * over.
   */
  private String[] tasks = new String[0];
  private GPTaskInfo.ExecutionType executionType;
  private String resultMapServerName;
  private int maximumRecords;

  public String getServiceDescription() {
    return serviceDescription;
  }

  public String[] getTasks() {
    return tasks;
  }

  public GPTaskInfo.ExecutionType getExecutionType() {
    return executionType;
  }

  public String getResultMapServerName() {
    return resultMapServerName;
  }

  public int getMaximumRecords() {
    return maximumRecords;
  }

  public static GPServiceInfo fromUrl(String url, UserCredentials credentials) throws Exception {
    return fromJson(JsonRequestHandler.fetchJson(url, null,
        CredentialCache.forService(url, credentials)));
  }

  public static GPServiceInfo fromJson(JsonParser jp) throws Exception {
    // A fresh parser is moved onto its first token, which is expected to be the opening brace. A
    // parser already positioned is used as it is.
    if (jp.getCurrentToken() == null) {
      jp.nextToken();
    }
    GPServiceInfo info = new GPServiceInfo();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      if ("serviceDescription".equals(key)) {
        info.serviceDescription = jp.getText();
      } else if ("tasks".equals(key) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> list = new ArrayList<String>();
        // Every element up to END_ARRAY is taken as text, so ["Buffer","Clip"] gives two task
        // names.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          list.add(jp.getText());
        }
        info.tasks = list.toArray(new String[0]);
      } else if ("executionType".equals(key)) {
        info.executionType = GPTaskInfo.ExecutionType.fromString(jp.getText());
      } else if ("resultMapServerName".equals(key)) {
        info.resultMapServerName = jp.getText();
      } else if ("maximumRecords".equals(key)) {
        // Stays 0 when the member is absent.
        info.maximumRecords = jp.getValueAsInt();
      } else {
        jp.skipChildren();
      }
    }
    return info;
  }
}
