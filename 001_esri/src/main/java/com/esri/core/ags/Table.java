/*
 * Reads one standalone-table entry from service JSON and compares tables by id and name together.
 * fromJson is called by MapServiceInfo once for each element of its "tables" array.
 */
package com.esri.core.ags;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.util.Objects;

/**
 * A standalone table of a map service, as its "tables" JSON lists it: {"id": 1, "name": "..."}.
 */
public class Table implements Serializable {
	private static final long serialVersionUID = 1L;

	int id;
	String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null unless the parser is on the table's START_OBJECT.
	 */
	public static Table fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		Table table = new Table();
		// The loop ends with the parser on the table's END_OBJECT, which the caller's array loop
		// needs before it advances to the next element. An absent "id" leaves 0 and an absent
		// "name" leaves null.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("id".equals(name)) {
				table.id = jp.getIntValue();
			} else if ("name".equals(name)) {
				table.name = jp.getText();
			} else {
				// Unknown keys are skipped together with any nested object or array, so the loop
				// resumes on the next field name.
				jp.skipChildren();
			}
		}
		return table;
	}

	@Override
	public String toString() {
		return "Table [id=" + id + ", name=" + name + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Table other = (Table) obj;
		return id == other.id && Objects.equals(name, other.name);
	}
}
