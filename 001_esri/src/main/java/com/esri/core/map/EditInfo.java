/*
 * Records who created or edited something and when. It picks a display pattern for that time based
 * on how long ago it was, measured against the current system clock.
 */
package com.esri.core.map;

public class EditInfo
{
  private static final int ONE_MINUTE_IN_MS = 60000;
  private static final int ONE_HOUR_IN_MS = 3600000;
  private static final int ONE_DAY_IN_MS = 86400000;
  private static final int ONE_WEEK_IN_MS = 604800000;
  ACTION_TYPE mAction;
  String mUserId;
  long mDateValue;

  public EditInfo(String userId, long dateVal, ACTION_TYPE action)
  {
    this.mUserId = userId;
    this.mDateValue = dateVal;
    this.mAction = action;
  }

  public ACTION_TYPE getAction()
  {
    return this.mAction;
  }

  public String getUserId()
  {
    return this.mUserId;
  }

  public long getDateValue()
  {
    return this.mDateValue;
  }

  public DATE_DISPLAY_PATTERN getDisplayPattern()
  {
    // A date of Long.MIN_VALUE returns SECONDS without reading the clock; the subtraction below
    // would overflow for that value.
    if (this.mDateValue == -9223372036854775808L) {
      return DATE_DISPLAY_PATTERN.SECONDS;
    }

    long currentTimeMS = System.currentTimeMillis();
    DATE_DISPLAY_PATTERN pattern = DATE_DISPLAY_PATTERN.SECONDS;
    long timespan = currentTimeMS - this.mDateValue;
    // Example: a date 90000 ms ago falls in the 60000 to 119999 range and gives MINUTE, two hours
    // ago gives HOURS, and three days ago gives WEEKDAY. A future date gives a negative span and
    // therefore SECONDS.
    if (timespan < 60000L)
      pattern = DATE_DISPLAY_PATTERN.SECONDS;
    else if ((60000L <= timespan) && (timespan < 120000L))
      pattern = DATE_DISPLAY_PATTERN.MINUTE;
    else if (timespan < 3600000L)
      pattern = DATE_DISPLAY_PATTERN.MINUTES;
    else if ((3600000L <= timespan) && (timespan < 7200000L))
      pattern = DATE_DISPLAY_PATTERN.HOUR;
    else if (timespan < 86400000L)
      pattern = DATE_DISPLAY_PATTERN.HOURS;
    else if ((86400000L <= timespan) && (timespan < 604800000L))
      pattern = DATE_DISPLAY_PATTERN.WEEKDAY;
    else {
      pattern = DATE_DISPLAY_PATTERN.FULL;
    }

    return pattern;
  }

  public static enum DATE_DISPLAY_PATTERN
  {
    MINUTE, 
    MINUTES, 
    SECONDS, 
    HOUR, 
    HOURS, 
    WEEKDAY, 
    FULL;
  }

  public static enum ACTION_TYPE
  {
    CREATION, 
    EDIT;
  }
}
