/*
 * Declares an object that fills itself from JSON read through a Jackson streaming parser.
 */
package com.esri.core.extensions;

import org.codehaus.jackson.JsonParser;

import java.io.IOException;

public interface IJsonObject {

	void parse(JsonParser jp) throws IOException;

}
