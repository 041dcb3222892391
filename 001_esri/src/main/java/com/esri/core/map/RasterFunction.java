/*
 * Holds a raster function name, its arguments and a variable name, and serializes them as a JSON
 * object string. Empty or null strings are left out of the output. The arguments are inserted as
 * raw JSON, so they must already be valid JSON text. equals, hashCode and toString cover all three
 * fields.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * Class for RasterFunction objects used in ImageServiceLayers.
 */
public class RasterFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The arguments of the raster function, as JSON.
	 */
	String arguments;
	/**
	 * The name of the raster function.
	 */
	String functionName;
	/**
	 * The name of the raster function variable to be used.
	 */
	String variableName;

	/**
	 * Default Constructor.
	 */
	public RasterFunction() {
		super();
	}

	/**
	 * Copy Constructor.
	 * 
	 * @param other
	 *            RasterFunction object to be copied.
	 */
	public RasterFunction(RasterFunction other) {
		super();
		// A null argument leaves all three fields null. Otherwise the strings are shared, which is
		// harmless because String is immutable.
		if (other != null) {
			functionName = other.functionName;
			arguments = other.arguments;
			variableName = other.variableName;
		}
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	/**
	 * Builds the object in the order rasterFunction, rasterFunctionArguments, variableName. With
	 * all fields unset the result is {}.
	 */
	public String toJson() throws JsonGenerationException, IOException {
		StringWriter writer = new StringWriter();
		MappingJsonFactory factory = new MappingJsonFactory();
		JsonGenerator generator = factory.createJsonGenerator(writer);

		generator.writeStartObject();

		if (functionName != null && functionName.length() > 0) {
			generator.writeStringField("rasterFunction", functionName);
		}
		if (arguments != null && arguments.length() > 0) {
			generator.writeFieldName("rasterFunctionArguments");
			// The arguments text is written unchanged. For example, {"Colormap":1} becomes a
			// nested object, not a quoted string. Text that is not valid JSON produces malformed
			// output.
			generator.writeRawValue(arguments);
		}
		if (variableName != null && variableName.length() > 0) {
			generator.writeStringField("variableName", variableName);
		}

		generator.writeEndObject();
		// Flushes buffered output into the writer before its buffer is read.
		generator.close();

		return writer.getBuffer().toString();
	}

	/**
	 * Uses the same three fields as equals, with null contributing 0, so equal functions hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((arguments == null) ? 0 : arguments.hashCode());
		result = prime * result
				+ ((functionName == null) ? 0 : functionName.hashCode());
		result = prime * result
				+ ((variableName == null) ? 0 : variableName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RasterFunction other = (RasterFunction) obj;
		if (arguments == null) {
			if (other.arguments != null)
				return false;
		} else if (!arguments.equals(other.arguments))
			return false;
		if (functionName == null) {
			if (other.functionName != null)
				return false;
		} else if (!functionName.equals(other.functionName))
			return false;
		if (variableName == null) {
			if (other.variableName != null)
				return false;
		} else if (!variableName.equals(other.variableName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RasterFunction [functionName=");
		builder.append(functionName);
		builder.append(", arguments=");
		builder.append(arguments);
		builder.append(", variableName=");
		builder.append(variableName);
		builder.append("]");
		return builder.toString();
	}

}
