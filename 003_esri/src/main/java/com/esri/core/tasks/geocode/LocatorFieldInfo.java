package com.esri.core.tasks.geocode;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents information about a locator field, including the field's name,
 * alias, type and if this field is required.
 * 
 */
public class LocatorFieldInfo {

	private String name;
	private String alias;
	/**
	 * False unless set from JSON or by setRequired.
	 */
	private boolean required;
	private String type;

	/**
	 * Gets the service-defined field name.
	 * 
	 * @return The service-defined field name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the alias name for this field.
	 * 
	 * @return The alias name for this field.
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Returns whether or not this field is required.
	 * 
	 * @return Whether or not this field is required.
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * Gets the type of this field.
	 * 
	 * @return The type of this field.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Creates a LocatorFieldInfo from a JSON response.
	 * 
	 */
	static LocatorFieldInfo fromJson(JsonParser jp) throws Exception {
		// The parser must sit on the field object's opening brace.
		if (!JsonUtil.isObjectStart(jp)) {
			throw (new EsriServiceException("This response cannot be parsed."));
		}

		LocatorFieldInfo lfi = new LocatorFieldInfo();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			// Moves from the key to its value before it is read.
			jp.nextToken();
			if ("name".equals(key)) {
				lfi.name = jp.getText();
			} else if ("alias".equals(key)) {
				lfi.alias = jp.getText();
			} else if ("required".equals(key)) {
				// Needs a JSON boolean token. Jackson rejects a string such as "true" here, unlike
				// the string flag LocalLocator parses.
				lfi.required = jp.getBooleanValue();
			} else if ("type".equals(key)) {
				lfi.type = jp.getText();
			} else {
				// Skips any nested object or array of an unknown key, so the loop stays at this
				// object's level.
				jp.skipChildren();
			}
		}
		return lfi;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LocatorFieldInfo [alias=");
		builder.append(alias);
		builder.append(", name=");
		builder.append(name);
		builder.append(", required=");
		builder.append(required);
		builder.append(", type=");
		builder.append(type);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Package-private setters that LocalLocator uses to fill fields from the native string lists.
	 */
	void setName(String name) {
		this.name = name;
	}

	void setAlias(String alias) {
		this.alias = alias;
	}

	void setRequired(boolean required) {
		this.required = required;
	}

	void setType(String type) {
		this.type = type;
	}

}
