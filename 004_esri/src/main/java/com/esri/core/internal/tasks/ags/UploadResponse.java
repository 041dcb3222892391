package com.esri.core.internal.tasks.ags;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parsed reply of the upload endpoints. Success and committed stay false unless the reply sets
 * them.
 */
public class UploadResponse
{
  private boolean success = false;
  private String itemId;
  private String itemName;
  private String itemDesc;
  private long date;
  private boolean committed = false;
  private String serviceName;

  public static UploadResponse fromJson(JsonParser paramJsonParser)
    throws JsonParseException, IOException
  {
    // The parser must already sit on the object start. Otherwise null is returned and no token is
    // consumed.
    if (paramJsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }
    UploadResponse localUploadResponse = new UploadResponse();

    while (paramJsonParser.nextToken() != JsonToken.END_OBJECT)
    {
      String str = paramJsonParser.getCurrentName();
      // Moves onto the value so getters and skipChildren act on it.
      paramJsonParser.nextToken();

      if ("success".equals(str))
      {
         localUploadResponse.success = paramJsonParser.getBooleanValue();
      }      else if ("item".equals(str))
      {
        // Only an object value for "item" is read field by field.
        if (paramJsonParser.getCurrentToken() == JsonToken.START_OBJECT)
        {
          while (paramJsonParser.nextToken() != JsonToken.END_OBJECT)
          {
            str = paramJsonParser.getCurrentName();
            paramJsonParser.nextToken();

            if ("itemID".equals(str))
            {
              localUploadResponse.itemId = paramJsonParser.getText();
            }
            else if ("itemName".equals(str))
            {
              // A JSON null leaves the field null, so the field does not hold the text of the null
              // token.
              if (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                localUploadResponse.itemName = paramJsonParser.getText();
              }
            }
            else if (("description".equals(str)) && (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL))
            {
              if (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                localUploadResponse.itemDesc = paramJsonParser.getText();
              }
            }
            else if ("date".equals(str))
            {
              localUploadResponse.date = paramJsonParser.getLongValue();
            }
            else if ("committed".equals(str))
            {
              localUploadResponse.committed = paramJsonParser.getBooleanValue();
            }
            else if (("serviceName".equals(str)) && (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL))
            {
              if (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                localUploadResponse.serviceName = paramJsonParser.getText();
              }
            }
            else
            {
              // Unknown fields inside "item", including nested objects or arrays, are skipped
              // whole.
              paramJsonParser.skipChildren();
            }
          }
        }
      }
      else
      {
        // Top-level fields other than "success" and "item" are skipped the same way.
        paramJsonParser.skipChildren();
      }
    }
    return localUploadResponse;
  }

  public boolean isSuccess()
  {
    return this.success;
  }

  public String getItemId()
  {
    return this.itemId;
  }

  public String getItemName()
  {
    return this.itemName;
  }

  public String getItemDesc()
  {
    return this.itemDesc;
  }

  public long getDate()
  {
    return this.date;
  }

  public boolean isCommitted()
  {
    return this.committed;
  }

  public String getServiceName()
  {
    return this.serviceName;
  }
}
