package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.android.io.NativeLibraryLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>SymbolDictionary is used for accessing a custom or the built-in Symbol Dictionary.</p>
 */
public class SymbolDictionary {

    static {
        // Loads the native library before the static native methods below can be called.
        NativeLibraryLoader.load();
    }

    private static final String DEFAULT_RESOURCE_PATH = "/sdcard/ArcGIS/SymbolDictionary/";

    /**
     * Copied from SymbolDictionaryImpl, which owns the native dictionary and releases it when
     * finalized. Zero means no dictionary, and the query methods then return null.
     */
    private long handle = 0; // Native peer instance

    private SymbolDictionaryImpl impl;

    /**
     * Filter name to cached values. A null value means that filter's values have not been fetched
     * yet.
     */
    private LinkedHashMap<String, ArrayList<String>> filterValuesCache = null;

    private ArrayList<String> keywordCache = null;

    private DictionaryType dictionaryType;

    /**
     *<p> Specify the type of dictionary to create.
     * </p>
     */

    public enum DictionaryType {
        MIL2525C("Mil2525C");

        String value;

        DictionaryType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

    }

    /**
     * <p>Creates a symbol dictionary, using built-in type symbol dictionary.
     * @param dictionaryType The type of dictionary to create.
     * @throws FileNotFoundException If the dictionary file could not be found.
     */
    public SymbolDictionary(DictionaryType dictionaryType) throws FileNotFoundException {
        this(dictionaryType, DEFAULT_RESOURCE_PATH);
    }

    /**
     * <p>Creates a symbol dictionary from a custom location on local storage.</p>
     *
     * @param dictionaryType The type of dictionary to create.
     * @param resourcePath The writable path to the symbol files.
     * @throws FileNotFoundException If the dictionary file could not be found.
     */
    public SymbolDictionary(DictionaryType dictionaryType, String resourcePath) throws FileNotFoundException {
        // A null or blank path is reported as FileNotFoundException, not IllegalArgumentException.
        if (resourcePath == null || resourcePath.trim().equals("")) {
            throw new FileNotFoundException("A complete path to the dictionary file must be provided.");
        }

        this.dictionaryType = dictionaryType;

        // Only the .dat file is checked. For example, the default folder gives
        // "/sdcard/ArcGIS/SymbolDictionary/Mil2525C.dat".
        File dictionaryFile = new File(resourcePath, dictionaryType.toString() + ".dat");

        if (!dictionaryFile.exists()) {
            Log.d("GLMapCore", "Dictionary location = " + dictionaryFile.getAbsolutePath());
            throw new FileNotFoundException("The dictionary could not be found at the location provided: " + resourcePath);
        }

        impl = new SymbolDictionaryImpl(dictionaryType, resourcePath);
        this.handle = impl.handle;
    }

    /**
     * Returns the image for the symbol with the specified symbol ID.
     *
     * @param symbolID The ID for the symbol for which to retrieve the image.
     * @param bitmap The PixelBuffer of the symbol representation.
     * @return boolean value that indicates the success (true) or failure (false) reading the image.
     */
    public boolean getSymbolImage(String symbolID, Bitmap bitmap) {
        if (impl == null || symbolID == null) {
            return false;
        }
        boolean b = impl.getSymbolImage(symbolID, bitmap);
        if (!b) {
            Log.w("SymbolDictionary", String.format("The image for the symbol %1$s could not be retrieved.", symbolID));
            return false;
        }
        return true;
    }

    /**
     * Returns a unique set of all filter parameter names.
     *
     * @return A Set containing unique set of Filter Name Strings.
     */
    public Set<String> getFilterNames() {
        // Returns null when no native dictionary exists. The returned key set is a live view of
        // the cache.
        if (handle == 0) {
            return null;
        }

        if (filterValuesCache == null) {
            loadFilterNames();
        }
        return this.filterValuesCache.keySet();
    }

    private void loadFilterNames() {
        if (handle == 0) {
            return;
        }

        // LinkedHashMap keeps the order of the native name list. Each name starts with a null
        // placeholder and is filled by getFilterValues.
        this.filterValuesCache = new LinkedHashMap<String, ArrayList<String>>();
        String[] filterNames = nativeGetFilterNames(handle);
        if (filterNames != null) {
            for (String s : filterNames) {
                this.filterValuesCache.put(s, null);
            }
        }
    }

    /**
     * Returns the unique filter values for the specified filter.
     *
     * @param filterName  The filter parameter for which to retrieve values.
     * @return A List containing the values for the specified filter.
     */
    public List<String> getFilterValues(String filterName) {
        if (handle == 0) {
            return null;
        }

        if (filterValuesCache == null) {
            loadFilterNames();
        }

        // A null entry covers both names not yet fetched and names the native list did not report.
        // Either way the values are fetched and cached.
        ArrayList<String> filterValues = filterValuesCache.get(filterName);

        if (filterValues == null) {
            filterValues = new ArrayList<String>();

            String[] filterValueList = nativeGetFilterValues(handle, filterName);
            if (filterValueList != null) {
                for (String s : filterValueList) {
                    filterValues.add(s);
                }
            }

            // The cached list itself is returned, so changes a caller makes to it persist in the
            // cache.
            filterValuesCache.put(filterName, filterValues);
        }

        return filterValues;
    }

