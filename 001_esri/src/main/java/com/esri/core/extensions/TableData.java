/*
 * Gathers tabular query results as a field list plus rows held as attribute maps. fromJson fills
 * an instance supplied by the caller from one response object. It takes fields only while none are
 * set and appends each feature's attributes as a row, so repeated calls over paged responses build
 * one table. add merges another instance the same way.
 */
package com.esri.core.extensions;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Field;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableData {

	private List<Field> fields;
	private List<Map<String,Object>> rows;

	public TableData() {
		rows = new ArrayList<Map<String, Object>>();
	}

	public List<Field> getFields() {
		return fields;
	}
	public void setFields(List<Field> fields) {
		this.fields = fields;
	}
	public List<Map<String, Object>> getRows() {
		return rows;
	}
	public int getRowCount() {
		return rows.size();
	}
	/**
	 * Throws IndexOutOfBoundsException for a row outside 0 to getRowCount()-1; a missing key gives
	 * null.
	 */
	public Object getValue(int row, String key) {
		return rows.get(row).get(key);
	}

	/**
	 * Keeps this table's fields if they are already set, otherwise takes the other table's. The
	 * other table's row maps are appended after the existing rows as the same objects.
	 */
	public void add(TableData that) {
		Integer[] indexes = new Integer[that.getFields() == null ? 0 : that.getFields().size()];
		if (this.fields == null) {
			this.fields = that.fields;
		}
		this.rows.addAll(that.rows);
	}

	/**
	 * Returns null, leaving result untouched, when the parser is not at an object start. Once
	 * fields exist, any later fields array is skipped, so the schema of the first page wins.
	 */
	public static TableData fromJson(JsonParser parser, TableData result) throws Exception {
		if (!JsonUtil.isObjectStart(parser)) { return null; }

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();

			parser.nextToken();
			if ("fields".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY && result.fields == null) {
					result.fields = new ArrayList<Field>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						Field field = Field.fromJson(parser);
						result.fields.add(field);
					}
				} else {
					parser.skipChildren();
				}
			} else if ("features".equals(name)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						HashMap<String, Object> hashMap = parseRow(parser);
						result.rows.add(hashMap);
					}
				}
			} else {
				parser.skipChildren();
			}
		}

		return result;
	}

	/**
	 * Returns an empty map when the element is not an object. Only a feature's attributes member
	 * becomes the row; other members such as geometry are skipped.
	 */
	static HashMap<String,Object> parseRow(JsonParser parser) throws IOException {
		HashMap<String,Object> hashMap = new HashMap<String, Object>();
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) { return hashMap; }
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("attributes".equals(name)) {
				JsonUtil.parseHashMap(parser, hashMap);
			} else {
				parser.skipChildren();
			}
		}
		return hashMap;
	}

}
