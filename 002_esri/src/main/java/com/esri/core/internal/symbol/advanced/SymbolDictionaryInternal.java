/*
 * Java side of a native symbol dictionary loaded from a .dat file named after the dictionary. The
 * constructor checks that the file exists and obtains a native handle. Every query method returns
 * null while that handle is 0; otherwise it calls a native function and builds Java lists and maps
 * from the returned arrays. Filter names, per-filter values and the keyword list are fetched once
 * and cached in fields, while symbol keywords, symbol names and symbol values are fetched again on
 * each call. finalize releases the handle.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.core.symbol.advanced.SymbolDictionaryFilter;
import com.esri.core.symbol.advanced.SymbolDictionaryQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SymbolDictionaryInternal {
    // Native dictionary handle; 0 when no dictionary was created
    protected long handle = 0;
    /**
     * Dictionary name. It is also the .dat file's base name and is passed to the per-symbol native
     * lookups in place of the handle.
     */
    protected String name;

    /**
     * Maps each filter name to its cached values; a null value means that filter's values have not
     * been fetched yet.
     */
    private HashMap<String, ArrayList<String>> filterValues = null;
    private ArrayList<String> keywordList = null;

    public SymbolDictionaryInternal(String name, String path) throws FileNotFoundException {
        this.name = name;

        // A null, empty or whitespace-only path is rejected before any file lookup.
        if (path == null || path.trim().equals("")) {
            throw new FileNotFoundException("A complete path to the dictionary file must be provided.");
        }

        String directory = path;
        if (!directory.endsWith(File.separator))
            directory = directory + File.separator;

        // For example, name symbols with path /data/dict gives /data/dict/symbols.dat.
        File dictionaryFile = new File(directory + name + ".dat");
        if (!dictionaryFile.exists()) {
            String location = "Dictionary location = " + dictionaryFile.getAbsolutePath();
            throw new FileNotFoundException("The dictionary could not be found at the location provided: " + path );
        }

        // The native side receives the path as given, without the added separator.
        handle = nativeCreateDictionary(this.name, path);
    }

    public final String getName () {
        return name;
    }

    public final Set<String> getFilterNames () {
        if (handle == 0) return null;
        if (filterValues == null)
            loadFilters ();

        // The returned set is the cache's live key set, so it also holds any name later passed to
        // getFilterValues.
        return filterValues.keySet();
    }

    private void loadFilters () {
        if (handle == 0) return;

        filterValues = new HashMap<String, ArrayList<String>>();

        String [] filters = nativeGetFilterNames(handle);

        for (String f : filters){
            // Null marks the values as not yet fetched, which getFilterValues checks.
            filterValues.put(f, null);
        }

    }

    public final List<String> getFilterValues(String forField) {
        if (handle == 0) return null;
        if (filterValues == null) loadFilters();

        List<String> result = filterValues.get(forField);

        // Values are fetched lazily and cached per filter name
        if (result == null) {
            // A null from the native call still caches an empty list, so that filter is not
            // queried again.
            result = new ArrayList<String> ();
            String [] filterItems = nativeGetFilterValues(handle, forField);

            if (filterItems != null) {
                for (String item  : filterItems){
                    result.add(item);
                }
            }

            // The cached list itself is returned, so changes made by callers show up in later
            // calls. An unknown forField is added as a new key.
            filterValues.put(forField, (ArrayList<String>) result);
        }

        return result;
    }

    public final List<String> getKeywords () {
        if(handle == 0) return null;

        // Keywords are read from the native side only on the first call, and later calls return
        // the same list.
        if (keywordList == null) {
            keywordList = new ArrayList<String>();

            String [] keywords = nativeGetKeywords(handle);
            for (String k : keywords){
                keywordList.add(k);
            }
        }

        return keywordList;
    }

    public final List<String> getSymbolKeywords (String symbolName) {
        if (handle == 0 || symbolName == null) return null;

        List<String> result = new ArrayList<String> ();
        // The native result is one semicolon-separated string, so "a;b" yields [a, b], and an
        // empty string yields a single empty entry.
        String [] keywords = nativeGetSymbolKeywords(name, symbolName).split(";");
        for (String keyword : keywords){
            result.add(keyword);
        }

        return result;
    }

    public final List<String> findSymbolNames (SymbolDictionaryQuery query) {
        if (handle == 0 || query == null) return null;

        List<String> result = new ArrayList<String>();

        // The keywords come straight from the query; the name and value lists below stay
        // index-aligned.
        String [] keywords = query.getKeywords().toArray(new String [0]) ;
        List<SymbolDictionaryFilter> filters = query.getFilters();
        ArrayList<String> filterName = new ArrayList<String>();
        ArrayList<String> filterValue = new ArrayList<String>();

        // Only filters with both a name and a value are passed on
        for (SymbolDictionaryFilter filter : filters){
            if (filter.getName () != null && filter.getValue() != null){
                filterName.add(filter.getName ());
                filterValue.add(filter.getValue());
            }
        }

        // For filters (A, x), (B, null) and (C, y), this gives names [A, C] and values [x, y].
        String[] filtersnames = filterName.toArray(new String [0]);
        String[] filtersvalues = filterValue.toArray(new String [0]);

        String [] symbols = nativeGetSymbolNames (handle, keywords, filtersnames, filtersvalues);
        for (String symbol : symbols){
            result.add(symbol);
        }

        return result;
    }


    public final Map<String, String> getSymbolValues (String symbolName) {
        if (handle == 0 || symbolName == null) return null;

        Map<String, String> result = new HashMap<String, String> ();
        String [][] values = nativeGetSymbolValues(name, symbolName);
        // Each inner array is read as the key at index 0 and the value at index 1; a repeated key
        // keeps the last value.
        for (String [] kv : values){
            result.put(kv[0], kv[1]);
        }

        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // The handle is released only when one was created.
        if (handle == 0) return;

        nativeReleaseDictionary(handle);
    }

    private native static long nativeCreateDictionary(String name, String path);

    private native static void nativeReleaseDictionary(long handle);

    private native static String[] nativeGetFilterNames(long handle);

    private native static String[] nativeGetFilterValues(long handle, String filterName);

    private native static String[] nativeGetKeywords(long handle);

    private native static String nativeGetSymbolKeywords(String dictionary, String symbol);

    private native static String[][] nativeGetSymbolValues(String dictionary, String symbolName);

    /**
     * filterNamesArray and filterValuesArray are parallel and matched by index.
     */
    private native static String[] nativeGetSymbolNames(long handle, String[] keywords, String[] filterNamesArray, String[] filterValuesArray);
}
