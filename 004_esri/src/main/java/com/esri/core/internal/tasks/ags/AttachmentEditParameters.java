/*
 * Holds the inputs for adding or updating one attachment on a feature: the object id, the
 * attachment id, a name, an optional geodatabase version, and the content as either a File or an
 * InputStream with a content type. Each public constructor sets one content source and passes the
 * ids and name to the private constructor, so the other source stays null.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public class AttachmentEditParameters extends TaskParameters
{
  private static final long serialVersionUID = 1L;
  long objectId;
  long attachmentId;
  File file;
  InputStream stream;
  /**
   * Set only by the stream constructor; with the File constructor it stays null.
   */
  String contentType;
  String name;
  String gdbVersion;

  public AttachmentEditParameters(long objectId, long attachmentId, File file, String name)
  {
    this(objectId, attachmentId, name);
    this.file = file;
  }

  public AttachmentEditParameters(long objectId, long attachmentId, InputStream stream, String contentType, String name)
  {
    this(objectId, attachmentId, name);
    this.stream = stream;
    this.contentType = contentType;
  }

  private AttachmentEditParameters(long objectId, long attachmentId, String name)
  {
    this.objectId = objectId;
    this.attachmentId = attachmentId;
    this.name = name;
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

  /**
   * The name is the only constructor value that can be replaced later, because the ids and content
   * have no setters.
   */
  public void setName(String name)
  {
    this.name = name;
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
    return null;
  }

  @Override
  public boolean validate()
  {
    return true;
  }
}
