/*
 * Reads a query definition from a JSON object into read-only fields: url, name, display field,
 * where clause, visible field names and a list of parameter tables. fromJson is the only code here
 * that sets these fields. Keys missing from the JSON leave their field null. The getters return
 * the stored lists themselves.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class WebMapQuery {
	String url;
	List<String> visibleFields;
	String whereClause;
	String displayField;
	List<Hashtable<String, Object>> parameters;
	String name;

	public static final String PARAM_DEFAULTVALUE = "defaultValue";
	public static final String PARAM_FIELD = "field";
	public static final String PARAM_HELPTIP = "helpTip";
	public static final String PARAM_OPERATOR = "operator";
	public static final String PARAM_PROMPT = "prompt";

	public String getDisplayField() {
		return displayField;
	}

	public String getName() {
		return name;
	}

	public List<Hashtable<String, Object>> getParameters() {
		return parameters;
	}

	public String getUrl() {
		return url;
	}

	public List<String> getVisibleFields() {
		return visibleFields;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public static WebMapQuery fromJson(JsonParser parser) throws Exception {
		// Precondition: the parser must sit on the object's opening token. Otherwise nothing is
		// consumed and null is returned.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		WebMapQuery webMapQuery = new WebMapQuery();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = parser.getCurrentName();
			// Moves from the field name onto its value, so each branch below reads or walks the
			// value.
			parser.nextToken();
			if ("displayField".equals(currentName)) {
				webMapQuery.displayField = parser.getText();
			} else if ("name".equals(currentName)) {
				webMapQuery.name = parser.getText();
			} else if ("parameters".equals(currentName)) {
				webMapQuery.parameters = new ArrayList<Hashtable<String, Object>>();
				// Each array element is handed to JsonUtil.parseHashMap with the parser on that
				// element's first token, and fills one new table.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					Hashtable<String, Object> parametersHashTable = new Hashtable<String, Object>();
					JsonUtil.parseHashMap(parser, parametersHashTable);
					webMapQuery.parameters.add(parametersHashTable);
				}
			} else if ("url".equals(currentName)) {
				webMapQuery.url = parser.getText();
			} else if ("visibleFields".equals(currentName)) {
				webMapQuery.visibleFields = new ArrayList<String>();
				// Each element's text is added in order, so an empty array gives an empty list
				// rather than null.
				while(parser.nextToken() != JsonToken.END_ARRAY) {
					webMapQuery.visibleFields.add(parser.getText());
				}
			} else if ("whereClause".equals(currentName)) {
				webMapQuery.whereClause = parser.getText();
			} else {
				// Skips a nested object or array value of an unknown key. A scalar value needs no
				// skipping.
				parser.skipChildren();
			}
		}
		return webMapQuery;
	}
}
