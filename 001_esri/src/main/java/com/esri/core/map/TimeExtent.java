package com.esri.core.map;

import java.io.Serializable;

/**
 * A span of time, from its start to its end in milliseconds since the epoch, as a service's
 * "timeExtent" JSON ([start, end]) gives it.
 */
public class TimeExtent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long startTime;
	private final long endTime;

	public TimeExtent(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		return "TimeExtent [startTime=" + startTime + ", endTime=" + endTime + "]";
	}
}
