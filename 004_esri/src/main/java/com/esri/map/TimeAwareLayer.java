/*
 * Declares what a layer exposes about time: whether it is time-aware, its time info and current
 * extent.
 */
package com.esri.map;

import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;

public interface TimeAwareLayer {
	public boolean isTimeAware();
	public TimeExtent getCurrentTimeExtent();
	public void setCurrentTimeExtent(TimeExtent currentTimeExtent);
	public TimeInfo getTimeInfo();
}
