package com.esri.core.tasks.ags.geotrigger.params;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

import java.util.Locale;

/**
 * Contains constants for the geotrigger parameters. Used as a repository of
 * constants for the geotrigger model.
 * 
 */
public final class GeotriggerParamConstants {

	/**
	 * This class should not be instantiated.
	 */
	private GeotriggerParamConstants() {
	}
	
	/**
	 * The tracking profile descriptor which allows the user to the get the models that can be traversed in
	 * the geotrigger service.
	 * 
	 */
	public enum TrackingProfile {
		OFF, ROUGH, ADAPTIVE, FINE;

		/**
		 * For every constant, toString gives the same lowercase text as toJson. The default branch
		 * is reached only by a constant added without its own case, and it then returns the
		 * uppercase name. Add a case for each new constant.
		 */
		@Override
		public String toString() {
			final String value;
			switch(this) {
				case OFF: {
					value = "off"; break;
				}
				case ROUGH: {
					value = "rough"; break;
				}
				case ADAPTIVE: {
					value = "adaptive"; break;
				}
				case FINE: {
					value = "fine"; break;
				}
				default: {
					value = this.name();
				}
			}
			return value;
		}

		/**
		 * This is the form written to JSON, for example ROUGH becomes "rough".
		 */
		@JsonValue
		public String toJson() {
			return this.name().toLowerCase(Locale.ROOT);
		}

		/**
		 * The input is upper-cased before lookup, so "Fine" and "fine" both map to FINE. Unknown
		 * text makes valueOf throw IllegalArgumentException, and null text throws
		 * NullPointerException.
		 */
		@JsonCreator
		public static TrackingProfile fromJson(final String text) {
			return TrackingProfile.valueOf(text.toUpperCase(Locale.ROOT));
		}
	}
	
	/**
	 * The trigger direction descriptor which allows user to get the possible direction states of a condition,
	 * for instance when a device enters, leaves or dwells within a specific geometry.
	 * 
	 */
	public enum TriggerDirection {
		ENTER, LEAVE, DWELL;

		@Override
		public String toString() {
			final String value;
			switch(this) {
				case ENTER: {
					value = "enter"; break;
				}
				case LEAVE: {
					value = "leave"; break;
				}
				case DWELL: {
					value = "dwell"; break;
				}
				default: {
					value = this.name();
				}
			}
			return value;
		}

		/**
		 * Written as the lowercase name, for example DWELL becomes "dwell".
		 */
		@JsonValue
		public String toJson() {
			return this.name().toLowerCase();
		}

		/**
		 * Matching ignores case. Text that names no constant throws IllegalArgumentException.
		 */
		@JsonCreator
		public static TriggerDirection fromJson(final String text) {
			return TriggerDirection.valueOf(text.toUpperCase());
		}
	}
	
	/**
	 * The type of string representation of the absolute bounding box.
	 * Allowed values: {@link BoundingBoxReturnType#ARCJSON BoundingBoxReturnType.ARCJSON} or {@link BoundingBoxReturnType#GEOJSON BoundingBoxReturnType.GEOJSON}
	 * The returned result JSON will also include the bounding box in the format specified by this parameter
	 * If not specified, no absolute bounding box is returned.
	 */
	public enum BoundingBoxReturnType {
		ARCJSON, GEOJSON;

		@Override
		public String toString() {
			final String value;
			switch(this) {
				case ARCJSON: {
					value = "arcjson"; break;
				}
				case GEOJSON: {
					value = "geojson"; break;
				}
				default: {
					value = this.name();
				}
			}
			return value;
		}

		/**
		 * Written as the lowercase name, for example GEOJSON becomes "geojson".
		 */
		@JsonValue
		public String toJson() {
			return this.name().toLowerCase();
		}

		/**
		 * Matching ignores case. Text that names no constant throws IllegalArgumentException.
		 */
		@JsonCreator
		public static BoundingBoxReturnType fromJson(final String text) {
			return BoundingBoxReturnType.valueOf(text.toUpperCase());
		}
	}
	
}
