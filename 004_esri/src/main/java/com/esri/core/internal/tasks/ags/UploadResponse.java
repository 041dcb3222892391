/*
 * Parses an upload reply object into a response: a top-level success boolean and an item object
 * holding itemID, itemName, description, date, committed and serviceName. Unknown fields at either
 * level are skipped. Fields absent from the reply keep their defaults: success and committed
 * false, date 0, and the strings null.
 */
package com.esri.core.internal.tasks.ags;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UploadResponse
{
  private boolean success = false;
  private String itemId;
  private String itemName;
  private String itemDesc;
  private long date;
  private boolean committed = false;
  private String serviceName;

  public static UploadResponse fromJson(JsonParser parser)
    throws JsonParseException, IOException
  {
    // The parser must already sit on the object's opening brace; otherwise null is returned and no
    // token is consumed.
    if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }
    UploadResponse response = new UploadResponse();

    while (parser.nextToken() != JsonToken.END_OBJECT)
    {
      String fieldName = parser.getCurrentName();
      // Advances from the field name to its value before the value is read.
      parser.nextToken();

      if ("success".equals(fieldName))
      {
         response.success = parser.getBooleanValue();
      }      else if ("item".equals(fieldName))
      {
        // The fields of item are read only when its value is an object.
        if (parser.getCurrentToken() == JsonToken.START_OBJECT)
        {
          while (parser.nextToken() != JsonToken.END_OBJECT)
          {
            fieldName = parser.getCurrentName();
            parser.nextToken();

            // Matched on "itemID" with exactly that case, and the value is kept as text.
            if ("itemID".equals(fieldName))
            {
              response.itemId = parser.getText();
            }
            else if ("itemName".equals(fieldName))
            {
              // A JSON null leaves itemName null instead of storing the text "null".
              if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                response.itemName = parser.getText();
              }
            }
            else if (("description".equals(fieldName)) && (parser.getCurrentToken() != JsonToken.VALUE_NULL))
            {
              // A null description or serviceName fails the outer test and falls to the last
              // branch, where skipChildren does nothing for a null.
              if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                response.itemDesc = parser.getText();
              }
            }
            else if ("date".equals(fieldName))
            {
              response.date = parser.getLongValue();
            }
            else if ("committed".equals(fieldName))
            {
              response.committed = parser.getBooleanValue();
            }
            else if (("serviceName".equals(fieldName)) && (parser.getCurrentToken() != JsonToken.VALUE_NULL))
            {
              if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                response.serviceName = parser.getText();
              }
            }
            else
            {
              // Any other item field is skipped whole, including a nested object or array.
              parser.skipChildren();
            }
          }
        }
      }
      else
      {
        // Top-level fields other than success and item are skipped, with their nested content.
        parser.skipChildren();
      }
    }
    return response;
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
