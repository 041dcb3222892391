package com.esri.core.map.popup;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps a SimpleDateFormat used to turn date values into popup text. The pattern is set either
 * directly or from a DATE_FORMAT constant.
 */
public class PopupDateFormatValue extends PopupFormatValue
{

  SimpleDateFormat dateFormat = null;

  // the format last set by name, for toJson; fromJson upper-cases these JSON names
  DATE_FORMAT dateFormatName;
  private static final String[] JSON_NAMES = { "shortDate", "shortMonthYear", "longMonthDayYear",
      "dayShortMonthYear", "longDate", "shortDateShortTime", "shortDateShortTime24", "longMonthYear", "year" };

  /**
   * Builds a PopupDateFormatValue with default date format.
   */
  public PopupDateFormatValue()
  {
    this.dateFormat = new SimpleDateFormat();
  }

  /**
   * Builds a PopupDateFormatValue with date format specification.
   * 
   * @param format the date format type.
   */
  public PopupDateFormatValue(DATE_FORMAT format)
  {
    // this() must run first so that dateFormat is non-null before setFormat applies a pattern to
    // it.
    this();
    this.setFormat(format);
  }

  /**
   * Get the SimpleDateFormat which is used to format datetime value when used
   * in {@link PopupInfo}.
   * 
   * @return SimpleDateFormat.
   */
  public SimpleDateFormat getFormat()
  {
    return dateFormat;
  }

  /**
   * Set the SimpleDateFormat that is used to format datetime value when used in
   * {@link PopupInfo}.
   * 
   * @param dateFormat the date format.
   */
  public void setFormat(SimpleDateFormat dateFormat)
  {
    this.dateFormat = dateFormat;
  }

  /**
   * Enumerated type of supported datetime format types.
   */
  public static enum DATE_FORMAT
  {
    SHORTDATE, SHORTMONTHYEAR, LONGMONTHDAYYEAR, DAYSHORTMONTHYEAR, LONGDATE, SHORTDATESHORTTIME, SHORTDATESHORTTIME24, LONGMONTHYEAR, YEAR
  };

  /**
   * Set the DATE_FORMAT that is used to format datetime value when used in
   * {@link PopupInfo}.
   * 
   * @param format month day year format
   */
  public void setFormat(DATE_FORMAT format)
  {
    this.dateFormatName = format;
    // Patterns go through applyLocalizedPattern, so their letters are read as localized pattern
    // characters. A null or unmatched format falls through to the final else and throws
    // IllegalArgumentException.
    if (DATE_FORMAT.SHORTDATE.equals(format)) {
      dateFormat.applyLocalizedPattern("MM/dd/yyyy");
    }
    else if (DATE_FORMAT.LONGMONTHDAYYEAR.equals(format)) {
      dateFormat.applyLocalizedPattern("MMMM dd, yyyy");
    }
    else if (DATE_FORMAT.SHORTMONTHYEAR.equals(format)) {
      dateFormat.applyLocalizedPattern("MMM yyyy");
    }
    else if (DATE_FORMAT.DAYSHORTMONTHYEAR.equals(format)) {
      dateFormat.applyLocalizedPattern("dd MMM yyyy");
    }
    else if (DATE_FORMAT.LONGDATE.equals(format)) {
      dateFormat.applyLocalizedPattern("EEEE, MMMM dd, yyyy");
    }
    else if (DATE_FORMAT.SHORTDATESHORTTIME.equals(format)) {
      dateFormat.applyLocalizedPattern("MM/dd/yyyy h:mm a");
    }
    else if (DATE_FORMAT.SHORTDATESHORTTIME24.equals(format)) {
      dateFormat.applyLocalizedPattern("MM/dd/yyyy HH:mm");
    }
    else if (DATE_FORMAT.LONGMONTHYEAR.equals(format)) {
      dateFormat.applyLocalizedPattern("MMMM yyyy");
    }
    else if (DATE_FORMAT.YEAR.equals(format)) {
      dateFormat.applyLocalizedPattern("yyyy");
    }
    else{
      throw new IllegalArgumentException("Invalid format");
    }
  }

  /**
   * Get the formatted value of input data object.
   * 
   * @param o Object.
   * @return String formatted string.
   */
  @Override
  public String formattedValue(Object o)
  {
    // A null value gives an empty string rather than "null".
    if (o == null)
      return "";

    // A Long is read as epoch milliseconds. Any other type that is not a Date, such as a String,
    // is returned unformatted through toString.
    if (o instanceof Long)
      return dateFormat.format(new Date((Long) o));
    else if (o instanceof Date)
      return dateFormat.format((Date) o);

    return o.toString();
  }

  /**
   * The JSON name of the format last set by name ("shortDate", ...), or null.
   */
  String getJsonName()
  {
    return dateFormatName == null ? null : JSON_NAMES[dateFormatName.ordinal()];
  }
}
