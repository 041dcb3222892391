package com.esri.core.tasks.ags.geotrigger.params;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.JsonUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Base class upon which all Geotrigger parameters build.  
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public abstract class GeotriggerParametersBase {
	
	/**
	 * This is a field annotation that prevents a field from being included in the equals and hash code methods.
	 * 
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface NonComparableField {	
	}

	public GeotriggerParametersBase() {
	} 
	
	/**
	 * The result has the shape {"arcjson": value}, where the value is the geometry after passing
	 * through JsonUtil.toJson, createParser and parseUnknownObject.
	 */
	protected JsonNode parseGeometry(final Object geometry) throws Exception {
		final ObjectNode node = new ObjectMapper().createObjectNode();
		node.put("arcjson", JsonUtil.parseUnknownObject(JsonUtil.createParser(JsonUtil.toJson(geometry))));
		return node;
	}

	/**
	 * A Geometry argument picks this overload over the Object one. A null spatial reference is
	 * passed, and the JSON text is stored under "arcjson".
	 */
	protected JsonNode parseGeometry(final Geometry geometry) throws Exception {
		final ObjectNode node = new ObjectMapper().createObjectNode();
		final String json = GeometryEngine.geometryToJson(null, geometry);
		final JsonNode newValue = JsonUtil.parseUnknownObject(JsonUtil.createParser(json));
		node.put("arcjson", newValue);
		return node;
	}

	/**
	 * Y is passed as latitude and X as longitude, matching the GeotriggerPoint parameter order.
	 * The result is not wrapped under "arcjson".
	 */
	protected JsonNode parseGeometry(final Point geom, final float distance) throws Exception {
		final String geoPoint = JsonUtil.toJson(new GeotriggerPoint(
				geom.getY(), geom.getX(), distance));
		return JsonUtil.parseUnknownObject(JsonUtil.createParser(geoPoint));
	}
	
	/**
	 * Returns a formatted json object from the class.
	 * 
	 * @return JSON string of the object.
	 * @throws Exception a JSON mapping exception is thrown
	 */
	public String toJson() throws Exception {
		return JsonUtil.toJson(this);
	}

	/**
	 * Only the fields declared by the runtime class are compared, and inherited fields are not.
	 * The classes must match exactly, so a subclass instance never equals a parent instance.
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean equal = true;
		if (this == obj) {
			equal = true;
		} else if (obj == null || getClass() != obj.getClass()) {
			equal = false;
		} else {
			final Field[] declaredFields = this.getClass().getDeclaredFields();
			for (Field f : declaredFields) {
				f.setAccessible(true);
				if (!f.isAnnotationPresent(NonComparableField.class)) {
					try {
						final Object value = f.get(this);
						final Object valueObj = f.get(obj);
						// Covers both the same reference and the case where both values are null.
						if(value == valueObj) {
							continue;
						}
						// True only when exactly one of the two values is null.
						if(value == null ^ valueObj == null) {
							return false;
						}
						// Arrays are compared by content, so two String[] holding {"a","b"} are
						// equal.
						if(value.getClass().isArray() && valueObj.getClass().isArray()) {
							if(!Arrays.deepEquals((Object[])value, (Object[])valueObj)) {
								return false;
							}
						} else if(!value.equals(valueObj)) {
							return false;
						}
					} catch (IllegalAccessException e) {
					}
				}
				f.setAccessible(false);
			}
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Each field folds in as result * 257 plus its hash, with null counting as 0. For example,
		// field hashes 3 and 5 give (257 + 3) * 257 + 5 = 66825.
		final int prime = 257;
		int result = 1;
		Field[] declaredFields = this.getClass().getDeclaredFields();
		for (Field f : declaredFields) {
			f.setAccessible(true);
			if (!f.isAnnotationPresent(NonComparableField.class)) {
				try {
					Object value = f.get(this);
					result = prime * result + (value == null ? 0
							: value instanceof Object[] ? Arrays.deepHashCode((Object[]) value) : value.hashCode());
				} catch (IllegalAccessException e) {
				}
			}
			f.setAccessible(false);
		}
		return result;
	}
	
	/**
	 * Serializes a point with a distance into a JSON format when the instance is marshalled.
	 * 
	 */
	static final class GeotriggerPoint {
		
		/**
		 * The getters expose latitude, longitude and distance, and these are the values read when
		 * the point is serialized.
		 */
		private double latitude;
		private double longitude;
		private float distance;
		
		GeotriggerPoint(double latitude, double longitude, float distance) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.distance = distance;
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double lat) {
			this.latitude = lat;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double lng) {
			this.longitude = lng;
		}

		public float getDistance() {
			return distance;
		}

		public void setDistance(float distance) {
			this.distance = distance;
		}
		
	}

}
