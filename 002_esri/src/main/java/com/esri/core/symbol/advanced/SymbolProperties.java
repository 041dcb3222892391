/*
 * Describes one symbol returned by SymbolDictionaryImpl.findSymbols. The name is known at
 * creation, while the symbol's values and keywords are fetched from the dictionary as JSON on
 * first use and parsed by loadProperties. Image lookup goes back to the same dictionary by name.
 */
package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SymbolProperties {
    private String name;
    private SymbolDictionaryImpl dictionaryImpl;
    private HashMap<String, String> values;
    private ArrayList<String> keywords;

    SymbolProperties(String symbolName, SymbolDictionaryImpl context) {
        this.name = symbolName;
        this.dictionaryImpl = context;
    }

    public String getName() {
        return name;
    }

    public List<String> getKeywords() {
        // If the JSON lacks a keywords field, keywords stays null, so each call parses again and
        // returns null. A load started here also fills values, so a later getValues does not
        // reload.
        if (keywords == null)
            try {
                loadProperties();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        return keywords;
    }

    public Map<String, String> getValues() {
        if (values == null) {
            try {
                loadProperties();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return values;
    }

    public boolean getImage(Bitmap bitmap) {
        return dictionaryImpl.getSymbolImage(name, bitmap);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Expects {"values":[{"k":"v"},...],"keywords":"a;b"}. Fields from all value objects merge
     * into one map, and a later duplicate overwrites an earlier one.
     */
    private void loadProperties() throws Exception {
        String metaJson = dictionaryImpl.getSymbolProperties(name);
        JsonParser jp = JsonUtil.createParser(metaJson);
        if (jp != null && JsonUtil.startsObject(jp)) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {

                // This local shadows the field, so below it holds the JSON field name. The lookup
                // above used the symbol's name.
                String name = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                if ("values".equals(name)) {
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                        values = new HashMap<String, String>();
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    String name1 = jp.getCurrentName();
                                    jp.nextToken();
                                    values.put(name1, jp.getText());
                                }
                            }
                        }
                    }
                } else if ("keywords".equals(name)) {
                    keywords = new ArrayList<String>();
                    // Splits on semicolons, so "Air;Friend" yields ["Air", "Friend"].
                    String[] parts = jp.getText().split(";");
                    for (String part: parts)
                        keywords.add(part);
                } else {
                    jp.skipChildren();
                }
            }
            if (!jp.isClosed())
                jp.close();
        }
    }
}
