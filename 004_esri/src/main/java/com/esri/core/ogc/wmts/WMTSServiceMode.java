package com.esri.core.ogc.wmts;

/**
 * How a WMTS service is requested: key-value pairs (KVP) or RESTful URL templates (REST).
 */
public enum WMTSServiceMode {
	KVP, REST
}
