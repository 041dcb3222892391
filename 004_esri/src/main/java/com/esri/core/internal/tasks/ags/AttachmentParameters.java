/*
 * Holds the inputs for attachment requests on one feature: the object id, attachment ids, an
 * optional geodatabase version, and content given as a File or as a stream with its file name and
 * content type. generateRequestParams puts only f=json, the joined attachment ids and the version
 * into the map. The object id and the content stay in fields for callers to read through the
 * getters.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentParameters extends TaskParameters
{
  private static final long serialVersionUID = 1L;
  long objectId;
  long[] attachmentIds;
  File file;
  InputStream stream;
  String fileName;
  String contentType;
  String gdbVersion;

  public long getObjectId()
  {
    return this.objectId;
  }

  public void setObjectId(long objectId)
  {
    this.objectId = objectId;
  }

  public long[] getAttachmentIds()
  {
    return this.attachmentIds;
  }

  public void setAttachmentIds(long[] attachmentIds)
  {
    this.attachmentIds = attachmentIds;
  }

  public File getFile()
  {
    return this.file;
  }

  /**
   * Leaves the stream and fileName as they were, so a file and a stream can both be set at once.
   */
  public void setFileAndContentType(File file, String contentType)
  {
    this.file = file;
    this.contentType = contentType;
  }

  public void setStream(InputStream stream, String fileName, String contentType)
  {
    this.stream = stream;
    this.fileName = fileName;
    this.contentType = contentType;
  }

  public InputStream getStream()
  {
    return this.stream;
  }

  public String getContentType()
  {
    return this.contentType;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  public String getGdbVersion()
  {
    return this.gdbVersion;
  }

  public void setGdbVersion(String gdbVersion)
  {
    this.gdbVersion = gdbVersion;
  }

  @Override
  public Map<String, String> generateRequestParams()
    throws Exception
  {
    // The LinkedHashMap keeps insertion order, so f always comes first.
    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    params.put("f", "json");

    // A null or empty array leaves the key out rather than sending an empty value.
    if ((this.attachmentIds != null) && (this.attachmentIds.length > 0))
    {
      params.put("attachmentIds", joinAttachmentIds(this.attachmentIds));
    }

    // An empty version string is treated like null and left out.
    if ((this.gdbVersion != null) && (this.gdbVersion.length() > 0))
    {
      params.put("gdbVersion", this.gdbVersion);
    }
    return params;
  }

  String joinAttachmentIds(long[] attachmentIds)
    throws Exception
  {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (long attachmentId : attachmentIds)
    {
      // Negative ids are dropped, so {3, -1, 7} yields "3,7". If every id is negative the result
      // is "", which is still put in the map because the array itself was non-empty.
      if (attachmentId < 0L) {
        continue;
      }
      if (first)
      {
        sb.append(attachmentId);
        first = false;
      }
      else
      {
        sb.append(',');
        sb.append(attachmentId);
      }
    }
    return sb.toString();
  }

  @Override
  public boolean validate()
  {
    return true;
  }
}
