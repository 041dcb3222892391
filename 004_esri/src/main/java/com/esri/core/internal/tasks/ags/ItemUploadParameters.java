/*
 * Holds the file and content type for an item upload, fixed at construction and read by
 * ItemUploadTask through the getters. generateRequestParams returns null instead of a map, so the
 * upload task builds its own requests from these two values.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;

import java.io.File;
import java.util.Map;

public class ItemUploadParameters extends TaskParameters
{
  private static final long serialVersionUID = 1L;
  private File file;
  private String contentType;

  public ItemUploadParameters(File file, String contentType)
  {
    this.file = file;
    this.contentType = contentType;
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

  public File getFile()
  {
    return this.file;
  }

  public String getContentType()
  {
    return this.contentType;
  }
}
