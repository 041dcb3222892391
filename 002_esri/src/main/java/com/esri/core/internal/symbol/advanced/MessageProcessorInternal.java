package com.esri.core.internal.symbol.advanced;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicFactory;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.advanced.Message;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;

/** 
 * MessageProcessor Class: Interfaces with the native MessageProcessor via JNI.  
 */
public class MessageProcessorInternal {
	/** The Constant ID_SUFFIX. */
	private static final String ID_SUFFIX = "_ID";
	/** The Constant WKID_SUFFIX. */
	private static final String WKID_SUFFIX = "_WKID";
	/** The Constant WKT_SUFFIX. */
	private static final String WKT_SUFFIX = "_WKT";

	/** Handle to the Native Plotting MessageProcessor Object. */
	protected long nativeHandle = -1;
	/** Type of symbols this processor will process. */
	String typeName;
	/** Path to the symbol dictionary. */
	protected String symbolDictionaryPath;
	/** The handle to the group layer. */
	private long groupLayerHandle;
	/** The Message types. */
	private String[] messageTypes;
	/** The callback handle to notify client application when graphic should be added into group layer. */
	private long callbackHandle;
	/** The default spatial reference for geometry conversions. */
	private SpatialReference defaultSpatialReference = SpatialReference.create(4326);

	/** 
	 * Instantiates a new MessageProcessor wrapper. 
	 *
	 * @param typeName the type name
	 * @param groupLayerHandle the group layer handle
	 * @param callbackHandle the callback handle
	 * @param symbolDictionaryPath the symbol dictionary path
	 */
	public MessageProcessorInternal(String typeName, long groupLayerHandle, long callbackHandle, String symbolDictionaryPath)
	{
		//Set fields
		this.typeName = typeName;
		this.groupLayerHandle = groupLayerHandle;
		this.symbolDictionaryPath = symbolDictionaryPath;
		this.callbackHandle = callbackHandle;

		// The handle returned here is passed to every native call below; the other methods treat
		// -1 as "no native processor".
		this.nativeHandle = nativeCreateMessageProcessor(this.typeName, this.groupLayerHandle, this.callbackHandle, this.symbolDictionaryPath);
	}

	/** 
	 * Process the specified message.
	 *
	 * @param message the message to be processed.
	 * @return The success of the transaction (true or false).
	 */
	public boolean processMessage(Message message){
		// Without a native processor nothing is sent and the message counts as not processed.
		if (nativeHandle == -1)
			return false;

		// The message ID is passed separately; only the property map is serialized to JSON for the
		// native side.
		return nativeProcessMessage(nativeHandle, message.getID(), JsonUtil.mapToJson(message.getProperties()));
	}

	/** 
	 * Creates a message from the specified graphic.
	 *
	 * @param graphic the graphic object to be transformed into a message.
	 * @return The message object requested with the header and message body.
	 */
	public Message createMessageFromGraphic(Graphic graphic)  {
		Message msg = new Message();
		// Without a native processor an empty Message comes back, never null.
		if (nativeHandle == -1)
			return msg;

		// The native side looks the graphic up by its uid and returns the message properties as
		// JSON, which become the message's property map.
		msg.setProperties((HashMap) JsonUtil.jsonToMap(nativeCreateMessageFromGraphicID(nativeHandle, graphic.getUid())));

		return msg;
	}	

	/** 
	 * Creates a message from the specified message body.
	 *
	 * @param messageBody the message body in JSON from which to build the message.
	 * @return The message built from the specific message body.
	 */
	public Message createMessage(String messageBody) {
		Message msg = new Message();
		// Same fallback as createMessageFromGraphic: an empty Message, never null.
		if (nativeHandle == -1)
			return msg;

		msg.setProperties((HashMap) JsonUtil.jsonToMap(nativeCreateMessageFrom(nativeHandle, messageBody)));
		return msg;
	}	