    /**
     * Returns the keywords that describe a symbol with the specified name.
     *
     * @param symbolName  The name for the symbol.
     * @return A list of associated keywords for the specified symbol name.
     */
    public List<String> getSymbolKeywords(String symbolName) {
        if (handle == 0 || symbolName == null) {
            return null;
        }

        ArrayList<String> keywords = new ArrayList<String>();

        String keywordList = nativeGetSymbolKeywords(this.dictionaryType.toString(), symbolName);
        // The native result is one ";"-separated string. For example, "Air;Hostile" gives [Air,
        // Hostile].
        String[] keywordArray = keywordList.split(";");

        for (String s: keywordArray) {
            keywords.add(s);
        }

        return keywords;
    }

    /**
     * Returns the names of symbols based on the specified query.
     * The SymbolDictionaryQuery specifies a set of keywords and filters to find symbol names that contain the specified keywords or filters.
     *
     * @param query The SymbolDictionaryQuery parameters.
     * @return An array of names for symbols that match the search query.
     */
    public List<String> getSymbolNames(SymbolDictionaryQuery query) {
        if (handle == 0 || query == null) {
            return null;
        }

        ArrayList<String> symbolNames = new ArrayList<String>();

        // SymbolDictionaryQuery Keywords field
        String[] keywordsArray = query.getKeywords().toArray(new String[] {});

        // SymbolDictionaryQuery Filters field
        List<SymbolDictionaryFilter> filters = query.getFilters();
        ArrayList<String> filterNameList = new ArrayList<String>();
        ArrayList<String> filterValueList = new ArrayList<String>();
        for (SymbolDictionaryFilter filter: filters) {
            // Filters with a null name or value are dropped. The name and value lists stay
            // index-aligned for the native call.
            if (filter.getName() != null && filter.getValue() != null) {
                filterNameList.add(filter.getName());
                filterValueList.add(filter.getValue());
            }
        }
        String[] filterNameArray = filterNameList.toArray(new String[] {});
        String[] filterValueArray = filterValueList.toArray(new String[] {});

        // If there are any keywords or filters specified, construct a query for symbol names
        if (keywordsArray.length != 0 || (filterNameArray.length != 0 && filterValueArray.length !=0)) {
            // Execute native
            String[] symbolNameArray = nativeGetSymbolNames(handle, keywordsArray, filterNameArray, filterValueArray);

            // An empty list, not null, is returned when nothing matches or no keywords or filters
            // were given.
            if (symbolNameArray != null) {
                for (String s : symbolNameArray) {
                    symbolNames.add(s);
                }
            }
        }

        return symbolNames;
    }

    /**
     * Returns the unique values for the symbol specified by the symbol name.
     *
     * @param symbolName  The name for the symbol.
     * @return A Map of parameter names and their values for a symbol name.
     */
    public Map<String, String> getSymbolValues(String symbolName) {

        if (handle == 0 || symbolName == null) {
            return null;
        }

        Map<String, String> symbolValues = new HashMap<String, String>();

        String[][] symbolValuesArray = nativeGetSymbolValues(this.dictionaryType.toString(), symbolName);

        if (symbolValuesArray != null) {
            for (String[] keyValuePair: symbolValuesArray) {
                // Each pair is [name, value]. A later duplicate name overwrites the earlier one.
                symbolValues.put(keyValuePair[0], keyValuePair[1]);
            }
        }

        return symbolValues;

    }

    // ----- Native functions

    private static native String[] nativeGetKeywords(long handle);
    private static native String[] nativeGetFilterNames(long handle);
    private static native String[] nativeGetFilterValues(long handle, String filterName);
    private static native String nativeGetSymbolKeywords(String dictionaryType, String symbolName);
    private static native String[] nativeGetSymbolNames(long handle, String[] keywordsList, String[] filterNameList, String[] filterValuesList);
    private static native String[][] nativeGetSymbolValues(String dictionaryType, String symbolName);

    // ---------------------------

    public List<String> getKeywords() {
        // Keywords and filters come from metadata parsed once when the dictionary is created. They
        // are empty if that parse failed.
        return impl.getKeywords();
    }

    public Map<String, List<String>> getFilters() {
        return impl.getFilters();
    }

    public  List<SymbolProperties> findSymbols() throws IOException {
        return findSymbols(null, null);
    }

    public List<SymbolProperties> findSymbols(List<String> keywords) throws IOException {
        return findSymbols(keywords, null);
    }

    /**
     * Unlike the keyword overloads, this one declares no IOException.
     */
    public List<SymbolProperties> findSymbols(Map<String, List<String>> filters) {
        return findSymbols(null, filters);
    }

    public List<SymbolProperties> findSymbols(List<String> keywords, Map<String, List<String>> filters) {
        return impl.findSymbols(keywords, filters);
    }

}
