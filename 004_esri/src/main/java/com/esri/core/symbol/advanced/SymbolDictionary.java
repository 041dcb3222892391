package com.esri.core.symbol.advanced;

import com.esri.runtime.ArcGISRuntime;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Public view of a symbol dictionary. Every call is delegated to SymbolDictionaryImpl.
 */
public class SymbolDictionary {
  static {
    // The runtime is initialized when this class loads, before any native dictionary can be
    // created.
    ArcGISRuntime.initialize();
  }

  /**
   * Symbol dictionary types supported for advanced symbology.
   */
  public enum DictionaryType {

    /**
     * The constant names are sent as strings to native code, so renaming a constant changes the
     * value sent.
     */
    Mil2525C,

    App6B
  }

  private SymbolDictionaryImpl impl;

  /**
   * Create a new dictionary with the default dictionary location.
   * 
   * @param type
   *          - the symbol dictionary type
   */
  public SymbolDictionary(DictionaryType type) {
    // An empty path selects the default dictionary location.
    this(type, "");
  }

  /**
   * Create a new dictionary with the specified dictionary location.
   * 
   * @param type
   *          - the symbol dictionary type
   * @param symbolDictionaryPath
   *          - location of the dictionary
   */
  public SymbolDictionary(DictionaryType type, String symbolDictionaryPath) {
    impl = new SymbolDictionaryImpl(type, symbolDictionaryPath);
  }

  /**
   * Get the list of keywords supported by the filter.
   * 
   * @return list of keywords
   */
  public List<String> getKeywords() {
    return impl.getKeywords();
  }

  /**
   * Get a mapping of filter properties for this dictionary. Each filter name
   * maps to a list of values for that filter.
   * 
   * @return map of filter names to values
   */
  public Map<String, List<String>> getFilters() {
    return impl.getFilters();
  }

  /**
   * Get the list of symbols from the dictionary.
   * 
   * @return A list of symbols
   * @throws IOException
   *           if building the query failed
   */
  public List<SymbolProperties> findSymbols() throws IOException {
    // Null keywords and filters are written as empty arrays, so no filtering is applied.
    return findSymbols(null, null);
  }

  /**
   * Get the list of symbols filtered by keywords from the dictionary.
   * 
   * @param keywords
   *          - list of keywords to filter by, or null
   * @return A list of symbols
   * @throws IOException
   *           if building the query failed
   */
  public List<SymbolProperties> findSymbols(List<String> keywords)
      throws IOException {
    return findSymbols(keywords, null);
  }

  /**
   * Get list of symbols filtered by metadata from the dictionary.
   * 
   * @param filters
   *          - map of filter values/attributes to filter by, or null
   * @return A list of symbols
   * @throws IOException
   *           if building the query failed
   */
  public List<SymbolProperties> findSymbols(Map<String, List<String>> filters)
      throws IOException {
    return findSymbols(null, filters);
  }

  /**
   * Get list of symbols filtered by keywords and metadata from the
   * dictionary.
   * 
   * @param keywords
   *          - list of keywords to filter by, or null
   * @param filters
   *          - map of filter values/attributes to filter by, or null
   * @return A list of symbols
   * @throws IOException
   *           if building the query failed
   */
  public List<SymbolProperties> findSymbols(List<String> keywords,
      Map<String, List<String>> filters) throws IOException {
    return impl.findSymbols(keywords, filters);
  }

  /**
   * Gets a symbol image from the specified symbol.
   * 
   * @param symbolId
   *          - symbol id to get image from
   * @param width
   *          - image width in pixels
   * @param height
   *          - image height in pixels
   * @return image from symbol id
   */
  public BufferedImage getSymbolImage(String symbolId, int width, int height) {
    // Width and height must be positive. Otherwise the image constructor throws
    // IllegalArgumentException.
    return impl.getSymbolImage(symbolId, width, height);
  }
}
