package com.esri.core.tasks.gdb;

import com.esri.core.annotations.Beta;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a query for the features of a layer or table in a geodatabase
 * operation.
 * <p>
 * Use {@link #createUsingFilter(int, String, boolean)} only to be able to add
 * additionally a geometry to the query
 * </p>
 */
@Beta
public class LayerQuery {

	/**
	 * Wire values for the queryOption field. fromString returns null for anything else.
	 */
	private enum QueryOption {
		USE_FILTER("useFilter"), NONE("none"), ALL("all");
		private String _value;

		QueryOption(String value) {
			this._value = value;
		}

		public String getValue() {
			return this._value;
		}

		@Override
		public String toString() {
			return this._value;
		}

		public static QueryOption fromString(String v) {
			QueryOption q = null;
			if (USE_FILTER._value.equals(v)) {
				q = USE_FILTER;
			} else if (NONE._value.equals(v)) {
				q = NONE;
			} else if (ALL._value.equals(v)) {
				q = ALL;
			}
			return q;
		}
	}

	/**
	 * 
	 * Returns a new instance of LayerQuery using a filter on the layer. An SQL
	 * Where clause specifies the filter; you can also specify if you want geometry
	 * to be included for the features. For example:
	 * <p>
	 * This example returns all rows from layer 0 with an ID between 0 and 10 along
	 * with their geometry.
	 * <p>
	 * LayerQuery.createUsingFilter(0, "ObjectID > 0 and ObjectID < 11", true);
	 * 
	 * @param layerId
	 *            Id of the layer to include in the sync operation.
	 * @param where
	 *            SQL Where clause used to select rows from the layer.
	 * @param includeGeometry
	 *            A Boolean value which indicates whether or not to return feature
	 *            geometry information for a layer.
	 * @return another instance of the LayerQuery class.
	 */
	public static LayerQuery createUsingFilter(int layerId, String where, boolean includeGeometry) {
		// includeRelated is always false here. Only USE_FILTER serializes where and useGeometry.
		return new LayerQuery(layerId, QueryOption.USE_FILTER, where, false, includeGeometry);
	}

	/**
	 * Returns a new instance of LayerQuery to get related or dependent records one
	 * level below the specified layer but none for the layer.
	 * <p>
	 * For example: If layer 1 is a Point Feature layer,we can get all the related
	 * rows in its child Table, one level below.
	 * 
	 * @param layerId
	 *            the include related option requires a table to include in the
	 *            geodatabase.
	 * @return another instance of the LayerQuery class.
	 */
	public static LayerQuery createRelatedFeatures(int layerId) {
		// Serializes as "none" like createReturnNone and differs from it only by includeRelated
		// being true.
		return new LayerQuery(layerId, QueryOption.NONE, "", true, false);

	}

	/**
	 * Returns a new instance of LayerQuery to return all rows from the specified
	 * layer.
	 * 
	 * @param layerId
	 *            Id of the layer to include in the sync operation.
	 * @return another instance of the LayerQuery class.
	 */
	public static LayerQuery createReturnAll(int layerId) {
		return new LayerQuery(layerId, QueryOption.ALL, "", false, false);
	}

	/**
	 * Returns a new instance of LayerQuery that returns no rows from the
	 * specified layer.
	 * 
	 * @param layerId
	 *            Id of the layer to include in the sync operation.
	 * @return another instance of the LayerQuery class.
	 */
	public static LayerQuery createReturnNone(int layerId) {
		return new LayerQuery(layerId, QueryOption.NONE, "", false, false);
	}

	private int _layerId;
	/**
	 * Factory methods always pass where explicitly; this default matters only for queries built by
	 * fromJson.
	 */
	private String _where = "";
	private boolean _useGeometry;
	private boolean _includeRelated;
	private QueryOption _queryOption;

	/**
	 * Specify how to filter records in the layer or table.
	 * 
	 * @param layerId
	 * @param qo
	 * @param where
	 * @param includeRelated
	 * @param includeGeometry
	 */
	private LayerQuery(int layerId, QueryOption qo, String where, boolean includeRelated, boolean includeGeometry) {
		System.out
				.println("WARNING: LayerQuery is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		this._layerId = layerId;
		this._queryOption = qo;
		this._where = where;
		this._includeRelated = includeRelated;
		this._useGeometry = includeGeometry;
		this._queryOption = qo;
	}

	/**
	 * Used by fromJson. queryOption stays null unless the JSON supplies a known value.
	 */
	private LayerQuery(int layerId) {
		System.out
				.println("WARNING: LayerQuery is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		this._layerId = layerId;
	}

	/**
	 * @param generator
	 * 
	 * @throws JsonGenerationException
	 * @throws IOException
	 * 
	 * @exclude
	 */
	void toJson(JsonGenerator generator) throws JsonGenerationException, IOException {
		// The field name is the layer id in decimal, which LayerQueries.fromJson parses back. Must
		// be called while an enclosing object is open.
		generator.writeFieldName(new Integer(this._layerId).toString());
		generator.writeStartObject();
		generator.writeStringField("queryOption", _queryOption.getValue());
		// Only the fields relevant to the option are written. For example, createUsingFilter(0,
		// "x", true) gives "0":{"queryOption":"useFilter","useGeometry":true,"where":"x"}, and ALL
		// writes queryOption alone.
		switch (_queryOption) {
		case NONE:
			generator.writeBooleanField("includeRelated", _includeRelated);
			break;
		case USE_FILTER:
			generator.writeBooleanField("useGeometry", _useGeometry);
			generator.writeStringField("where", _where);
			break;
		case ALL:
		default:
			// not needed
		}
		generator.writeEndObject();
	}

	public static LayerQuery fromJson(int layerId, JsonParser jsonParser) throws Exception {

		if (!JsonUtil.isObjectStart(jsonParser))
			return null;

		// Unwritten fields keep their defaults, so a query read back from toJson output equals the
		// one that was written.
		LayerQuery lq = new LayerQuery(layerId);
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if (fieldname.equals("queryOption")) {
				lq._queryOption = QueryOption.fromString(jsonParser.getText());
			} else if (fieldname.equals("includeRelated")) {
				lq._includeRelated = jsonParser.getBooleanValue();
			} else if (fieldname.equals("useGeometry")) {
				lq._useGeometry = jsonParser.getBooleanValue();
			} else if (fieldname.equals("where")) {
				lq._where = jsonParser.getText();
			} else {
				jsonParser.skipChildren();
			}
		}
		return lq;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mirrors equals field by field. 1231 and 1237 are the values Boolean.hashCode gives for
		// true and false.
		result = prime * result + ((_includeRelated) ? 1231 : 1237);
		result = prime * result + _layerId;
		result = prime * result + ((_queryOption == null) ? 0 : _queryOption.hashCode());
		result = prime * result + ((_useGeometry) ? 1231 : 1237);
		result = prime * result + ((_where == null) ? 0 : _where.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so an instance never equals an instance of a subclass.
		if (getClass() != obj.getClass()) {
			return false;
		}
		LayerQuery other = (LayerQuery) obj;
		if (_includeRelated != other._includeRelated) {
			return false;
		}
		if (_layerId != other._layerId) {
			return false;
		}
		if (_queryOption != other._queryOption) {
			return false;
		}
		if (_useGeometry != other._useGeometry) {
			return false;
		}
		if (_where == null) {
			if (other._where != null) {
				return false;
			}
		} else if (!_where.equals(other._where)) {
			return false;
		}
		return true;
	}
}
