/*
 * Holds one portal folder: its id, title, owner name and creation time. Instances are built either
 * through the public constructor or by fromJson, which reads a JSON object field by field. Unknown
 * fields are skipped, and missing ones stay null or 0. equals and hashCode cover the same four
 * fields, so folders with equal data compare equal and hash alike.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalFolder {
  
  private String folderId;
  private String title;
  private String username;
  private long   created;

  /**
   * Used only by fromJson, which fills the fields afterwards.
   */
  PortalFolder() {
  }
    
  public PortalFolder(String folderId, String title, String username,
                long created) {
    super();
    this.folderId = folderId;
    this.title = title;
    this.username = username;
    this.created = created;
  }

  /**
   * Returns null when the parser is not at the start of an object. Otherwise it reads up to the
   * matching END_OBJECT and leaves the parser there.
   */
  public static PortalFolder fromJson(JsonParser jp) throws Exception {
    if(!JsonUtil.isObjectStart(jp))
      return null;

    
    PortalFolder folder = new PortalFolder();
    // The feature stays enabled on the caller's parser after this method returns.
    jp.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

    // Iterate through object fields:
    while(jp.nextToken() != JsonToken.END_OBJECT){

      String currentName = jp.getCurrentName();
      jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
      if(currentName.equals("id")){
        folder.folderId = jp.getText();
      }
      else if(currentName.equals("title")){
        folder.title = jp.getText();
      }
      else if(currentName.equals("username")){
        folder.username = jp.getText();       
      }
      else if(currentName.equals("created")){
        // Read as a number, so a non-numeric "created" value throws to the caller.
        folder.created = jp.getLongValue();
      }

      else{
        // Nested objects or arrays under unknown names are skipped whole; for a scalar value this
        // has no effect.
        jp.skipChildren();
      }
    }
    
    return folder;
  }

  /**
   * The unique identifier of the folder.
   */
  public String getFolderId() {
    return folderId;
  }

  public String getTitle() {
    return title;
  }

  /**
   * The username of the owner of the folder.
   */
  public String getUsername() {
    return username;
  }

  /**
   * The date and time the folder was created.
   */
  public long getCreated() {
    return created;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit time into an int by XORing its high half into its low half. With every
    // field null or 0, the steps give 31, 961, 29791 and finally 923521.
    result = prime * result + (int) (created ^ (created >>> 32));
    result = prime * result
        + ((folderId == null) ? 0 : folderId.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    result = prime * result
        + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null) {
      return false;
    }
    // The instanceof check lets a subclass instance equal a PortalFolder with the same fields.
    if (!(obj instanceof PortalFolder)) {
      return false;
    }
    PortalFolder other = (PortalFolder) obj;
    if (created != other.created)
      return false;
    if (folderId == null) {
      if (other.folderId != null)
        return false;
    } else if (!folderId.equals(other.folderId))
      return false;
    if (title == null) {
      if (other.title != null)
        return false;
    } else if (!title.equals(other.title))
      return false;
    if (username == null) {
      if (other.username != null)
        return false;
    } else if (!username.equals(other.username))
      return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PortalFolder [folderId=");
    builder.append(folderId);
    builder.append(", title=");
    builder.append(title);
    builder.append(", username=");
    builder.append(username);
    builder.append(", created=");
    builder.append(created);
    builder.append("]");
    return builder.toString();
  }
}
