package com.esri.core.map;

/** A layer whose data have times: it shows the data of a time interval. */
public interface TimeAwareLayer {

  boolean isTimeAware();

  TimeExtent getTimeExtent();

  TimeExtent getTimeInterval();

  void setTimeInterval(TimeExtent timeInterval);

  TimeInfo getTimeInfo();
}
