/*
 * Holds a geoprocessing date as a Calendar and converts it to and from epoch milliseconds.
 * generateValueParams writes getTimeInMillis as decimal text, and fromJson builds a Calendar from
 * the parser's long value.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Calendar;

import org.codehaus.jackson.JsonParser;

/** Geoprocessing date parameter; the REST form is milliseconds since the epoch. */
public class GPDate extends GPParameter {
  private static final long serialVersionUID = 1L;
  private Calendar value;

  public GPDate(String paramName) {
    setParamName(paramName);
    dataType = "GPDate";
  }

  public GPDate() {
    this("");
  }

  public Calendar getValue() {
    return value;
  }

  public void setValue(Calendar value) {
    this.value = value;
  }

  @Override
  public String generateValueParams() {
    // No date set gives a null value rather than text.
    return value == null ? null : String.valueOf(value.getTimeInMillis());
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    // A new Calendar, in the default time zone and locale, replaces the old one, so a Calendar
    // passed earlier to setValue is not changed by parsing.
    value = Calendar.getInstance();
    value.setTimeInMillis(jp.getValueAsLong());
  }
}
