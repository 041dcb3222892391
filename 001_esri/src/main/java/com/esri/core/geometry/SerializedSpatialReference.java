package com.esri.core.geometry;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The serialized form of a SpatialReference: its well-known ID, or its text where it has no ID.
 */
final class SerializedSpatialReference implements Serializable {
	private static final long serialVersionUID = 1L;

	private int wkid = -1;
	private String wkt;

	void setSpatialReference(SpatialReference sr) {
		wkid = sr.getID();
		if (wkid <= 0)
			wkt = sr.getText();
	}

	Object readResolve() throws ObjectStreamException {
		if (wkid > 0)
			return SpatialReference.create(wkid);
		return wkt != null ? SpatialReference.create(wkt) : SpatialReference.createLocal();
	}
}
