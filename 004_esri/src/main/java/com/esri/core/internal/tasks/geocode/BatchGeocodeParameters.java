/*
 * Turns a list of address records into the request parameters of a batch geocode call.
 * generateRequestParams stores the records, serialized by buildAddressesJson, under addresses and
 * adds outSR when an output spatial reference is set. Each record becomes an attributes object
 * whose OBJECTID comes from the record itself or from a running counter.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class BatchGeocodeParameters extends TaskParameters {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Spatial reference of the output addresses
	 */
	public SpatialReference outSpatialReference = null;

	/**
	 * Unique address attributes to be geocoded
	 */
	public List<Map<String, String>> records;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {

		Map<String, String> requestParameters = new LinkedHashMap<String, String>();

		// When records is null the addresses entry is still put, with a null value.
		requestParameters.put("addresses", buildAddressesJson());

		if (outSpatialReference != null)
			requestParameters.put("outSR", String.valueOf(outSpatialReference.getID())); 

		return requestParameters;
	}

	private String buildAddressesJson() throws JsonGenerationException, IOException {
		if (records == null)
			return null;

		// Counter for rows that have no OBJECTID of their own. It starts at 0 and advances only on
		// such rows, so rows {a}, {OBJECTID 7}, {b} get the ids 0, 7, 1.
		int objId = 0;
		StringWriter baos = new StringWriter();
		JsonGenerator jsonGenerator = JsonHelper.createGenerator(baos);

		jsonGenerator.writeStartObject();

		jsonGenerator.writeArrayFieldStart("records");

		for (Map<String, String> row : records) {
			jsonGenerator.writeStartObject();

			jsonGenerator.writeFieldName("attributes");
			jsonGenerator.writeStartObject();

			jsonGenerator.writeFieldName("OBJECTID");

			// The id key is matched ignoring case, like the skip below. A non-numeric OBJECTID
			// throws NumberFormatException.
			String idKey = findObjectIdKey(row);
			if (idKey == null)
				jsonGenerator.writeNumber(objId++);
			else
				jsonGenerator.writeNumber(Integer.parseInt(row.get(idKey)));

			// Every other key is written as a string value. Any key equal to OBJECTID ignoring
			// case is left out, so a row with both OBJECTID and objectid sends only the id chosen
			// above.
			for (String attr : row.keySet()) {
				if (!"OBJECTID".equalsIgnoreCase(attr)) {
					jsonGenerator.writeFieldName(attr);
					jsonGenerator.writeString(row.get(attr));
				}
			}
			jsonGenerator.writeEndObject();

			jsonGenerator.writeEndObject();
		}

		jsonGenerator.writeEndArray();

		jsonGenerator.writeEndObject();

		// Closing the generator flushes its buffered output into the writer; reading the writer
		// before this could return incomplete JSON.
		jsonGenerator.close();

		return baos.toString();
	}

	/**
	 * Prefers the exact key OBJECTID, then falls back to the first key, in the map's iteration
	 * order, that matches ignoring case. Returns null when no key matches.
	 */
	private static String findObjectIdKey(Map<String, String> row) {
		if (row.containsKey("OBJECTID"))
			return "OBJECTID";
		for (String attr : row.keySet()) {
			if ("OBJECTID".equalsIgnoreCase(attr))
				return attr;
		}
		return null;
	}

	@Override
	public boolean validate() {
		return true;
	}

}
