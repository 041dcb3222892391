/*
 * Wraps a native message processor whose handle is created in the constructor; every other call
 * passes that handle to native code and exchanges data as JSON strings or string arrays. A handle
 * of -1 marks a processor that was not created. In that case processMessage, the createMessage
 * methods and getDefaultSpatialReference return false, an empty Message or null without calling
 * native code. getGraphic rebuilds a Graphic from the native geometry, symbol, attribute and layer
 * ID strings.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicFactory;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.advanced.Message;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;

public class MessageProcessorInternal {
  private static final String WKID_SUFFIX = "_WKID";
  private static final String WKT_SUFFIX = "_WKT";
  private static final String ID_SUFFIX = "_ID";  
  
  String typeName;
  /**
   * Starts at -1 and is replaced by the native create result; the public methods treat -1 as no
   * processor.
   */
  protected long processorHandle = -1;
  protected String symbolDictionaryPath;
  private long groupLayerHandle;
  private String [] messageTypes;  
  private long callbackHandle;
  private SpatialReference defaultSpatialReference = SpatialReference.create(4326);
  
  public MessageProcessorInternal(String typeName, long groupLayerHandle, long graphicLayerAddRequestCallbackHandle, String symbolDictionaryPath, double symbolScaleFactor ) {
    this.typeName = typeName;
    this.groupLayerHandle = groupLayerHandle;
    this.symbolDictionaryPath = symbolDictionaryPath;
    this.callbackHandle = graphicLayerAddRequestCallbackHandle;    
    processorHandle = nativeCreateMessageProcessor(typeName, groupLayerHandle, callbackHandle, symbolDictionaryPath, symbolScaleFactor);
  }
  
  public boolean processMessage(Message message) {
    if (processorHandle == -1)
      return false;
    
    Message msg = message;
    
    // The message ID is passed as the native message type, and the properties are serialized to
    // JSON.
    return nativeProcessMessage(processorHandle, msg.getID(), JsonHelper.toJson(msg.getProperties()));
  }
  
  public Message createMessageFromGraphic(Graphic graphic) {
    Message message = new Message();
    
    if (processorHandle == -1)
      return message;
    
    // The graphic's UID is used as the native graphic ID, and the returned JSON becomes the
    // message properties.
    message.setProperties((HashMap<String, Object>)JsonHelper.jsonToMap(nativeCreateMessageFromGraphicID(processorHandle, graphic.getUid())));
    return message;
  }
  
  public Message createMessageFromString(String dictionaryStream) {
    Message message = new Message();
    if (processorHandle == -1)
      return message;
    
    message.setProperties((HashMap<String, Object>)JsonHelper.jsonToMap(nativeCreateMessageFrom(processorHandle, dictionaryStream)));
    
    return message;
  }
  
  public SpatialReference getDefaultSpatialReference() {
    if (processorHandle == -1)
      return null;
    
    SpatialReference spatialReference = null;
    // The native result is a pair: element 0 is the WKID as text and element 1 is the WKT.
    String[] swkid = nativeGetDefaultSpatialReference(processorHandle);
    if (swkid != null) {
      int wkid = Integer.parseInt(swkid[0]);
      String wkt = swkid[1];

      // A WKID below 0 means none was given, so the WKT is used instead; for example, ["4326",
      // wkt] gives WKID 4326, while ["-1", wkt] builds the reference from the wkt.
      if (wkid > -1)
        spatialReference = SpatialReference.create(wkid);
      else
        spatialReference = SpatialReference.create(wkt);
    }

    return spatialReference;
  }

  public void setDefaultSpatialReference(SpatialReference spatialReference) {
    nativeSetDefaultSpatialReference(processorHandle, spatialReference.getID(), spatialReference.getText());
  }
  
  public long getGroupLayerHandle() {
    return groupLayerHandle;
  }
  
  public String [] getMessageTypes() {
    // Cached after the first native call; a null result is fetched again on the next call.
    if (messageTypes == null) {    
      messageTypes =  nativeGetMessageTypes(processorHandle);
    }
    
    return messageTypes;
  }
  
  public Graphic getGraphic(String id) {
    int graphicID = nativeGetGraphicID(processorHandle, id);

    // An ID of 0 means the native side has no graphic for this identifier.
    if (graphicID == 0)
      return null;

    // Array layout read here: 0 is the geometry JSON, 1 the symbol JSON, 2 the attributes JSON and
    // 4 the layer ID; element 3 is not read.
    String[] graphicString = nativeGetGraphic(processorHandle, id);
    if (graphicString.length == 0)
      return null;

    JsonParser parser = null;
    String geometry = graphicString[0];
    // Geometry is required: a missing geometry, or a parser that cannot be opened on it, returns
    // null.
    if (geometry == null || geometry.length() == 0)
      return null;
    try {
      parser = JsonHelper.createParser(geometry);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    Geometry g = GeometryEngine.jsonToGeometry(parser).getGeometry();

    String symbolString = graphicString[1];
    parser = null;
    // The symbol is optional; a null string or a parse failure leaves the graphic without a
    // symbol.
    if (symbolString != null) {
      try {
        parser = JsonHelper.createParser(symbolString);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    Symbol s = null;
    if (parser != null) {
      try {
        s = JsonHelper.parseSymbol(parser);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    String attributeString = graphicString[2];
    parser = null;
    if (attributeString != null) {
      try {
        parser = JsonHelper.createParser(attributeString);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    HashMap<String, Object> attributes = new HashMap<String, Object>();
    // The parser only checks that the attribute JSON could be opened; the map itself is built from
    // the string, and without it the attributes stay empty.
    if (parser != null)
      attributes = (HashMap<String, Object>) JsonHelper.jsonToMap(attributeString);

    int layerID = 0;
    try {
      // A missing or unparsable layer ID falls back to 0.
      layerID = Integer.parseInt(graphicString[4]);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The native graphic ID becomes the ID of the new Graphic.
    Graphic graphic = GraphicFactory.createGraphic(graphicID, g, s, attributes, layerID);

    return graphic;
  }

  private native static long nativeCreateMessageProcessor(String name, long groupLayerHandle, long callbackHandle, String dictionaryDefinition, double symbolScaleFactor);
  private native static boolean nativeProcessMessage(long processorHandle, String messageType, String messageJSON);
  private native static String nativeCreateMessageFrom(long symDicMsgProcessorHandle, String dictionaryStream);
  private native static String nativeCreateMessageFromGraphicID(long processorHandle, int graphicID);
  private native static String[] nativeGetMessageTypes(long processorHandle);
  private native static String [] nativeGetDefaultSpatialReference(long symDicMsgProcessorHandle);
  private native static void nativeSetDefaultSpatialReference(long symDicMsgProcessorHandle, int wkid, String wkt);
  private native static String[] nativeGetGraphic(long symDicMsgProcessorHandle, String graphicLayerItemIdentifier);
  private native static int nativeGetGraphicID(long symDicMsgProcessorHandle, String graphicLayerItemIdentifier);
}
