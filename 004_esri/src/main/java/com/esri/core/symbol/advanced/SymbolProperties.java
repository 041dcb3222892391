/*
 * Holds one symbol name and the dictionary it came from. The name and images are available
 * directly, while keywords, values, geometry description and geometry type are loaded lazily. The
 * first getter that finds its field null calls parseProperties, which fetches the symbol's JSON
 * from the dictionary and sets all four fields that are present in a single pass. A later reparse
 * creates new collections, so objects returned earlier stop matching the fields.
 */
package com.esri.core.symbol.advanced;

import com.esri.core.internal.util.JsonHelper;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SymbolProperties {
	private SymbolDictionaryImpl dictionary;
	private String name;
	private ArrayList<String> keywords;
	private HashMap<String, String> values;
	private String geometryDescription;
	private String geometryType;

	SymbolProperties(String name, SymbolDictionaryImpl dictionary) {
		this.name = name;
		this.dictionary = dictionary;
	}

	public String getName() {
		return name;
	}

	public ArrayList<String> getKeywords() {
		// If the JSON has no such field, this stays null. Every later call then parses again and
		// still returns null.
		if (keywords == null) {
			try {
				parseProperties();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return keywords;
	}

	public HashMap<String, String> getValues() {
		// Same lazy load as keywords; parse failures reach the caller as RuntimeException.
		if (values == null) {
			try {
				parseProperties();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return values;
	}

	public String getGeometryDescription() {
		if (geometryDescription == null) {
			try {
				parseProperties();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return geometryDescription;
	}

	public String getGeometryType() {
		if (geometryType == null) {
			try {
				parseProperties();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return geometryType;
	}

	public BufferedImage getImage(int width, int height) {
		// Renders a new image on every call; nothing is cached.
		return dictionary.getSymbolImage(name, width, height);
	}

	@Override
	public String toString() {
		return getName();
	}

	private void parseProperties() throws Exception {
		
		JsonParser jsonParser = JsonHelper.createParser(dictionary
				.getSymbolProperties(name));

		if (jsonParser != null && JsonHelper.isObjectStart(jsonParser)) {
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

				// This local shadows the name field; the field still holds the symbol name used
				// for the lookup above.
				String name = jsonParser.getCurrentName();
				jsonParser.nextToken();

				if ("values".equals(name)) {
					if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
						// A fresh map is created only when "values" is an array, replacing any
						// earlier map.
						values = new HashMap<String, String>();

						while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
							values.put(jsonParser.getCurrentName(),
									jsonParser.getText());
						}
					}
				} else if ("keywords".equals(name)) {
					keywords = new ArrayList<String>();
					String keywordsString = jsonParser.getText();
					// Keywords arrive as one semicolon-separated string: "a;b;c" gives [a, b, c],
					// and split drops trailing empties, so "a;b;" gives [a, b].
					String[] split = keywordsString.split(";");
					for (String keyword : split)
						keywords.add(keyword);
				} else if ("GeometryConversionType".equals(name)) {
					geometryDescription = jsonParser.getText();
				} else if ("GeometryType".equals(name)) {
					geometryType = jsonParser.getText();
				} else {
					// Unknown fields are skipped, including nested ones.
					jsonParser.skipChildren();
				}
			}
		}
		// The parser is closed only after a normal pass; an exception above leaves it open.
		if (jsonParser != null)
			jsonParser.close();
	}
}
