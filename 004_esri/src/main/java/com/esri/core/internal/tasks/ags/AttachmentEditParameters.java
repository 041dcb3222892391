package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * Parameters for replacing one attachment from either a file or a stream. generateRequestParams
 * returns null, so values are read through the getters.
 */
public class AttachmentEditParameters extends TaskParameters
{
  private static final long serialVersionUID = 1L;
  long objectId;
  long attachmentId;
  File file;
  InputStream stream;
  String contentType;
  String name;
  String gdbVersion;

  /**
   * The string here is the attachment name. The content type is left unset.
   */
  public AttachmentEditParameters(long paramLong, long paramLong2, File paramFile, String paramString)
  {
    this(paramLong, paramLong2, paramString);
    this.file = paramFile;
  }

  /**
   * The first string is the content type and the second is the name.
   */
  public AttachmentEditParameters(long paramLong1, long paramLong2, InputStream paramInputStream, String paramString1, String paramString2)
  {
    this(paramLong1, paramLong2, paramString2);
    this.stream = paramInputStream;
    this.contentType = paramString1;
  }

  /**
   * Shared by both public constructors; it sets the ids and the name only.
   */
  private AttachmentEditParameters(long paramLong1, long paramLong2, String paramString)
  {
    this.objectId = paramLong1;
    this.attachmentId = paramLong2;
    this.name = paramString;
  }

  public long getObjectId()
  {
    return this.objectId;
  }

  public long getAttachmentId()
  {
    return this.attachmentId;
  }

  public File getFile()
  {
    return this.file;
  }

  public InputStream getStream()
  {
    return this.stream;
  }

  public String getName()
  {
    return this.name;
  }

  public String getContentType()
  {
    return this.contentType;
  }

  public void setName(String paramString)
  {
    this.name = paramString;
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
    return null;
  }

  @Override
  public boolean validate()
  {
    return true;
  }
}
