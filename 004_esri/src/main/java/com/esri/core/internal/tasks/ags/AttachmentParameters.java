package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters for attachment operations. Only ids and the version go into the request map; the file
 * or stream and the content type are read through the getters.
 */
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

  public void setObjectId(long paramLong)
  {
    this.objectId = paramLong;
  }

  public long[] getAttachmentIds()
  {
    return this.attachmentIds;
  }

  public void setAttachmentIds(long[] paramArrayOfLong)
  {
    this.attachmentIds = paramArrayOfLong;
  }

  public File getFile()
  {
    return this.file;
  }

  /**
   * Sets the file and content type together. The stream and file name keep their earlier values.
   */
  public void setFileAndContentType(File paramFile, String paramString)
  {
    this.file = paramFile;
    this.contentType = paramString;
  }

  /**
   * Sets the stream, its file name and its content type in one call. An earlier file stays set.
   */
  public void setStream(InputStream paramInputStream, String paramString1, String paramString2)
  {
    this.stream = paramInputStream;
    this.fileName = paramString1;
    this.contentType = paramString2;
  }

  public InputStream getStream()
  {
    return this.stream;
  }

  public String getContentType()
  {
    return this.contentType;
  }

  public void setFileName(String paramString)
  {
    this.fileName = paramString;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public void setContentType(String paramString)
  {
    this.contentType = paramString;
  }

  public String getGdbVersion()
  {
    return this.gdbVersion;
  }

  public void setGdbVersion(String paramString)
  {
    this.gdbVersion = paramString;
  }

  @Override
  public Map<String, String> generateRequestParams()
    throws Exception
  {
    LinkedHashMap<String, String> localLinkedHashMap = new LinkedHashMap<String, String>();
    localLinkedHashMap.put("f", "json");

    // A null or empty id array adds no attachmentIds entry.
    if ((this.attachmentIds != null) && (this.attachmentIds.length > 0))
    {
      localLinkedHashMap.put("attachmentIds", joinAttachmentIds(this.attachmentIds));
    }

    // An empty version string is treated as unset.
    if ((this.gdbVersion != null) && (this.gdbVersion.length() > 0))
    {
      localLinkedHashMap.put("gdbVersion", this.gdbVersion);
    }
    return localLinkedHashMap;
  }

  /**
   * Joins the ids with commas and drops negatives. For example, {4, -1, 9} gives "4,9", and an
   * all-negative array gives an empty string.
   */
  String joinAttachmentIds(long[] paramArrayOfLong)
    throws Exception
  {
    StringBuilder localStringBuilder = new StringBuilder();
    boolean i = true;
    for (long l : paramArrayOfLong)
    {
      if (l < 0L) {
        continue;
      }
      if (i)
      {
        localStringBuilder.append(l);
        i = false;
      }
      else
      {
        localStringBuilder.append(',');
        localStringBuilder.append(l);
      }
    }
    return localStringBuilder.toString();
  }

  @Override
  public boolean validate()
  {
    return true;
  }
}
