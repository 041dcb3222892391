package com.esri.core.internal.tasks.ogc.common;

import com.esri.core.geometry.Envelope;

import java.io.Serializable;

/**
 * A bounding box of an OGC capabilities document together with the code of its coordinate
 * reference system (e.g. "EPSG:3857") and that code's well-known id.
 */
public class WKIDBoundingBox implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String code;
	private final int wkid;
	private final Envelope envelope;

	public WKIDBoundingBox(String code, int wkid, Envelope envelope) {
		this.code = code;
		this.wkid = wkid;
		this.envelope = envelope;
	}

	public String getCode() {
		return code;
	}

	public int getWkid() {
		return wkid;
	}

	public Envelope getEnvelope() {
		return envelope;
	}
}
