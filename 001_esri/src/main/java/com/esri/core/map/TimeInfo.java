package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;

/**
 * The time information of a time-aware service or layer, as its "timeInfo" JSON has it: the time
 * extent of its data and the fields that hold each feature's time.
 */
public class TimeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	TimeExtent timeExtent;
	String startTimeField;
	String endTimeField;
	String trackIdField;

	public TimeExtent getTimeExtent() {
		return timeExtent;
	}

	public String getStartTimeField() {
		return startTimeField;
	}

	public String getEndTimeField() {
		return endTimeField;
	}

	public String getTrackIdField() {
		return trackIdField;
	}

	/**
	 * Returns null unless the parser is on the time info's START_OBJECT.
	 */
	public static TimeInfo fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		TimeInfo info = new TimeInfo();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("timeExtent".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				jp.nextToken();
				long start = jp.getLongValue();
				jp.nextToken();
				long end = jp.getLongValue();
				jp.nextToken();
				info.timeExtent = new TimeExtent(start, end);
			} else if ("startTimeField".equals(name)) {
				info.startTimeField = jp.getText();
			} else if ("endTimeField".equals(name)) {
				info.endTimeField = jp.getText();
			} else if ("trackIdField".equals(name)) {
				info.trackIdField = jp.getText();
			} else {
				jp.skipChildren();
			}
		}
		return info;
	}
}
