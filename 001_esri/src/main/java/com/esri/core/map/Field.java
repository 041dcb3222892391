package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.io.StringWriter;

/**
 * The Field class is used to define the schema of a feature in a
 * FeatureSet.
 * 
 * @see FeatureSet
 * @see FeatureSet#getFields()
 */
public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An integer field type.
	 */
	public static final int esriFieldTypeInteger = 10;

	/**
	 * A short integer field type.
	 */
	public static final int esriFieldTypeSmallInteger = 20;

	/**
	 * A double field type
	 */
	public static final int esriFieldTypeDouble = 30;

	/**
	 * A single field type
	 */
	public static final int esriFieldTypeSingle = 40;

	/**
	 * A date field type.
	 */
	public static final int esriFieldTypeDate = 50;

	/**
	 * A string field type.
	 */
	public static final int esriFieldTypeString = 60;

	/**
	 * A geometry field type.
	 */
	public static final int esriFieldTypeGeometry = 70;

	/**
	 * An object ID field type.
	 */
	public static final int esriFieldTypeOID = 80;

	/**
	 * A binary large object field type.
	 */
	public static final int esriFieldTypeBlob = 90;

	/**
	 * A global ID field type.
	 */
	public static final int esriFieldTypeGlobalID = 100;

	/**
	 * A 128 bit globally unique field type.
	 */
	public static final int esriFieldTypeGUID = 110;

	/**
	 * A raster field type.
	 */
	public static final int esriFieldTypeRaster = 120;

	/**
	 * An XML field type.
	 */
	public static final int esriFieldTypeXML = 130;

	/**
	 * These are the type strings read and written as JSON. Each must stay paired one-to-one with
	 * an integer code above.
	 */
	private static final String esriFieldTypeInteger_str = "esriFieldTypeInteger";
	private static final String esriFieldTypeSmallInteger_str = "esriFieldTypeSmallInteger";
	private static final String esriFieldTypeDouble_str = "esriFieldTypeDouble";
	private static final String esriFieldTypeSingle_str = "esriFieldTypeSingle";
	private static final String esriFieldTypeString_str = "esriFieldTypeString";
	private static final String esriFieldTypeDate_str = "esriFieldTypeDate";
	private static final String esriFieldTypeGeometry_str = "esriFieldTypeGeometry";
	private static final String esriFieldTypeOID_str = "esriFieldTypeOID";
	private static final String esriFieldTypeBlob_str = "esriFieldTypeBlob";
	private static final String esriFieldTypeGlobalID_str = "esriFieldTypeGlobalID";
	private static final String esriFieldTypeGUID_str = "esriFieldTypeGUID";
	private static final String esriFieldTypeRaster_str = "esriFieldTypeRaster";
	private static final String esriFieldTypeXML_str = "esriFieldTypeXML";

	// the field name
	private String name;

	// the field alias
	private String alias;

	// the field type descriptor
	private String type;

	// the field type
	private int type_int;

	// indicates if the field is editable
	private boolean editable;

	// the field length
	private int length;

	// the field domain
	private Domain domain = null;

	// indicates if the field is allowed to be null
	private boolean nullable;

	public Field() {
	}

	/**
	 * The type name goes through toFieldType, so an unrecognised name becomes -1 and the full
	 * constructor throws. The domain is null, the length 0, and both flags false.
	 */
	public Field(String name, String alias, String type) throws Exception {
		this(name, alias, toFieldType(type), null, 0, false, false);
	}

	public Field(String name, String alias, int type, Domain domain,
			int length, boolean editable, boolean nullable) throws Exception {
		this.name = name;
		if (this.name.equals(""))
			throw new EsriServiceException("Field Name Empty Exception");
		this.alias = alias;
		this.type = toEsriFieldType(type);
		this.type_int = type;
		// For an unknown code toEsriFieldType has already stored null in type. This check throws
		// before the object is returned, so a constructed Field never holds a negative code.
		if (type_int < 0)
			throw new EsriServiceException("Invalid field type: " + type);
		this.domain = domain;
		this.length = length;
		this.editable = editable;
		this.nullable = nullable;
	}

	@Override
	public String toString() {
		return "Field: [ name: " + this.name + ", alias: " + this.alias
				+ ", fieldType: " + this.type + ", Domain: " + this.getDomain()
				+ " ]";
	}

	/**
	 * Returns the field name.
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the field alias.
	 * 
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Returns the field type. Use one of the esriFieldType... static integer
	 * values of the Field class to test the return value.
	 * 
	 * 
	 */

	public int getFieldType() {
		return type_int;
	}

	/**
	 * Returns true if the field is editable, otherwise false.
	 * 
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Returns true if the field is allowed to be null, otherwise false.
	 * 
	 */
	public boolean isNullable() {
		return nullable;
	}

	/**
	 * Returns the field length.
	 * 
	 * 
	 */

	public int getLength() {
		return length;
	}

	void setLength(int v) {
		length = v;
	}

	/**
	 * Returns the field domain.
	 */
	public Domain getDomain() {
		return domain;
	}

	/**
	 * The parser must sit on the START_OBJECT of a field; otherwise null is returned and nothing
	 * is consumed. On return it sits on the matching END_OBJECT. Nothing is validated here: a
	 * missing name stays null, and an unknown type string is kept as is with type_int set to -1.
	 */
	public static Field fromJson(JsonParser parser) throws Exception {

		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		Field item = new Field();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves from the key to its value, so each branch reads the value token and
			// Domain.fromJson starts on the domain's own value.
			parser.nextToken();
			if ("name".equals(name))
				item.name = parser.getText();
			else if ("type".equals(name)) {
				item.type = parser.getText();
				item.type_int = toFieldType(item.type);
			} else if ("alias".equals(name))
				item.alias = parser.getText();
			else if ("editable".equals(name))
				item.editable = parser.getBooleanValue();
			else if ("nullable".equals(name))
				item.nullable = parser.getBooleanValue();
			else if ("length".equals(name))
				item.length = parser.getIntValue();
			else if ("domain".equals(name))
				item.domain = Domain.fromJson(parser);
		}

		return item;
	}

	public static String toJson(Field fi) throws Exception {

		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonUtil.getJsonGenerator(writer);
		g.writeStartObject();

		g.writeStringField("name", fi.name);
		g.writeStringField("alias", fi.alias);
		g.writeStringField("type", fi.type);
		g.writeBooleanField("editable", fi.editable);
		g.writeBooleanField("nullable", fi.nullable);
		// A length of 0 or less is left out. fromJson leaves length at 0 when the key is absent,
		// so such values read back as 0.
		if (fi.length > 0)
			g.writeNumberField("length", fi.length);

		if (fi.domain != null) {
			g.writeFieldName("domain");
			// Domain.toJson already yields JSON text, so it is written raw rather than as a quoted
			// string.
			g.writeRawValue(Domain.toJson(fi.domain));
		}

		g.writeEndObject();
		// Closing flushes buffered output into the writer. Reading the writer before this could
		// return partial JSON.
		g.close();

		return writer.toString();
	}

	/**
	 * Maps a type name to its integer code, e.g. "esriFieldTypeDate" gives 50. Matching is exact
	 * and case-sensitive; null or an unknown name gives -1.
	 */
	public static int toFieldType(String s) {
		if (esriFieldTypeInteger_str.equals(s))
			return esriFieldTypeInteger;
		if (esriFieldTypeSmallInteger_str.equals(s))
			return esriFieldTypeSmallInteger;
		if (esriFieldTypeDouble_str.equals(s))
			return esriFieldTypeDouble;
		if (esriFieldTypeSingle_str.equals(s))
			return esriFieldTypeSingle;
		if (esriFieldTypeString_str.equals(s))
			return esriFieldTypeString;
		if (esriFieldTypeDate_str.equals(s))
			return esriFieldTypeDate;
		if (esriFieldTypeGeometry_str.equals(s))
			return esriFieldTypeGeometry;
		if (esriFieldTypeOID_str.equals(s))
			return esriFieldTypeOID;
		if (esriFieldTypeBlob_str.equals(s))
			return esriFieldTypeBlob;
		if (esriFieldTypeGlobalID_str.equals(s))
			return esriFieldTypeGlobalID;
		if (esriFieldTypeGUID_str.equals(s))
			return esriFieldTypeGUID;
		if (esriFieldTypeRaster_str.equals(s))
			return esriFieldTypeRaster;
		if (esriFieldTypeXML_str.equals(s))
			return esriFieldTypeXML;

		return -1;
	}

	/**
	 * Reverse of toFieldType for the thirteen codes. Any other value, including -1, gives null.
	 */
	public static String toEsriFieldType(int i) {
		if (esriFieldTypeInteger == i)
			return esriFieldTypeInteger_str;
		if (esriFieldTypeSmallInteger == i)
			return esriFieldTypeSmallInteger_str;
		if (esriFieldTypeDouble == i)
			return esriFieldTypeDouble_str;
		if (esriFieldTypeSingle == i)
			return esriFieldTypeSingle_str;
		if (esriFieldTypeString == i)
			return esriFieldTypeString_str;
		if (esriFieldTypeDate == i)
			return esriFieldTypeDate_str;
		if (esriFieldTypeGeometry == i)
			return esriFieldTypeGeometry_str;
		if (esriFieldTypeOID == i)
			return esriFieldTypeOID_str;
		if (esriFieldTypeBlob == i)
			return esriFieldTypeBlob_str;
		if (esriFieldTypeGlobalID == i)
			return esriFieldTypeGlobalID_str;
		if (esriFieldTypeGUID == i)
			return esriFieldTypeGUID_str;
		if (esriFieldTypeRaster == i)
			return esriFieldTypeRaster_str;
		if (esriFieldTypeXML == i)
			return esriFieldTypeXML_str;

		return null;
	}
}
