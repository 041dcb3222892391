/*
 * Wraps a native symbol dictionary for one dictionary type and path. The constructor creates the
 * native handle, then reads the dictionary's metadata JSON once to fill the keyword list and the
 * filter map. findSymbols turns caller keywords and filters into a JSON query, passes it to native
 * code, and wraps each returned name in a SymbolProperties that keeps a back-reference to this
 * object for later property and image lookups. getSymbolImage has native code write pixels
 * straight into a raster's byte array, and finalize releases the handle.
 */
package com.esri.core.symbol.advanced;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.symbol.advanced.SymbolDictionary.DictionaryType;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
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

class SymbolDictionaryImpl {
  /**
   * Native dictionary handle; a value of 0 is treated as no handle, and finalize skips the release
   * in that case.
   */
  protected long handle;

  private DictionaryType dictionaryType;

  private List<String> keywords = new ArrayList<String>();

  private Map<String, List<String>> filters = new HashMap<String, List<String>>();

  public SymbolDictionaryImpl(DictionaryType type, String symbolDictionaryPath) {
    dictionaryType = type;

    // The handle must exist before the metadata read, because nativeGetMetadata takes it as its
    // argument.
    handle = nativeCreateDictionary(dictionaryType.toString(),
        symbolDictionaryPath);

    JsonParser jsonParser;
    try {
      jsonParser = JsonHelper.createParser(nativeGetMetadata(handle));
      parseMetadata(jsonParser);
    } catch (IOException e) {
      e.printStackTrace();
      // Any parsing failure aborts construction with an IllegalArgumentException wrapping the
      // cause.
      throw new IllegalArgumentException(e);
    } catch (Exception e) {
      e.printStackTrace();
      throw new IllegalArgumentException(e);
    }
  }

  public List<String> getKeywords() {
    // Returns the internal list itself, so caller changes show up in later calls.
    return keywords;
  }

  public Map<String, List<String>> getFilters() {
    return filters;
  }

  /**
   * Looks up by dictionary type name and symbol id, not by handle.
   */
  String getSymbolProperties(String symbolId) {
    return nativeGetSymbolProperties(dictionaryType.toString(), symbolId);
  }

  /**
   * Null inputs yield empty arrays; for example, keywords ["a"] and filters {"Category":["X","Y"]}
   * become {"keywords":["a"],"filters":[{"Category":"X"},{"Category":"Y"}]}.
   */
  public List<SymbolProperties> findSymbols(List<String> keywordsIn,
      Map<String, List<String>> filtersIn) throws IOException {
    // Build JSON from values specified
    StringWriter stringWriter = new StringWriter();
    JsonGenerator generator = JsonHelper.createGenerator(stringWriter);

    generator.writeStartObject();
    generator.writeArrayFieldStart("keywords");

    if (keywordsIn != null) {
      for (String keyWord : keywordsIn)
        generator.writeString(keyWord);
    }
    generator.writeEndArray();

    generator.writeArrayFieldStart("filters");
    if (filtersIn != null) {
      for (Map.Entry<String, List<String>> entry : filtersIn.entrySet()) {
        for (String filter : entry.getValue()) {
          generator.writeStartObject();
          generator.writeStringField(entry.getKey(), filter);
          generator.writeEndObject();
        }
      }
    }
    generator.writeEndArray();

    generator.writeEndObject();
    // Closing flushes the generator into the writer; without it, toString below could miss
    // buffered output.
    generator.close();

    List<SymbolProperties> symbolPropertiesList = new ArrayList<SymbolProperties>();

    String[] filteredSymbols = nativeFindSymbols(handle,
        stringWriter.toString());
    // Each returned string becomes a symbol name; the properties object fetches details only when
    // they are asked for.
    for (String filteredSymbol : filteredSymbols) {
      symbolPropertiesList.add(new SymbolProperties(filteredSymbol, this));
    }
    return symbolPropertiesList;
  }

  public BufferedImage getSymbolImage(String symbolId, int width, int height) {
    BufferedImage symbolImage = null;
    symbolImage = new BufferedImage(width, height,
        BufferedImage.TYPE_4BYTE_ABGR);

    WritableRaster wR;
    try {
      // Byte offsets within each 4-byte pixel put blue at 0, green at 1, red at 2 and alpha at 3.
      // With a scanline stride of 4*width, a 10x5 image uses rows of 40 bytes and a 200-byte array
      // for native code to fill.
      int[] bandOffsets = { 2, 1, 0, 3 };
      int pixelStride = 4;

      wR = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height,
          pixelStride * width, pixelStride, bandOffsets, null);
      byte[] arr = ((DataBufferByte) wR.getDataBuffer()).getData();

      nativeGetSymbolImage(dictionaryType.toString(), symbolId, width, height,
          arr);

      // Copies the filled raster into the image.
      symbolImage.setData(wR);

      return symbolImage;
    } catch (Exception e) {
      // The error is printed and then rethrown, so the caller never receives a blank image.
      System.err.println(String.format(
          "Can not create the swatch for the symbol.\n%s", e.getMessage()));
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    if (handle == 0)
      return;

    nativeReleaseDictionary(handle);
  }

  private static native long nativeCreateDictionary(String dictionaryType,
      String symbolDictionaryPath);

  private native String nativeGetMetadata(long handle);

  private native String[] nativeFindSymbols(long handle, String filter);

  private native String nativeGetSymbolProperties(String dictionaryType,
      String symbolId);

  private static native void nativeReleaseDictionary(long handle);

  private static native void nativeGetSymbolImage(String dictionaryType,
      String symbolId, int width, int height, byte[] arr);

  private void parseMetadata(JsonParser jsonParser) throws JsonParseException,
      IOException, Exception {
    // A missing parser or a non-object root leaves keywords and filters empty.
    if (jsonParser == null || !JsonHelper.isObjectStart(jsonParser))
      return;

    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String name = jsonParser.getCurrentName();
      // Moves from the field name to its value, so the checks below see the value token.
      jsonParser.nextToken();

      if ("filters".equals(name)) {
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
          // Each filter entry is read as an object holding a single name mapped to an array. For
          // example, [{"Affiliation":["Friend","Hostile"]}] yields Affiliation -> [Friend,
          // Hostile].
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) { // Start of
                                                                  // object
            jsonParser.nextToken(); // Map name

            String key = jsonParser.getCurrentName();
            List<String> mapValues = new ArrayList<String>();

            jsonParser.nextToken(); // Start of array

            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
              while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                mapValues.add(jsonParser.getText());
              }
            }

            // A repeated filter name replaces the earlier value list.
            filters.put(key, mapValues);
            // Steps onto the entry's END_OBJECT, so the loop's next token is the next entry or the
            // array's end.
            jsonParser.nextToken(); // End of object or array
          }
        }
      } else if ("keywords".equals(name)) {
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            keywords.add(jsonParser.getText());
          }
        }
      } else {
        // Skips the whole nested value of unknown fields so that parsing stays aligned.
        jsonParser.skipChildren();
      }
    }
  }
}