	/** 
	 * Returns the default spatial reference for geometry conversions. 
	 *
	 * @return The spatial reference for geometry conversions.
	 */
	public SpatialReference getDefaultSpatialReference() {
		// Unlike the message methods, this returns null without a native processor, and also when
		// the native side returns no array.
		if (nativeHandle == -1)
			return null;

		String[] results = nativeGetDefaultSpatialReference(this.nativeHandle);

		SpatialReference spatialReference = null;

		if(results != null)
		{

			// Element 0 holds the wkid as text and element 1 the WKT. A wkid of -1 or less means
			// there is no well-known ID, so the WKT is used. For example, ["4326", ...] gives wkid
			// 4326. A non-integer in element 0 throws NumberFormatException.
			int wkid = Integer.parseInt(results[0]);
			String wkt = results[1];

			if(wkid > -1)
				spatialReference = SpatialReference.create(wkid);

			else
				spatialReference = SpatialReference.create(wkt);			
		}

		return spatialReference;
	}

	/** 
	 * Sets the default spatial reference for geometry conversions. 
	 *
	 * @param spatialReference spatial reference for geometry conversions.
	 */
	public void setDefaultSpatialReference(SpatialReference spatialReference) {
		// Both the ID and the text are handed to the native side. The defaultSpatialReference
		// field is left unchanged; getDefaultSpatialReference reads the value back from the native
		// side.
		nativeSetDefaultSpatialReference(this.nativeHandle, spatialReference.getID(), spatialReference.getText());
	}

	/** 
	 * Returns the group layer handle. It is the input to the MessageProcessor.
	 *
	 * @return The handle to the group layer (long).
	 */
	public long getGroupLayerHandle() {
		return this.groupLayerHandle;
	}

	/** 
	 * Returns the Message Types 
	 *
	 * @return The message types the MessageProcessor can handle (string).
	 */
	public String[] getMessageTypes() {
		// The types are fetched from the native side once and cached. A null result is not cached,
		// so the next call asks again.
		if (this.messageTypes == null)
			this.messageTypes = nativeGetMessageTypes(this.nativeHandle);

		return this.messageTypes;
	}

