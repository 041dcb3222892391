package com.esri.core.internal.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates of attribute values as epoch milliseconds, and as ISO-8601 timestamps.
 */
public class DateUtil {

	/**
	 * A number is taken as milliseconds already; a Date or Calendar gives its time; text is read
	 * as a number or as an ISO-8601 timestamp (2024-05-01T10:00:00Z). Long.MIN_VALUE when the
	 * value holds no date.
	 */
	public static long toMillis(Object value) {
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof Calendar)
			return ((Calendar) value).getTimeInMillis();
		if (value != null) {
			String text = value.toString().trim();
			try {
				return Long.parseLong(text);
			} catch (NumberFormatException e) {
				try {
					return OffsetDateTime.parse(text).toInstant().toEpochMilli();
				} catch (RuntimeException notIso) {
					// no date
				}
			}
		}
		return Long.MIN_VALUE;
	}

	/** A date (epoch milliseconds, Date or Calendar) as an ISO-8601 timestamp; null for null. */
	public static String toTimestamp(Object date) {
		return date == null ? null : Instant.ofEpochMilli(toMillis(date)).toString();
	}
}
