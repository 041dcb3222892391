/*
 * Holds the settings that decide how overlapping rasters are picked and combined, and turns them
 * into a JSON object string. The method and operation fields hold integer codes, with -1 meaning
 * unset, and toJson maps them to the service's names. The other keys come from strings, id arrays
 * and an optional viewpoint point with its spatial reference. Setters write the fields directly,
 * and the copy constructor duplicates the arrays and the viewpoint. equals, hashCode and toString
 * all cover the same ten fields.
 */
package com.esri.core.map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Mosaic rule of Raster objects in an ImageServiceLayer.
 */
public class MosaicRule implements Serializable {
	private static final long serialVersionUID = 1L;
	boolean ascending;
	int[] lockRasterIds;
	/**
	 * -1 means unset, and toJson then writes no mosaicMethod key. Any value outside the METHOD_
	 * constants is also left out, because the switch has no default branch.
	 */
	int method = -1;
	int[] objectIds;
	/**
	 * -1 means unset. The OPERATION_ codes start at 1, so both 0 and -1 produce no mosaicOperation
	 * key in toJson.
	 */
	int operation = -1;
	String sortField;
	String sortValue;
	/**
	 * Serialized only when it is non-null and non-empty, using viewpointSpatialReference as its
	 * spatial reference.
	 */
	Point viewpoint;
	String where;
	SpatialReference viewpointSpatialReference;

	public static final int METHOD_ATTRIBUTE = 1;
	public static final int METHOD_CENTER = 2; 
	public static final int METHOD_LOCKRASTER = 3;
	public static final int METHOD_NADIR = 4;
	public static final int METHOD_NONE = 0;
	public static final int METHOD_NORTHWEST = 5;
	public static final int METHOD_SEAMLINE = 6;
	public static final int METHOD_VIEWPOINT = 7;
	public static final int OPERATION_BLEND = 1;
	public static final int OPERATION_FIRST = 2;
	public static final int OPERATION_LAST = 3;
	public static final int OPERATION_MAX = 4;
	public static final int OPERATION_MEAN = 5;
	public static final int OPERATION_MIN = 6;

	public MosaicRule() {
		super();
	}

