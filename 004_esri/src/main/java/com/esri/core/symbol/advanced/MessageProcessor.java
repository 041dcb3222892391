package com.esri.core.symbol.advanced;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.symbol.advanced.MessageProcessorInternal;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.advanced.SymbolDictionary.DictionaryType;
import com.esri.map.MessageGroupLayer;

/**
 * 
 * MessageProcessor processes messages into symbols of a
 * {@link MessageGroupLayer}, and can create messages from graphics or from
 * symbols already in the attached {@link MessageGroupLayer}.
 * 
 */
public class MessageProcessor {
	/**
	 * Every message operation is delegated to this internal processor, which is bound to one
	 * layer.
	 */
	private MessageProcessorInternal processorInternal;
	private SymbolDictionary symbolDictionary;
	private String symbolDictionaryPath;
	private DictionaryType dictionaryType;

	/**
	 * Create a message processor with default symbol dictionary.
	 * 
	 * @param type
	 *            - DictionaryType of the Message Processor
	 * @param messageGroupLayer
	 *            - GroupLayer that will be altered based on Messages
	 * @param symbolScaleFactor
	 *            - scale factor for the symbols
	 */
	public MessageProcessor(DictionaryType type,
			MessageGroupLayer messageGroupLayer, double symbolScaleFactor) {
		// An empty path selects the default symbol dictionary location.
		this(type, messageGroupLayer, symbolScaleFactor, "");
	}

	/**
	 * Create a message processor with custom symbol dictionary.
	 * 
	 * @param type
	 *            - DictionaryType of the Message Processor
	 * @param messageGroupLayer
	 *            - GroupLayer that will be altered based on Messages
	 * @param symbolDictionaryPath
	 *            - symbol dictionary path
	 */
	public MessageProcessor(DictionaryType type,
			MessageGroupLayer messageGroupLayer, String symbolDictionaryPath) {
		// The path-only constructor uses a symbol scale factor of 1.0.
		this(type, messageGroupLayer, 1.0, symbolDictionaryPath);
	}

	/**
	 * Create a message processor.
	 * 
	 * @param type
	 *            - DictionaryType of the Message Processor
	 * @param messageGroupLayer
	 *            - GroupLayer that will be altered based on Messages
	 * @param symbolScaleFactor
	 *            - scale factor for the symbols
	 * @param symbolDictionaryPath
	 *            - symbol dictionary path
	 */
	public MessageProcessor(DictionaryType type,
			MessageGroupLayer messageGroupLayer, double symbolScaleFactor,
			String symbolDictionaryPath) {
		// The dictionary type is passed by its enum name, for example "Mil2525C". A null type or
		// layer throws NullPointerException.
		processorInternal = new MessageProcessorInternal(type.name(),
				messageGroupLayer.getID(),
				messageGroupLayer.getAddGraphicsLayerRequestCallbackHandle(),
				symbolDictionaryPath, symbolScaleFactor);

		// The type and path are kept so that getSymbolDictionary and toString can use them later.
		this.symbolDictionaryPath = symbolDictionaryPath;
		this.dictionaryType = type;
	}

	/**
	 * Get the SymbolDictionary used in the MessageProcessor.
	 * 
	 * @return the symbol dictionary for this processor
	 */
	public SymbolDictionary getSymbolDictionary() {
		// The dictionary is built on first request from the constructor's type and path, then
		// reused.
		if (symbolDictionary == null)
			symbolDictionary = new SymbolDictionary(dictionaryType,
					symbolDictionaryPath);
		return symbolDictionary;
	}

	/**
	 * Process a message.
	 * 
	 * @param message
	 *            - message to be processed
	 * @return whether the message was processed successfully
	 */
	public boolean processMessage(Message message) {
		return processorInternal.processMessage(message);
	}

	/**
	 * Create a message to represent the symbol in a graphic.
	 * 
	 * @param graphic
	 *            - graphic to create message from
	 * @return the created message
	 */
	public Message createMessageFrom(Graphic graphic) {
		return processorInternal.createMessageFromGraphic(graphic);
	}

	/**
	 * Create a message to represent the symbol with matching ID already created
	 * in the MessageGroupLayer.
	 * 
	 * @param messageID
	 *            - ID of the message to create message from
	 * @return the created message
	 */
	public Message createMessageFrom(String messageID) {
		return processorInternal.createMessageFromString(messageID);
	}

	/**
	 * Get the default spatial reference for messages.
	 * 
	 * @return default spatial reference
	 */
	public SpatialReference getDefaultMessageSpatialReference() {
		return processorInternal.getDefaultSpatialReference();
	}

	/**
	 * Set the default spatial reference for messages.
	 * 
	 * @param spatialReference
	 *            - spatial reference to set
	 */
	public void setDefaultMessageSpatialReference(
			SpatialReference spatialReference) {
		processorInternal.setDefaultSpatialReference(spatialReference);
	}

	/**
	 * Get the SymbolDictionary type for the message processor.
	 * 
	 * @return the symbol dictionary type
	 */
	public DictionaryType getDictionaryType() {
		return dictionaryType;
	}

	/**
	 * Get the list of supported message types.
	 * 
	 * @return list of message types
	 */
	public String[] getMessageTypesSupported() {
		return processorInternal.getMessageTypes();
	}

	/**
	 * Gets the graphic from the MessageGroupLayer with the given key.
	 * 
	 * @param messageKey
	 *            - key used to locate the graphic
	 * @return the graphic representing the messageKey
	 */
	public Graphic getGraphic(String messageKey) {
		return processorInternal.getGraphic(messageKey);
	}

	@Override
	public String toString() {
		// With the default path this prints, for example, "MessageProcessor [Type=Mil2525C,
		// Path=]".
		return String.format("MessageProcessor [Type=%s, Path=%s]",
				dictionaryType, symbolDictionaryPath);
	}
}