	/** 
	 * Returns the graphic specified the uid.
	 *
	 * @param uid the unique identifier being used to find the graphic.
	 * @return The graphic specified the uid.
	 */
	@SuppressWarnings("unchecked")
	public Graphic getGraphic(String uid) {

		// A graphic ID of 0 means the native side has no graphic for this uid.
		int id = nativeGetGraphicID(this.nativeHandle, uid);
		if (id == 0)
			return null;

		// Sanity check result
		String[] result = nativeGetGraphic(this.nativeHandle, uid);
		// The native result is positional: 0 holds geometry JSON, 1 symbol JSON, 2 attributes JSON
		// and 4 the symbol ID. Element 3 is not read here.
		if (result.length == 0)
			return null;

		// First element = geometry (Graphic must have a geometry)
		String geometryJSON = result[0];
		// Without a geometry no graphic is built, even if a symbol or attributes are present.
		if (geometryJSON == null || geometryJSON.length() == 0)
			return null;

		JsonParser parser = null;
		JsonParser geometryParser = null;

		// If the geometry parser cannot be created, the error goes to stderr and no graphic is
		// returned.
		try {
			geometryParser = JsonUtil.createParser(geometryJSON);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		Geometry geometry = GeometryEngine.jsonToGeometry(geometryParser).getGeometry();

		//Second element = symbol (Graphic may not have a symbol)
		String symbolJSON = result[1];
		// A missing or unparseable symbol leaves the symbol null; the graphic is still built.
		if (symbolJSON != null) {
			try {
				parser = JsonUtil.createParser(symbolJSON);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Symbol symbol = null;
		if (parser != null)
			symbol = JsonUtil.parseSymbol(parser);

		//Third element = attributes (Graphic may not have attributes)
		String attributesJSON = result[2];
		parser = null;
		if (attributesJSON != null) {
			try {
				parser = JsonUtil.createParser(attributesJSON);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Starts as an empty map and is replaced only when a parser exists.
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		if (parser != null)
			retMap = (HashMap<String, Object>)JsonUtil.jsonToMap(attributesJSON);


		//Fifth element = integer passed on to the graphic
		int symbolId = 0;
		// If element 4 is missing or not an integer, the symbol ID falls back to 0 instead of
		// failing the whole graphic.
		try
		{
			symbolId = Integer.parseInt(result[4]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			symbolId = 0;
		}

		// The graphic is keyed by the native graphic ID, not by the uid string.
		return GraphicFactory.createGraphic(id, geometry, symbol, retMap, null, symbolId);

	}


	/*  ----------- Global Functions ----------*/
	/**
	 * Creates a MessageProcessor and returns its handle.
	 *
	 * @param typeName Type of messages to be processed.
	 * @param groupLayerHandle The handle to the group layer into which the data will be rendered.
	 * @param graphicLayerAddRequestCallbackHandle Object to receive callback to trigger the addition of an individual graphic.
	 * @param symbolDictionaryPath Location of symbol description file.
	 * @return The handle to the native MessageProcessor.
	 */
	private static native long nativeCreateMessageProcessor(String typeName, long groupLayerHandle, long graphicLayerAddRequestCallbackHandle, String symbolDictionaryPath);

	/**
	 * Pass in a message that will be processed by this message processor.
	 *
	 * @param messageProcessorHandle MessageProcessor that will process the message.
	 * @param messageID ID of message.
	 * @param jsonProperties JSON-formatted properties.
	 * @return Whether the message was processed.
	 */
	private static native boolean nativeProcessMessage(long messageProcessorHandle, String messageID, String jsonProperties);

	/**
	 * Creates a message from the specific message body.
	 *
	 * @param messageProcessorHandle MessageProcessor that will process the message.
	 * @param messageBody JSON-formatted string.
	 * @return JSON-formatted message properties.
	 */
	private static native String nativeCreateMessageFrom(long messageProcessorHandle, String messageBody);

	/**
	 * Creates a message from the specific graphic.
	 *
	 * @param messageProcessorHandle MessageProcessor that will process the message.
	 * @param graphicID unique identifier for the graphic being used to process the message.
	 * @return JSON-formatted message properties.
	 */
	private static native String nativeCreateMessageFromGraphicID(long messageProcessorHandle, int graphicID);

	/**
	 * Gets the Messages types from the current message processor.
	 *
	 * @param messageProcessorHandle MessageProcessor that will process the message.
	 * @return MessageTypes that can be processed by the specific message processor.
	 */
	private static native String[] nativeGetMessageTypes(long messageProcessorHandle);	

	/**
	 * Gets the default spatial reference of the message processor.
	 *  
	 * @param messageProcessorHandle MessageProcessor that will process the message.
	 * @return String array: element 0 contains the wkid, element 1 contains the WKT.
	 */
	private static native String[] nativeGetDefaultSpatialReference(long messageProcessorHandle);	

	/**  
	 * Sets the default spatial reference from the well-known ID or the wkt string.
	 * @param messageProcessorHandle The message processor handle.
	 * @param wkid the well-known ID.
	 * @param wkt the wkt string.
	 */	
	private static native void nativeSetDefaultSpatialReference(long messageProcessorHandle, int wkid, String wkt);
	/**
	 * Gets the graphic specified by the unique identifier.
	 *
	 * @param messageProcessorHandle MessageProcessor that will process the message.
	 * @param graphicID unique identifier for the graphic.
	 * @return String array with geometry JSON, symbol JSON, attributes JSON and further graphic values.
	 */	
	private static native String[] nativeGetGraphic(long messageProcessorHandle, String graphicID);
	/**
	 * Gets the graphic ID specified by the unique identifier.
	 *
	 * @param messageProcessorHandle MessageProcessor that will process the message.
	 * @param graphicID unique identifier for the graphic.
	 * @return The graphic ID, or 0 if there is none.
	 */	
	private static native int nativeGetGraphicID(long messageProcessorHandle, String graphicID);


}