	public MosaicRule(MosaicRule other) {
		super();
		// A null argument leaves the defaults in place: no arrays, no strings, and method and
		// operation at -1.
		if (other != null) {
			ascending = other.ascending;
			if (other.lockRasterIds != null) {
				// New arrays are allocated so that later edits to the other rule's id arrays do
				// not leak into this copy.
				lockRasterIds = new int[other.lockRasterIds.length];
				System.arraycopy(other.lockRasterIds, 0, lockRasterIds, 0,
						lockRasterIds.length);
			} else {
				lockRasterIds = null;
			}
			method = other.method;
			if (other.objectIds != null) {
				objectIds = new int[other.objectIds.length];
				System.arraycopy(other.objectIds, 0, objectIds, 0,
						objectIds.length);
			} else {
				objectIds = null;
			}
			operation = other.operation;
			sortField = other.sortField;
			sortValue = other.sortValue;
			// An empty viewpoint is stored as null rather than copied. The copy() result is cast
			// back to Point.
			if (other.viewpoint != null && !other.viewpoint.isEmpty()) {
				this.viewpoint = (Point) other.viewpoint.copy();
			} else {
				viewpoint = null;
			}
			where = other.where;
			// The strings and the spatial reference are shared by reference, not duplicated.
			viewpointSpatialReference = other.viewpointSpatialReference;
		}
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public int[] getLockRasterIds() {
		return lockRasterIds;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show up in this rule, in
	 * equals and in toJson.
	 */
	public void setLockRasterIds(int[] lockRasterIds) {
		this.lockRasterIds = lockRasterIds;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public int[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(int[] objectIds) {
		this.objectIds = objectIds;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;

	}

	public String getSortValue() {
		return sortValue;
	}

	public void setSortValue(String sortValue) {
		this.sortValue = sortValue;
	}

	public Point getViewpoint() {
		return viewpoint;
	}

	public void setViewpoint(Point viewpoint) {
		// Keeps the given Point instance. If it is empty, toJson omits it, just as it does for
		// null.
		this.viewpoint = viewpoint;
	}

	public String getWhere() {
		return where;
	}

	public SpatialReference getViewpointSpatialReference() {
		return viewpointSpatialReference;
	}

	public void setViewpointSpatialReference(
			SpatialReference viewpointSpatialReference) {
		this.viewpointSpatialReference = viewpointSpatialReference;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	/**
	 * Writes keys in a fixed order and skips any value that is unset, with ascending as the only
	 * key always present. A fresh rule therefore yields {"ascending":false}.
	 */
	public String toJson() throws JsonGenerationException, IOException {
		StringWriter writer = new StringWriter();
		MappingJsonFactory factory = new MappingJsonFactory();
		JsonGenerator generator = factory.createJsonGenerator(writer);

		generator.writeStartObject();

		// For example, method 3 writes "mosaicMethod":"esriMosaicLockRaster", while 8 falls
		// through the switch and writes nothing.
		if (method >= 0) {
			switch (method) {
			case METHOD_ATTRIBUTE:
				generator.writeStringField("mosaicMethod",
						"esriMosaicAttribute");
				break;
			case METHOD_CENTER:
				generator.writeStringField("mosaicMethod", "esriMosaicCenter");
				break;
			case METHOD_LOCKRASTER:
				generator.writeStringField("mosaicMethod",
						"esriMosaicLockRaster");
				break;
			case METHOD_NADIR:
				generator.writeStringField("mosaicMethod", "esriMosaicNadir");
				break;
			case METHOD_NONE:
				generator.writeStringField("mosaicMethod", "esriMosaicNone");
				break;
			case METHOD_NORTHWEST:
				generator.writeStringField("mosaicMethod",
						"esriMosaicNorthwest");
				break;
			case METHOD_SEAMLINE:
				generator
						.writeStringField("mosaicMethod", "esriMosaicSeamline");
				break;
			case METHOD_VIEWPOINT:
				generator.writeStringField("mosaicMethod",
						"esriMosaicViewpoint");
				break;
			}
		}

		// where and sortField need a non-empty string. sortValue only needs to be non-null, so an
		// empty sortValue is still written as "".
		if (where != null && where.length() > 0) {
			generator.writeStringField("where", this.where);
		}

		if (sortField != null && sortField.length() > 0) {
			generator.writeStringField("sortField", sortField);
		}

		if (sortValue != null) {
			generator.writeStringField("sortValue", sortValue);
		}

		generator.writeBooleanField("ascending", ascending);

		// writeObjectField serializes the int array through the object codec that
		// MappingJsonFactory attaches to its generators. Ids {1,2} become the JSON array [1,2],
		// and an empty array is omitted.
		if (lockRasterIds != null && lockRasterIds.length > 0) {
			generator.writeObjectField("lockRasterIds", lockRasterIds);
		}

		// Unlike lockRasterIds, the ids are written as one string value. {3,7} becomes
		// "fids":"[3,7]", and an empty array still writes "[]".
		if (objectIds != null) {
			StringBuilder builder = new StringBuilder();
			boolean first = true;
			builder.append('[');
			for (int id : objectIds) {
				if (first) {
					first = false;
				} else {
					builder.append(',');
				}
				builder.append(id);
			}
			builder.append(']');

			generator.writeStringField("fids", builder.toString());
		}

		if (viewpoint != null && !viewpoint.isEmpty()) {
			generator.writeFieldName("viewpoint");
			// writeRawValue inserts the geometry JSON text verbatim, so it must already be a
			// complete JSON value.
			generator.writeRawValue(GeometryEngine.geometryToJson(
					viewpointSpatialReference, viewpoint));
		}

		// For example, operation 5 writes "mosaicOperation":"MT_MEAN".
		if (operation >= 0) {
			switch (operation) {
			case OPERATION_BLEND:
				generator.writeStringField("mosaicOperation", "MT_BLEND");
				break;
			case OPERATION_FIRST:
				generator.writeStringField("mosaicOperation", "MT_FIRST");
				break;
			case OPERATION_LAST:
				generator.writeStringField("mosaicOperation", "MT_LAST");
				break;
			case OPERATION_MAX:
				generator.writeStringField("mosaicOperation", "MT_MAX");
				break;
			case OPERATION_MEAN:
				generator.writeStringField("mosaicOperation", "MT_MEAN");
				break;
			case OPERATION_MIN:
				generator.writeStringField("mosaicOperation", "MT_MIN");
				break;
			}
		}

		generator.writeEndObject();

		// close flushes the generator's buffered output into the writer. Reading the buffer before
		// this could return truncated JSON.
		generator.close();
		return writer.getBuffer().toString();
	}

	@Override
	public int hashCode() {
		// Mixes in the same fields that equals compares, with arrays hashed by content. 1231 and
		// 1237 are the values Boolean.hashCode uses for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + (ascending ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(lockRasterIds);
		result = prime * result + method;
		result = prime * result + Arrays.hashCode(objectIds);
		result = prime * result + operation;
		result = prime * result
				+ ((sortField == null) ? 0 : sortField.hashCode());
		result = prime * result
				+ ((sortValue == null) ? 0 : sortValue.hashCode());
		result = prime * result
				+ ((viewpoint == null) ? 0 : viewpoint.hashCode());
		result = prime
				* result
				+ ((viewpointSpatialReference == null) ? 0
						: viewpointSpatialReference.hashCode());
		result = prime * result + ((where == null) ? 0 : where.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass is never equal to a plain
		// MosaicRule.
		if (getClass() != obj.getClass())
			return false;
		MosaicRule other = (MosaicRule) obj;
		if (ascending != other.ascending)
			return false;
		// Arrays.equals compares contents, and a null array equals only another null array.
		if (!Arrays.equals(lockRasterIds, other.lockRasterIds))
			return false;
		if (method != other.method)
			return false;
		if (!Arrays.equals(objectIds, other.objectIds))
			return false;
		if (operation != other.operation)
			return false;
		if (sortField == null) {
			if (other.sortField != null)
				return false;
		} else if (!sortField.equals(other.sortField))
			return false;
		if (sortValue == null) {
			if (other.sortValue != null)
				return false;
		} else if (!sortValue.equals(other.sortValue))
			return false;
		if (viewpoint == null) {
			if (other.viewpoint != null)
				return false;
		} else if (!viewpoint.equals(other.viewpoint))
			return false;
		if (viewpointSpatialReference == null) {
			if (other.viewpointSpatialReference != null)
				return false;
		} else if (!viewpointSpatialReference
				.equals(other.viewpointSpatialReference))
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where.equals(other.where))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the id arrays' contents, such as [1, 2], or "null" when unset.
		StringBuilder builder = new StringBuilder();
		builder.append("MosaicRule [ascending=");
		builder.append(ascending);
		builder.append(", lockRasterIds=");
		builder.append(Arrays.toString(lockRasterIds));
		builder.append(", method=");
		builder.append(method);
		builder.append(", objectIds=");
		builder.append(Arrays.toString(objectIds));
		builder.append(", operation=");
		builder.append(operation);
		builder.append(", sortField=");
		builder.append(sortField);
		builder.append(", sortValue=");
		builder.append(sortValue);
		builder.append(", viewpoint=");
		builder.append(viewpoint);
		builder.append(", where=");
		builder.append(where);
		builder.append(", viewpointSpatialReference=");
		builder.append(viewpointSpatialReference);
		builder.append("]");
		return builder.toString();
	}

}
