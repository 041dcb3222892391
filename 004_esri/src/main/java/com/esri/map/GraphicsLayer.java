package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.internal.color.ColorUtil;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicFactory;
import com.esri.core.map.LayerLegendInfoCollection;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;

/**
 * A client-side layer for adding, removing, and updating Graphics on a Map.
 * 
 */
public class GraphicsLayer extends Layer {
  private Envelope extent;
  /**
   * Constant order matters: ordinal() is passed to nativeCreateLayer.
   */
  public static enum RenderingMode {
    STATIC, DYNAMIC
  };

  private RenderingMode renderingMode = RenderingMode.STATIC;

  /**
   * Constant order matters: ordinal() is passed to nativeCreateLayer.
   */
  @Deprecated
  public static enum MarkerRotationMode {
    AROUND_MARKER_CENTER, AROUND_MARKER_OFFSET
  };

  private MarkerRotationMode rotationMode = MarkerRotationMode.AROUND_MARKER_OFFSET;

  private static final int DEFAULT_CAPACITY = 32;

  /**
   * Type codes read from the "t" field of each attribute entry in parseAttributes. Changing a
   * value changes how stored attribute text is converted.
   */
  private static final int TYPE_STRING = 0;
  private static final int TYPE_INT = 1;
  private static final int TYPE_DOUBLE = 2;
  private static final int TYPE_LONG = 3;
  private static final int TYPE_BOOLEAN = 4;
  private static final int TYPE_FLOAT = 5;
  private static final int TYPE_DATE = 6;
  private static final int TYPE_CALENDAR = 7;
  private static final int TYPE_NULL = 10;

  private MapTip mapTip;

  private int minDrawOrder = 0;
  private int maxDrawOrder = 0;

  private Color selectionColor = null;

  /**
   * Constructs an instance of Graphics Layer with the default DYNAMIC rendering mode.
   */
  public GraphicsLayer() {
    // Every constructor overwrites the field defaults. A no-argument layer is DYNAMIC with
    // AROUND_MARKER_CENTER, not the STATIC and AROUND_MARKER_OFFSET values set on the fields.
    this(true, RenderingMode.DYNAMIC, MarkerRotationMode.AROUND_MARKER_CENTER);
  }

  /**
   * Constructs an instance of Graphics Layer
   * 
   * @param rendereringMode
   *          Rendering Mode (can be STATIC or DYNAMIC)
   */
  public GraphicsLayer(RenderingMode rendereringMode) {
    this(true, rendereringMode, MarkerRotationMode.AROUND_MARKER_CENTER);
  }

  @Deprecated
  public GraphicsLayer(MarkerRotationMode markerRotationMode) {
    this(true, RenderingMode.DYNAMIC, markerRotationMode);
  }

  protected GraphicsLayer(boolean init) {
    this(init, RenderingMode.DYNAMIC, MarkerRotationMode.AROUND_MARKER_CENTER);
  }

  protected GraphicsLayer(boolean init, RenderingMode method) {
    this(init, method, MarkerRotationMode.AROUND_MARKER_CENTER);
  }

  protected GraphicsLayer(boolean init, RenderingMode method,
      MarkerRotationMode markerRotationMode) {
    // The Layer base class is constructed with false. The native layer is created and initialized
    // here instead.
    super(false);

    this.renderingMode = method;
    this.rotationMode = markerRotationMode;

    // A native layer is created only when none exists yet. Every JNI call below needs a non-zero
    // handle.
    if (getLayerHandle() == 0)
      createNativeLayer();

    if (init)
      initLayer();
  }

  @Override
  public void dispose() {
    super.dispose();
  }

  /**
   * Creates a symbol image of the certain size and background color with the provided symbol and
   * geometry.
   * 
   * @param symbol
   *          The symbol object to use to create image.
   * @param geom
   *          The object in map coordinates at the center of the symbol image.
   * @param width
   *          Width of the image in pixels.
   * @param height
   *          Height of the image in pixels.
   * @param backgroundColor
   *          Background color of the image. Can be transparent.
   * @return The image of the symbol.
   */
  public BufferedImage createSymbolImage(Symbol symbol, Geometry geom, int width,
      int height, Color backgroundColor) {
    // Symbol images are drawn by the map, so the layer must already belong to one.
    if (!hasMap())
      throw new UnsupportedOperationException(
          "The method is only supported on layers added to a map.");

    return getMapCore().createSymbolSwatch(symbol, geom, width, height, backgroundColor);
  }

