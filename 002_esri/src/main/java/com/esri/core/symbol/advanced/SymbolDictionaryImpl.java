/*
 * Wraps a native symbol dictionary reached through a handle. The constructor creates the native
 * dictionary, then reads its metadata JSON into a keyword list and a filter map. findSymbols
 * serializes keywords and filters into a JSON query for the native search and wraps each returned
 * name in a SymbolProperties. Each SymbolProperties later calls back into getSymbolProperties and
 * getSymbolImage. finalize releases the native dictionary when the handle is nonzero.
 */
package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>SymbolDictionary is used for accessing a symbol dictionary.</p>
 */

class SymbolDictionaryImpl {

    /**
     * Package-visible so SymbolDictionary can copy it. Zero means there is no native dictionary,
     * and finalize then skips the release.
     */
    long handle; // Native peer instance

    private SymbolDictionary.DictionaryType dictionaryType;

    private List<String> keywords = new ArrayList<String>();
    private Map<String, List<String>> filters = new HashMap<String, List<String>>();

    public SymbolDictionaryImpl(SymbolDictionary.DictionaryType dictionaryType, String resourcePath) {
        this.dictionaryType = dictionaryType;

        handle = nativeCreateDictionary(dictionaryType.toString(), resourcePath);

        // A metadata failure is logged and thrown to the caller.
        try {
            // The native dictionary already exists at this point, so a failure below leaves a
            // nonzero handle for finalize to release.
            String metaJson = nativeGetMetadata(handle);
            JsonParser jp = JsonUtil.createParser(metaJson);
            parseMetadata(jp);
        } catch (Exception e) {
            Log.w("SymbolDictionary", "Symbol dictionary fails to retrieve meta daya" + e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the live list filled by parseMetadata, so changes made by callers alter this
     * instance's state. getFilters does the same with its map.
     */
    public List<String> getKeywords() {
        return keywords;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }
    String getSymbolProperties(String symbolID) {
        return nativeGetSymbolProperties(dictionaryType.toString(), symbolID);
    }

    public List<SymbolProperties> findSymbols(List<String> keywords, Map<String, List<String>> filters) {
        // Builds a query such as
        // {"keywords":["air"],"filters":[{"Affiliation":"Friend"},{"Affiliation":"Hostile"}]},
        // with one single-field object per filter value. Null keywords or null filters give empty
        // arrays.
        StringWriter sw = new StringWriter();
        try {
            JsonGenerator generator = JsonUtil.createGenerator(sw);
            generator.writeStartObject();
            generator.writeArrayFieldStart("keywords");
            if (keywords != null) {
                for (String keyword : keywords) {
                    generator.writeString(keyword);
                }
            }
            generator.writeEndArray();
            generator.writeArrayFieldStart("filters");

            if (filters != null) {
                for (Map.Entry<String, List<String>> entry : filters.entrySet()) {
                    for (String value : entry.getValue()) {
                        generator.writeStartObject();
                        generator.writeStringField(entry.getKey(), value);
                        generator.writeEndObject();
                    }
                }
            }
            generator.writeEndArray();
            generator.writeEndObject();
            generator.close();
        } catch (IOException e) {
            // A generator failure returns null, not an empty list.
            return null;
        }

        ArrayList<SymbolProperties> symbolProperties = new ArrayList<SymbolProperties>();
        String[] symbols = nativeFindSymbols(handle, sw.toString());
        // A null or empty native result returns null, so callers must check for null and not for
        // an empty list. Each name is wrapped with this instance as its source.
        if (symbols != null && symbols.length != 0)
            for (String s: symbols)
                symbolProperties.add(new SymbolProperties(s, this));
        else
            return null;

        return symbolProperties;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (handle == 0)
            return;
        nativeReleaseDictionary(handle);
    }
    // ----- Native functions
    private native String nativeGetMetadata(long handle);
    private static native long nativeCreateDictionary(String dictionaryType, String dictionaryLocation);
    private static native void nativeReleaseDictionary(long handle);
    private native String[] nativeFindSymbols(long handle, String query);
    private native String nativeGetSymbolProperties(String dictionaryType, String symbolName);
    private static native boolean nativeGetSymbolImage(String dictionaryType, String symbolName, Bitmap bitmap);

    /**
     * Reads metadata shaped as {"filters":[{"Name":["v1","v2"]},...],"keywords":["k1",...]} and
     * skips any other field. A null parser, or input that does not start with an object, leaves
     * both collections empty.
     */
    private void parseMetadata(JsonParser jp) throws JsonParseException,
            IOException, Exception {
        if (jp == null || !JsonUtil.startsObject(jp))
            return;

        while (jp.nextToken() != JsonToken.END_OBJECT) {

            String name = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if ("filters".equals(name)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // The outer loop stopped on the filter's START_OBJECT, so this step
                        // reaches its field name. The code assumes each filter object has exactly
                        // one field.
                        jp.nextToken(); // name
                        String filterName = jp.getCurrentName();
                        ArrayList<String> filterValues = new ArrayList<String>();

                        jp.nextToken();
                        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                String value = jp.getText();
                                filterValues.add(value);
                            }
                        }
                        filters.put(filterName, filterValues);

                        // Consumes the filter object's END_OBJECT, so the outer loop's next token
                        // is the next filter or END_ARRAY.
                        jp.nextToken(); // END_OBJECT
                    }
                }
            }else if ("keywords".equals(name)){
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        String value = jp.getText();
                        keywords.add(value);
                    }
                }
            } else {
                jp.skipChildren();
            }
        }
    }

    /**
     * Looks the image up by dictionary type name and symbol ID, not through the handle.
     */
    boolean getSymbolImage(String symbolID, Bitmap bitmap) {
        if (!nativeGetSymbolImage(dictionaryType.toString(),symbolID, bitmap))
            return false;

        return true;

    }

}
