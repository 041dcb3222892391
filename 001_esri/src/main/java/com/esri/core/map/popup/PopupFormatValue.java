package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.text.ParseException;

public abstract class PopupFormatValue
{
  /*
   * Abstract method. Based on different input types, it will generate the correct
   * formatted string.
   * 
   * @param value input object.
   * @return formatted value string.
   */
  public abstract String formattedValue(Object value) throws ParseException;

  /**
   * The format of a number field that has none: the default locale's number format.
   */
  public static PopupFormatValue defaultFormat() {
    return new PopupNumberFormatValue();
  }

  /**
   * The format of a read-only id field: whole numbers without digit grouping.
   */
  public static PopupFormatValue readOnlyFormat() {
    return new PopupNumberFormatValue(0, false);
  }

  /**
   * The parser must sit on an object start. The first recognized key picks the subclass:
   * dateFormat gives a date format, while places or digitSeparator give a number format. The
   * result is null when no such key appears.
   */
  public static PopupFormatValue fromJson(JsonParser jp) throws Exception {
    PopupFormatValue formatValue = null;
    
    if (!JsonUtil.isObjectStart(jp)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }
    
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      jp.nextToken();
      if("dateFormat".equals(name)) {
        // The text is upper-cased and must then equal a DATE_FORMAT name, for example "shortDate"
        // becomes SHORTDATE. Otherwise valueOf throws IllegalArgumentException.
        formatValue = new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.valueOf(jp.getText().toUpperCase()));
      }
      else if ("places".equals(name)) {
        // places and digitSeparator fill the same instance, so both settings end up on one number
        // format.
        if (formatValue == null) {
          formatValue = new PopupNumberFormatValue();
        }
        if (formatValue instanceof PopupNumberFormatValue) {
          ((PopupNumberFormatValue)formatValue).setPlaces(jp.getIntValue());
        }
      }
      else if ("digitSeparator".equals(name)) {
        if (formatValue == null) {
          formatValue = new PopupNumberFormatValue();
        }
        if (formatValue instanceof PopupNumberFormatValue) {
          ((PopupNumberFormatValue)formatValue).setDigitSeparator(jp.getBooleanValue());
        }
      }
      else {
        jp.skipChildren();
      }
    }

    return formatValue;
  }
}