  /**
   * Creates symbol images of the certain size and background color with the provided symbols and
   * geometries.
   * 
   * @param symbols
   *          The list of symbol objects to use to create images.
   * @param geoms
   *          The list of objects in map coordinates at the center of the symbol images.
   * @param width
   *          Width of the image in pixels.
   * @param height
   *          Height of the image in pixels.
   * @param c
   *          Background color of the image. Can be transparent.
   * @return The list of symbol images.
   */
  public List<BufferedImage> createSymbolImages(List<Symbol> symbols, List<Geometry> geoms,
      int width, int height, Color c) {
    // Symbol images are drawn by the map, so the layer must already belong to one.
    if (!hasMap())
      throw new UnsupportedOperationException(
          "The method is only supported on layers added to a map.");

    return getMapCore().createSymbolSwatchList(symbols, geoms, width, height, c);
  }

  /**
   * A JNI call to create a new handle unique for this Layer. Native layer handle is referenced in
   * JNI calls in multiple methods.
   */
  @Override
  protected void createNativeLayer() {
    // The enum ordinals are passed to the native layer. Reordering the constants of RenderingMode
    // or MarkerRotationMode changes the values the native side receives.
    setLayerHandle(nativeCreateLayer(renderingMode.ordinal(), rotationMode.ordinal()));
    // Both creation and initialization set cyan, so a new layer reports cyan as its selection
    // color.
    setSelectionColor(Color.cyan);
  }

  protected void initLayer() {
    // Without a native handle the layer is left uninitialized and its status is not changed.
    if (getLayerHandle() == 0)
      return;

    boolean noSpatialReference = getDefaultSpatialReference() == null;
    Envelope extent = getFullExtent();
    boolean isEnvelopeEmpty = ((extent == null) || extent.isEmpty());

    // A null or empty extent is sent as all zeros.
    double xmin = isEnvelopeEmpty ? 0 : extent.getXMin();
    double xmax = isEnvelopeEmpty ? 0 : extent.getXMax();
    double ymin = isEnvelopeEmpty ? 0 : extent.getYMin();
    double ymax = isEnvelopeEmpty ? 0 : extent.getYMax();

    // Without a default spatial reference, null text and wkid -1 are sent.
    nativeInitialize(
        getLayerHandle(),
        noSpatialReference ? null : getDefaultSpatialReference().getText(),
        noSpatialReference ? -1 : getDefaultSpatialReference().getID(),
        xmin, ymin, xmax, ymax);

    setSelectionColor(Color.cyan);

    setStatus(LayerStatus.INITIALIZED);
  }

  public void movePointGraphic(int iD, Point geom) {
    if (getLayerHandle() == 0)
      return;

    // Null or empty points are ignored, and the graphic is left where it was.
    if (geom == null || geom.isEmpty())
      return;

    nativeMoveGraphic(getLayerHandle(), iD, geom.getX(), geom.getY());
  }

  /**
   * Removes all graphics from the layer.
   */
  public void removeAll() {
    if (getLayerHandle() == 0)
      return;

    nativeRemoveAll(getLayerHandle());
  }

  /**
   * Adds a graphic to the layer. Returns an int that uniquely identifies the graphic.
   * 
   * @param graphic
   *          A graphic.
   * @return An integer uniquely identifying the graphic. Returns -1 if failed to add the graphic.
   */
  public int addGraphic(Graphic graphic) {
    // Returns -1 without calling native code when there is no handle or the graphic is null.
    if (getLayerHandle() == 0 || graphic == null)
      return -1;

    Symbol symbol = graphic.getSymbol();
    Geometry geometry = graphic.getGeometry();
    String json = null;
    byte[] esriShape = null;

    int graphicId = -1;

    try {
      // A null symbol or geometry is passed to native code as null.
      json = symbol == null ? null : symbol.toJson();
      esriShape = geometry == null ? null : (GeometryEngine.geometryToEsriShape(geometry));
      String jsonAttributes = attributesToJson(graphic.getAttributes());
      graphicId = nativeAddGraphic(
          getLayerHandle(),
          json,
          esriShape,
          null, // info template
          jsonAttributes, graphic.getDrawOrder());
      updateDrawOrderBounds(graphic.getDrawOrder());
    } catch (Exception e) {
      // Checked failures from JSON or shape conversion surface as RuntimeException. The update
      // methods wrap theirs in IllegalArgumentException.
      throw new RuntimeException(e);
    }

    return graphicId;
  }

