package com.esri.core.map.popup;

import java.text.NumberFormat;

/**
 * Formats numbers with a NumberFormat whose fraction digits and grouping are set by places and
 * digitSeparator.
 */
public class PopupNumberFormatValue extends PopupFormatValue
{
  NumberFormat numberFormat = null;

  /**
   * Builds a PopupNumberFormatValue with default number format.
   */
  public PopupNumberFormatValue()
  {
    // getInstance uses the default locale, so the grouping and decimal separators follow that
    // locale.
    this.numberFormat = NumberFormat.getInstance();
  }

  /**
   * Builds a PopupNumberFormatValue with specified number format.
   * 
   * @param places int.
   * @param digitSeparator boolean.
   */
  public PopupNumberFormatValue(int places, boolean digitSeparator)
  {
    this();
    this.numberFormat.setGroupingUsed(digitSeparator);
    // places is the maximum number of fraction digits, not a fixed count. With places 2, 3.14159
    // gives "3.14" but 2.5 gives "2.5".
    this.numberFormat.setMaximumFractionDigits(places);
  }

  /**
   * Gets the number of decimal places to display for numeric values.
   * 
   * @return int.
   */
  public int getPlaces()
  {
    return this.numberFormat.getMaximumFractionDigits();
  }

  /**
   * Sets the number of decimal places to display for numeric values.
   * 
   * @param places int
   */
  public void setPlaces(int places)
  {
    this.numberFormat.setMaximumFractionDigits(places);
  }

  /**
   * The flag specifying whether to use digit grouping.
   * @return boolean.
   */
  public boolean getDigitSeparator()
  {
    return this.numberFormat.isGroupingUsed();
  }

  /**
   * The flag specifying whether to use digit grouping.
   * 
   * @param digitSeparator boolean, true to use digit grouping; otherwise false.
   */
  public void setDigitSeparator(boolean digitSeparator)
  {
    this.numberFormat.setGroupingUsed(digitSeparator);
  }

  /**
   * Get the PopupNumberFormatValue specific formatted value of input data object.
   * 
   * @param o Object.
   * @return String formatted string.
   */
  @Override
  public String formattedValue(Object o)
  {
    // Non-numbers go through String.valueOf, so null becomes "null", unlike the date format, which
    // gives "".
    if (!(o instanceof Number)) {
      return String.valueOf(o);
    }
    Number number = (Number)o;
    // Whole-valued numbers are formatted as long, so no fraction appears. For example, 1234.0 with
    // grouping on gives "1,234" in an English locale.
    if (number.doubleValue() == number.longValue())
      return this.numberFormat.format(number.longValue());
    else
      return this.numberFormat.format(number.doubleValue());
  }
}