  /**
   * Adds an array of graphics to the layer. Returns an array of ints that uniquely identifies the
   * graphics. The return array will have the same order as the input array does.
   * 
   * @param graphics
   *          An array of graphics.
   * @return An array of ints uniquely identifying the graphics.
   */
  public int[] addGraphics(Graphic[] graphics) {

    int[] graphicIds = null;

    // The bounds are widened in locals and written back to the fields only after the native call
    // returns. If any graphic fails to convert, the exception leaves minDrawOrder and maxDrawOrder
    // unchanged.
    int minDrawOrder = this.minDrawOrder;
    int maxDrawOrder = this.maxDrawOrder;

    // Returns null, not an empty array, when there is no handle or the input is null or empty.
    if (getLayerHandle() == 0 || graphics == null || graphics.length <= 0)
      return graphicIds;

    ByteBuffer[] symbols = new ByteBuffer[graphics.length];
    byte[][] geometries = new byte[graphics.length][];
    // Every element stays null, so no info template is sent for any graphic.
    ByteBuffer[] infotemplates = new ByteBuffer[graphics.length];
    ByteBuffer[] attributes = new ByteBuffer[graphics.length];
    int[] drawOrders = new int[graphics.length];

    try {
      // i advances for every graphic, so each entry keeps the position of its input graphic. Slots
      // of null graphics stay null, and their draw order stays 0. The arrays are sized
      // graphics.length.
      int i = 0;
      for (Graphic graphic : graphics) {
        if (graphic != null) {
          Symbol symbol = graphic.getSymbol();
          ByteBuffer buffer = null;
          if (symbol != null) {
            String jsonSymbol = symbol.toJson();
            if (jsonSymbol != null) {
              byte[] bytes = jsonSymbol.getBytes("UTF-8");
              // The buffer is one byte longer than the string so that a terminating 0 fits after
              // it. The text is encoded as UTF-8.
              buffer = ByteBuffer.allocateDirect(bytes.length + 1);
              buffer.order(ByteOrder.nativeOrder());
              buffer.put(bytes);
              // put 0 at the end of the string for the native side to parse.
              buffer.put((byte) 0);
            }
          }
          symbols[i] = buffer;

          Geometry geometry = graphic.getGeometry();
          byte[] esriShape = geometry == null ? null : (GeometryEngine
              .geometryToEsriShape(geometry));
          geometries[i] = esriShape;

          Map<String, Object> attr = graphic.getAttributes();
          buffer = null;
          // Null or empty attributes are sent as a null buffer instead of JSON, unlike addGraphic,
          // which always serialises.
          if (attr != null && !attr.isEmpty()) {
            String attributeJson = attributesToJson(graphic.getAttributes());
            if (attributeJson != null) {
              byte[] bytes = attributeJson.getBytes("UTF-8");
              buffer = ByteBuffer.allocateDirect(bytes.length + 1);
              buffer.order(ByteOrder.nativeOrder());
              buffer.put(bytes);
              // put 0 at the end of the string for the native side to parse.
              buffer.put((byte) 0);
            }
          }
          attributes[i] = buffer;

          drawOrders[i] = graphic.getDrawOrder();
          if (drawOrders[i] < minDrawOrder)
            minDrawOrder = drawOrders[i];
          if (drawOrders[i] > maxDrawOrder)
            maxDrawOrder = drawOrders[i];
        }
        i++;
      }

      graphicIds = nativeAddGraphics(
          getLayerHandle(),
          symbols,
          geometries,
          infotemplates,
          attributes, drawOrders);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    this.minDrawOrder = minDrawOrder;
    this.maxDrawOrder = maxDrawOrder;

    return graphicIds;
  }

  /**
   * Returns a graphic with the specified ID from the layer. The id should be one of the graphic ids
   * obtained from the other methods.
   * 
   * @param id
   *          The ID to identify the graphic in the layer.
   * @return A graphic. If the layer doesn't have a graphic with the ID, returns {@code null}.
   * @see com.esri.core.map.Graphic
   */
  public Graphic getGraphic(int id) {

    // retrieve geometry.
    byte[] esriShape = nativeGetGeometry(getLayerHandle(), id);
    // A graphic with no stored geometry is treated as absent, and the method returns null.
    if (esriShape == null) {
      return null;
    }

    Geometry geometry = GeometryEngine.geometryFromEsriShape(esriShape, Geometry.Type.UNKNOWN);

    // retrieve symbol.
    String jsonSymbol = nativeGetSymbol(getLayerHandle(), id);
    JsonParser parser = null;
    if (jsonSymbol != null) {
      try {
        parser = JsonHelper.createParser(jsonSymbol);
      } catch (IOException e) {

        e.printStackTrace();
      } catch (Exception e) {

        e.printStackTrace();
      }
    }

    // If the symbol JSON is missing or the parser cannot be created, the returned graphic has a
    // null symbol.
    Symbol symbol = parser != null ? SymbolHelper.createSymbol(parser) : null;

    // retrieve attributes.
    String attributes = nativeGetAttributes(getLayerHandle(), id);
    // Attributes come back from native JSON and are not kept on the Java side.
    Map<String, Object> attr = JsonHelper.jsonToAttributes(attributes);

    // retrieve infotemplate.
    String infoTemplate = nativeGetInfoTemplate(getLayerHandle(), id);
    if (infoTemplate != null) {
      try {
        parser = JsonHelper.createParser(infoTemplate);
      } catch (IOException e) {

        e.printStackTrace();
      } catch (Exception e) {

        e.printStackTrace();
      }
    }

    // retrieve draworder.
    int drawOrder = nativeGetDrawOrder(getLayerHandle(), id);

    // only the parser created last is closed.
    if (parser != null) {
      try {
        parser.close();
      } catch (IOException e) {

        e.printStackTrace();
      }
    }

    // create the graphic object to return.
    return GraphicFactory.createGraphic(id, geometry, symbol, attr, drawOrder);
  }

  /**
   * Returns the IDs of all graphics on the layer. If the layer doesn't have any graphics, returns an
   * empty array of int.
   * 
   * @return The IDs of all graphics on the layer.
   */
  public int[] getGraphicIDs() {
    int[] ret = (getLayerHandle() == 0) ? null : nativeGetGraphics(getLayerHandle());
    // Never returns null. A missing handle or a null native result gives an empty array.
    return ret == null ? new int[0] : ret;
  }

  /**
   * Returns the number of graphics in the layer. If the layer doesn't have any graphics, returns 0.
   * 
   * @return The number of graphics in the layer.
   */
  public int getNumberOfGraphics() {
    return (getLayerHandle() == 0) ? 0 : nativeGetNumberOfGraphics(getLayerHandle());
  }

  /**
   * Removes a graphic from the layer by specifying its ID.
   * 
   * @param iD
   *          An integer for identifying the graphic.
   */
  public void removeGraphic(int iD) {
    if (getLayerHandle() == 0)
      return;

    nativeRemoveGraphicById(getLayerHandle(), iD);
  }

  /**
   * Updates a graphic in the layer. The IDs are preserved.
   * 
   * @param updatedGraphic
   *          The updated graphic used to overwrite the previous one. The ID associated with the
   *          graphic is preserved.
   */
  public void updateGraphic(int id, Graphic updatedGraphic) {
    if (getLayerHandle() == 0)
      return;

    try {
      // A null updatedGraphic throws NullPointerException here. It is caught below and rethrown as
      // IllegalArgumentException.
      Symbol symbol = updatedGraphic.getSymbol();
      Geometry geometry = updatedGraphic.getGeometry();
      String json = symbol == null ? null : symbol.toJson();
      byte[] esriShape = geometry == null ? null : (GeometryEngine.geometryToEsriShape(geometry));
      String jsonAttributes = attributesToJson(updatedGraphic.getAttributes());
      nativeUpdateGraphic(
          getLayerHandle(),
          id,
          json,
          esriShape,
          null,// info template
          jsonAttributes, updatedGraphic.getDrawOrder());

      updateDrawOrderBounds(updatedGraphic.getDrawOrder());
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Updates a graphic's geometry in the layer. The id is preserved.
   * 
   * @param id
   *          The id associated with the graphic.
   * @param geometry
   *          The new geometry used to overwrite the previous one.
   */
  public void updateGraphic(int id, Geometry geometry) {
    // There is no handle check here, so a handle of 0 is passed straight to native code.
    byte[] esriShape = geometry == null ? null : (GeometryEngine.geometryToEsriShape(geometry));
    nativeUpdateGraphicGeometry(getLayerHandle(), id, esriShape);
  }

  /**
   * Updates a graphic's symbol in the layer. The id is preserved.
   * 
   * @param id
   *          The id associated with the graphic.
   * @param symbol
   *          The new symbol used to overwrite the previous one.
   */
  public void updateGraphic(int id, Symbol symbol) {
    try {
      String json = symbol == null ? null : symbol.toJson();
      nativeUpdateGraphicSymbol(getLayerHandle(), id, json);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Updates a graphic's attributes in the layer. The id is preserved.
   * 
   * @param id
   *          The id associated with the graphic.
   * @param newAttributes
   *          The new attributes used to overwrite the previous one.
   */
  public void updateGraphic(int id, Map<String, Object> newAttributes) {
    if (getLayerHandle() == 0)
      return;

    String jsonAttributes = attributesToJson(newAttributes);
    nativeUpdateGraphicAttributes(getLayerHandle(), id, jsonAttributes);
  }

  /**
   * Updates a graphic's draw order in the layer. The id is preserved.
   * 
   * @param id
   *          The id associated with the graphic.
   * @param drawOrder
   *          The new draw order used to overwrite the previous one.
   */
  public void updateGraphic(int id, int drawOrder) {
    try {
      int[] graphicIds = new int[1];
      graphicIds[0] = id;

      nativeUpdateGraphicDrawOrder(getLayerHandle(), graphicIds, drawOrder);
      updateDrawOrderBounds(drawOrder);

    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Updates graphics' draw orders in the layer. The ids are preserved.
   * 
   * @param graphicIds
   *          The ids associated with the graphics.
   * @param drawOrder
   *          The new draw order used to overwrite the previous one.
   */
  public void updateGraphic(int[] graphicIds, int drawOrder) {
    try {
      nativeUpdateGraphicDrawOrder(getLayerHandle(), graphicIds, drawOrder);
      updateDrawOrderBounds(drawOrder);

    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Updates graphics' draw orders in the layer. The ids are preserved.
   * 
   * @param graphicIds
   *          The ids associated with the graphics.
   * @param drawOrders
   *          The new draw orders used to overwrite the previous one.
   */
  public void updateGraphic(int[] graphicIds, int[] drawOrders) {
    try {
      nativeUpdateGraphicDrawOrder2(getLayerHandle(), graphicIds, drawOrders);
      // Each draw order widens the bounds, even for IDs the native side did not update.
      for (int drawOrder : drawOrders) {
        updateDrawOrderBounds(drawOrder);
      }
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Lowest draw order seen so far. It is 0 until a negative order is added.
   */
  public int getMinDrawOrder() {
    return minDrawOrder;
  }

  /**
   * Highest draw order seen so far. It is 0 until a positive order is added.
   */
  public int getMaxDrawOrder() {
    return maxDrawOrder;
  }

  /**
   * Changes the draw order of the specified graphic to make it appear on top of all other graphics.
   * 
   * @param iD
   *          The ID associated with the graphic.
   */
  public void bringToFront(int iD) {
    // Saturates instead of overflowing. A max of 5 gives 6, but a max of Integer.MAX_VALUE stays
    // Integer.MAX_VALUE, so the graphic then ties with the current top graphic instead of wrapping
    // to the most negative value.
    int newDrawOrder = maxDrawOrder == Integer.MAX_VALUE ? maxDrawOrder : (maxDrawOrder + 1);
    updateGraphic(iD, newDrawOrder);
  }

  /**
   * Changes the draw order of the specified graphic to make it appear at the bottom of all other
   * graphics.
   * 
   * @param iD
   *          The ID associated with the graphic.
   */
  public void sendToBack(int iD) {
    // Mirrors bringToFront. A min of -2 gives -3, and Integer.MIN_VALUE stays Integer.MIN_VALUE
    // instead of wrapping to Integer.MAX_VALUE.
    int newDrawOrder = minDrawOrder == Integer.MIN_VALUE ? minDrawOrder : (minDrawOrder - 1);
    updateGraphic(iD, newDrawOrder);
  }

  /**
   * Sets the graphic to be visible or invisible.
   * 
   * @param iD
   *          The ID associated with the graphic.
   * @param visible
   *          True to display the graphic, and false to hide the graphic.
   */
  public void setGraphicVisible(int iD, boolean visible) {
    if (getLayerHandle() == 0)
      return;

    nativeSetGraphicVisible(getLayerHandle(), iD, visible);
  }

  public MapTip getMapTip() {
    return mapTip;
  }

  public void setMapTip(MapTip mapTip) {
    validateMapTip(mapTip);

    MapTip oldTip = this.mapTip;
    this.mapTip = mapTip;

    // refresh the mapTips only if mapTip was set for the first time.
    if (oldTip == null && getMap() != null)
      getMap().refreshMapTips();
  }

  /*
   * A string representation
   */
  @Override
  public String toString() {
    return getClass().getSimpleName() + " [Name=" + getName() + ", Status=" + getStatus() + "]";
  }

  /**
   * Validates the map tip object added to the layer.
   * 
   * @param mapTip
   *          a map tip object.
   */
  protected void validateMapTip(MapTip mapTip) {
    // there is no default implementation.
  }

  /**
   * Expects a JSON array of objects, each carrying "n" (name), "v" (value as text) and "t" (type
   * code). Returns null if the input is not an array. On any parse error, the entries read so far
   * are returned.
   */
  private HashMap<String, Object> parseAttributes(JsonParser jsonParser) {
    HashMap<String, Object> attributes = new HashMap<String, Object>();

    try {
      // Accepts a parser either positioned before its first token or already on it.
      boolean hasTokens = jsonParser.getCurrentToken() == null ? (jsonParser.nextToken() == JsonToken.START_ARRAY)
          : (jsonParser.getCurrentToken() == JsonToken.START_ARRAY);

      if (!hasTokens)
        return null;

      // parses each attribute entry.
      while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
        String name = null;
        String value = null;
        int type = -1;
        // parses each attribute name and value.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          String currentName = jsonParser.getCurrentName();
          // Moves from the field name to its value. Values under unknown keys are skipped,
          // including nested objects or arrays.
          jsonParser.nextToken();

          if ("n".equals(currentName))
            name = jsonParser.getText();
          else if ("v".equals(currentName))
            value = jsonParser.getText();
          else if ("t".equals(currentName))
            type = jsonParser.getIntValue();
          else
            jsonParser.skipChildren();

          // An entry is stored only once name, value and type have all been seen in the current
          // object. Any key after that stores the same entry again.
          if (name == null || value == null || type == -1)
            continue;
          // null is represented by the type TYPE_NULL.
          switch (type) {
            case TYPE_STRING:
              attributes.put(name, value);
              break;
            case TYPE_INT:
              attributes.put(name, new Integer(Integer.parseInt(value)));
              break;
            case TYPE_DOUBLE:
              attributes.put(name, new Double(Double.parseDouble(value)));
              break;
            case TYPE_LONG:
              attributes.put(name, new Long(Long.parseLong(value)));
              break;
            case TYPE_BOOLEAN:
              // Boolean(String) yields true only for "true", ignoring case. Any other text gives
              // false.
              attributes.put(name, new Boolean(value));
              break;
            case TYPE_FLOAT:
              attributes.put(name, new Float(Float.parseFloat(value)));
              break;
            case TYPE_DATE:
              // Dates and calendars are carried as epoch milliseconds. For example, "0" gives
              // 1970-01-01T00:00Z.
              attributes.put(name, new Date(Long.parseLong(value)));
              break;
            case TYPE_CALENDAR:
              Calendar calendar = Calendar.getInstance();
              calendar.setTimeInMillis(Long.parseLong(value));
              attributes.put(name, calendar);
              break;
            case TYPE_NULL:
              attributes.put(name, null);
              break;
            // Unknown type codes keep the raw string value.
            default:
              attributes.put(name, value);
              break;
          }
        }
      }
    } catch (JsonParseException e) {
      e.printStackTrace();
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception ioe) {
      ioe.printStackTrace();
    }

    return attributes;
  }

  /*
   * construct the attributes of Graphic to a Json String.
   */
  protected String attributesToJson(Map<String, Object> attributes) {
    // Subclasses may override this to change how attributes are serialised. Every add and update
    // path goes through it.
    return JsonHelper.attributesToJson(attributes);
  }

  /**
   * Returns the {@link Renderer} applied to the layer.
   * 
   * @return Renderer.
   * @see com.esri.core.renderer.Renderer
   */
  public Renderer getRenderer() {
    try {
      if (getLayerHandle() == 0)
        return null;

      // Without a parseable renderer buffer, null is returned. The parser is closed only when
      // parsing succeeds.
      byte[] buf = nativeGetRenderer(getLayerHandle());
      JsonParser jsonParser = JsonHelper.createParserFromBytes(buf);
      if (jsonParser == null)
        return null;

      Renderer renderer = JsonHelper.parseRenderer(jsonParser);
      jsonParser.close();
      return renderer;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sets the {@link Renderer} for the layer. The graphics with symbols will be redrawn accordingly.
   * 
   * @param renderer
   *          A Renderer object, or {@code null} to remove renderer.
   * @see com.esri.core.renderer.Renderer
   */
  public void setRenderer(Renderer renderer) {
    try {
      if (getLayerHandle() == 0)
        return;

      // A null renderer sends null JSON, which removes the renderer.
      String json = renderer == null ? null : renderer.toJson();
      nativeSetRenderer(getLayerHandle(), json);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the IDs of graphics on the layer that are located at the specified location.
   * <p>
   * A location is represented by a pair of screen coordinates.
   * <p>
   * This method is only supported on layers added to a map.
   * 
   * @param x
   *          X-coordinate of the location.
   * @param y
   *          Y-coordinate of the location.
   * @param tolerance
   *          A distance in pixels around the location. Values below 1 are treated as 1.
   * @throws RuntimeException
   *           if the layer was not added to a map.
   * @return The IDs of graphics on the layer that are located at the specified screen point, or an
   *         empty array.
   */
  public int[] getGraphicIDs(float x, float y, int tolerance) {
    // Forwards -1 as maxCount.
    return getGraphicIDs(x, y, tolerance, -1);
  }

  /**
   * Returns the IDs of graphics on the layer that are located at the specified location.
   * <p>
   * A location is represented by a pair of screen coordinates.
   * <p>
   * This method is only supported on layers added to a map.
   * 
   * @param x
   *          X-coordinate of the location.
   * @param y
   *          Y-coordinate of the location.
   * @param tolerance
   *          A distance in pixels around the location. Values below 1 are treated as 1.
   * @param maxCount
   *          maximum number of graphics returned by this function.
   * @throws RuntimeException
   *           if the layer was not added to a map.
   * @return The IDs of graphics on the layer that are located at the specified screen point, or an
   *         empty array.
   */
  public int[] getGraphicIDs(float x, float y, int tolerance, int maxCount) {
    int[] array = null;
    // Without a handle an empty array is returned before the map check, so no exception is thrown.
    if (getLayerHandle() == 0)
      return new int[0];

    if (!hasMap())
      throw new RuntimeException("Calling getGraphicsIDs is not supported if the layer is not in a map.");

    // Tolerance is clamped to at least one pixel. 0 or -3 both become 1.
    tolerance = tolerance < 1 ? 1 : tolerance;
    array = nativeGetGraphicsAt(getLayerHandle(), x, y, tolerance, maxCount);

    // A null native result becomes an empty array.
    return array == null ? new int[0] : array;
  }

  @Override
  protected void init(boolean initialVisibility, int[] visibleLayerIDs, String wkid,
      float extentPadding) {
    // No default implementation
  }

  @Override
  protected void internalInit() {
    // May run only once. A second call throws, and the create-complete event fires only on the
    // first.
    if (getStatus() == LayerStatus.UNINITIALIZED) {

      setStatus(LayerStatus.INITIALIZED);

      fireLayerCreateCompleteEvent();

    } else {
      throw new RuntimeException("Layer already initialized");
    }
  }

  @Override
  protected void initializeNativeLayer() {

  }

  /**
   * Returns the color used for displaying selected graphics. If none is set, the method returns
   * default color cyan.
   * 
   * @return The color used for displaying selected graphics.
   */
  public Color getSelectionColor() {
    // The color is fetched from native code lazily and cached. It stays null while there is no
    // handle.
    if ((selectionColor == null) && (layerHandle != 0)) {
      selectionColor = ColorUtil.fromInt(nativeGetSelectionColor(layerHandle));
    }
    return selectionColor;
  }

  /**
   * Sets the color for highlighting selected graphics in the layer.
   * 
   * @param selectionColor
   *          A color used for displaying selected graphics.
   */
  public void setSelectionColor(Color selectionColor) {
    // Null colors are ignored. Without a handle the call is ignored too, and the cached field is
    // not changed.
    if ((selectionColor != null) && (layerHandle != 0)) {
      nativeSetSelectionColor(layerHandle, ColorUtil.toInt(selectionColor));
      this.selectionColor = selectionColor;
    }
  }

  /**
   * Selects graphics in a layer using the graphic IDs provided.
   * 
   * @param ids
   *          An array of graphic IDs.
   * @param append
   *          If True, the graphics will be appended to the current selections. Otherwise, previous
   *          graphic selections will be replaced.
   */
  public void setSelectionIDs(int[] ids, boolean append) {
    // A null ID array is ignored rather than clearing the selection.
    if ((layerHandle == 0) || (ids == null))
      return;

    nativeSetSelectionIDs(layerHandle, ids, append);
  }

  /**
   * Selects a single graphic using its ID.
   * 
   * @param id
   *          An integer identifying a graphic.
   */
  public void select(int id) {
    int[] ids = new int[1];
    ids[0] = id;
    // Adds to the existing selection rather than replacing it.
    setSelectionIDs(ids, true);
  }

  /**
   * Unselects a single graphic using its ID.
   * 
   * @param iD
   *          An integer identifying a graphic.
   */
  public void unselect(int iD) {
    if ((layerHandle == 0))
      return;

    nativeUnselectGraphic(layerHandle, iD);

  }

  /**
   * Returns the sorted array of graphic IDs matching the selected graphics.
   * 
   * @return The array of graphic IDs matching the selected graphics.
   */
  public int[] getSelectionIDs() {
    int[] ids = new int[0];
    if (layerHandle != 0) {
      int[] temp = nativeGetSelectionIDs(layerHandle);
      if (temp != null) {
        ids = temp;
        // The array from native code is sorted in place and returned as is.
        Arrays.sort(ids);
      }
    }
    return ids;
  }

  /**
   * Indicates if a graphic is selected.
   * 
   * @param iD
   *          Id of the graphic from this layer.
   * @return A boolean value indicating if the graphic is selected.
   */
  public boolean isGraphicSelected(int iD) {
    // There is no handle check here, so a handle of 0 is passed straight to native code.
    return nativeIsGraphicSelected(getLayerHandle(), iD);
  }

  // Clears the selection.
  public void clearSelection() {
    if (layerHandle != 0)
      nativeRemoveAllSelection(layerHandle);
  }

  /**
   * The bounds only ever widen. Removing graphics, removeAll and lowering a draw order never
   * shrink them. Because both start at 0, the range always includes 0. For example, after adding
   * orders 5 and 7 the range is 0..7.
   */
  private void updateDrawOrderBounds(int drawOrder) {
    if (drawOrder < minDrawOrder)
      minDrawOrder = drawOrder;
    if (drawOrder > maxDrawOrder)
      maxDrawOrder = drawOrder;
  }

  native long nativeCreateLayer(int renderingMethod, int rotationMode);

  native void nativeRemoveAll(long layerHandle);

  native int nativeAddGraphic(long layerHandle, String symbol, byte[] geoms,
      String infotemplate, String attributes, int drawOrder);

  native int[] nativeAddGraphics(long layerHandle, ByteBuffer[] symbols, byte[][] geoms,
      ByteBuffer[] infoTemplates, ByteBuffer[] attrs, int[] drawOrders);

  native int[] nativeGetGraphicsAt(long layerHandle, double screenX, double screenY,
      int tolerance, int maxCount);

  native int[] nativeGetGraphics(long layerHandle);

  native double nativeGetMaxScale(long layerHandle);

  native double nativeGetMinScale(long layerHandle);

  native void nativeSetMaxScale(long layerHandle, double maxScale);

  native void nativeSetMinScale(long layerHandle, double minScale);

  native int nativeGetNumberOfGraphics(long layerHandle);

  native void nativeMoveGraphic(long layerHandle, int graphicId, double mapX, double mapY);

  native void nativeMoveAllGraphics(long layerHandle, double mapFromX, double mapFromY,
      double mapToX, double mapToY);

  native void nativeRemoveGraphicById(long layerHandle, int graphicId);

  native void nativeUpdateGraphic(long layerHandle, int graphicId, String symbol,
      byte[] geoms, String infotemplate, String attributes, int drawOrder);

  native void nativeUpdateGraphicGeometry(long layerHandle, int graphicId, byte[] geoms);

  native void nativeUpdateGraphicAttributes(long layerHandle, int graphicId, String attributes);

  native void nativeUpdateGraphicInfoTemplate(long layerHandle, int graphicId, String infotemplate);

  native void nativeUpdateGraphicSymbol(long layerHandle, int graphicId, String symbol);

  native void nativeUpdateGraphicDrawOrder(long layerHandle, int[] graphicids, int drawOrder);

  native void nativeUpdateGraphicDrawOrder2(long layerHandle, int[] graphicids, int[] drawOrders);

  native void nativeSetGraphicVisible(long layerHandle, int graphicId, boolean visible);

  native String nativeGetSymbol(long layerHandle, int graphicId);

  native String nativeGetAttributes(long layerHandle, int graphicId);

  native String nativeGetInfoTemplate(long layerHandle, int graphicId);

  native byte[] nativeGetGeometry(long layerHandle, int graphicId);

  native int nativeGetDrawOrder(long layerHandle, int graphicId);

  native boolean nativeSetRenderer(long layerHandle, String jsonRenderer);

  native byte[] nativeGetRenderer(long layerHandle);

  native boolean nativeInitialize(long layerHandle, String wkt, int wkid,
      double xmin, double ymin, double xmax, double ymax);

  native void nativeSetSelectionSymbol(long layerHandle, String symbol);

  native String nativeGetSelectionSymbol(long layerHandle);

  native void nativeSetSelectionColor(long layerHandle, int color);

  native int nativeGetSelectionColor(long layerHandle);

  native int[] nativeGetSelectionIDs(long layerHandle);

  native boolean nativeSetSelectionIDs(long layerHandle, int[] ids, boolean append);

  native boolean nativeRemoveAllSelection(long layerHandle);

  native boolean nativeUnselectGraphic(long layerHandle, int iD);

  native int nativeAddSelectedGraphic(long layerHandle, byte[] esriGeom, String json);

  native boolean nativeIsGraphicSelected(long layerHandle, int iD);

  /**
   * Returns the legend information for the layer, generated from its renderer and the geometry type
   * of its first graphic.
   * 
   * @return LayerLegendInfoCollection. A LayerLegendInfoCollection object containing all the legend
   *         data for the layer, or {@code null} if the layer has no graphics.
   * @see LayerLegendInfoCollection
   */
  @Override
  public LayerLegendInfoCollection getLegend() {

    // Query for the graphics on the layers.
    int[] ids = getGraphicIDs();
    Graphic g = null;
    // The legend is built from the geometry type of the first ID returned. With no graphics it is
    // null.
    if (ids != null && ids.length > 0) {
      g = getGraphic(ids[0]);
    }

    FeatureLegendGenerator generator = g == null ? null : new FeatureLegendGenerator(
        getMap(),
        getRenderer(),
        g.getGeometry().getType(),
        getLayerType(),
        getName(),
        getMinScale(),
        getMaxScale());

    return generator == null ? null : generator.getLegend();
  }

  /**
   * This type name is passed to the legend generator.
   */
  protected String getLayerType() {
    return "Graphics Layer";
  }
}
