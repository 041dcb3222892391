package com.esri.core.symbol.advanced;

import com.esri.android.io.NativeLibraryLoader;
import com.esri.android.map.GroupLayer;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.symbol.advanced.MessageProcessorInternal;
import com.esri.core.map.Graphic;

import java.io.FileNotFoundException;

/**
 *<p> A <code>MessageProcessor</code> class handles clients sending commands, in the form of {@link Message}s,
 * to create, update, delete or select symbols (referred to as graphics). </p>
 */
public class MessageProcessor {

    static {
        // Loads the native library before any MessageProcessorInternal is created.
        NativeLibraryLoader.load();
    }

    protected static final String DEFAULT_DICTIONARY_FOLDER = "/sdcard/ArcGIS/SymbolDictionary/";

    private SymbolDictionary symbolDictionary;

    private MessageProcessorInternal processorInternal;

    private String dictionaryPath;

    private SymbolDictionary.DictionaryType dictionaryType;

    /**
     * Constructs a <code>MessageProcessor</code> using the built-in dictionary and default dictionary path, and binds
     * it to the <code>groupLayer</code>.
     *
     * <p>The dictionary files are expected to be located at <code>/sdcard/ArcGIS/SymbolDictionary/</code></p>
     *
     * @param dictionaryType The type of dictionary to use. Use <code>DictionaryType.MIL2525C</code> to
     *specify the built-in <code>Mil2525C</code> dictionary.
     * @param groupLayer The layer inside of which the MessageProcessor will be created.
     * @throws FileNotFoundException If the dictionary file can't be found at the specified location.
     */
    public MessageProcessor(SymbolDictionary.DictionaryType dictionaryType, GroupLayer groupLayer) throws FileNotFoundException {
        // Overloads are chosen by static type. A MessageGroupLayer passed as a GroupLayer takes
        // the GroupLayer path and skips the single-processor check.
        this(dictionaryType, groupLayer, DEFAULT_DICTIONARY_FOLDER);
    }

    /**
     * Constructs a <code>MessageProcessor</code> using the built-in dictionary and default dictionary path, and binds
     * it to the <code>messageGroupLayer</code>.
     *
     * <p>The dictionary files are expected to be located at <code>/sdcard/ArcGIS/SymbolDictionary/</code></p>
     *
     *@param dictionaryType type of dictionary to use. Use <code>DictionaryType.MIL2525C</code> to
     *specify the built-in <code>Mil2525C</code> dictionary.
     *@param messageGroupLayer layer inside of which the MessageProcessor will be created.
     *
     *@throws FileNotFoundException If the dictionary file can't be found at the specified location.
     */
    public MessageProcessor(SymbolDictionary.DictionaryType dictionaryType, MessageGroupLayer messageGroupLayer) throws FileNotFoundException {
        // Takes the MessageGroupLayer path, which rejects a null layer and a layer that already
        // has a processor.
        this(dictionaryType, messageGroupLayer, DEFAULT_DICTIONARY_FOLDER);
    }

    /**
     * Constructs a <code>MessageProcessor</code> using the built-in dictionary at the<code>dictionaryPath</code> location, and binds
     * it to the <code>groupLayer</code>.
     *
     * <p>The dictionary files are expected to be located in the <code>dictionaryPath</code> location</p>
     *
     *@param dictionaryType type of dictionary to use, currently only <code>DictionaryType.MIL2525C</code> is supported.
     *@param groupLayer layer inside of which the MessageProcessor will be created.
     *@param dictionaryPath path to a folder containing the dictionary <code>.dat</code> and <code>.xml</code> files.
     *<p>For the built-in <code>Mil2525C</code> dictionary these files are <code>Mil2525C.dat</code> and
     *<code>Mil2525C.xml</code>.
     *</p>
     *
     *@throws FileNotFoundException If the dictionary file can't be found at the specified location.
     */
    public MessageProcessor(SymbolDictionary.DictionaryType dictionaryType, GroupLayer groupLayer, String dictionaryPath) throws FileNotFoundException {
        // The dictionary path and type are kept only for the lazy SymbolDictionary in
        // getSymbolDictionary. Here the native processor gets the layer ID and its
        // add-graphics-layer callback handle. A null dictionaryType or groupLayer throws
        // NullPointerException.
        processorInternal = new MessageProcessorInternal(dictionaryType.toString(), groupLayer.getID(), groupLayer.getAddGraphicsLayerRequestCallbackHandle(), dictionaryPath);
        this.dictionaryPath = dictionaryPath;
        this.dictionaryType = dictionaryType;
    }

    /**
     * Constructs a <code>MessageProcessor</code> using the built-in dictionary, at the <code>dictionaryPath</code>
     * location, and binds it to the <code>messageGroupLayer</code>.
     *
     * <p>The dictionary files are expected to be located in the <code>dictionaryPath</code> location</p>
     *
     *@param dictionaryType type of dictionary to use, currently only <code>DictionaryType.MIL2525C</code> is supported.
     *@param messageGroupLayer layer inside of which the MessageProcessor will be created.
     *If the group layer already has a MessageProcesor associated with it, an IllegalArgumentException will be thrown.
     *@param dictionaryPath path to a folder containing the dictionary <code>.dat</code> and <code>.xml</code> files.
     *<p>For the built-in <code>Mil2525C</code> dictionary these files are <code>Mil2525C.dat</code> and
     *<code>Mil2525C.xml</code>.
     *</p>
     *
     *@throws FileNotFoundException If the dictionary file can't be found at the specified location.
     */
    public MessageProcessor(SymbolDictionary.DictionaryType dictionaryType, MessageGroupLayer messageGroupLayer, String dictionaryPath) throws FileNotFoundException {
        // A null layer here gives IllegalArgumentException rather than a NullPointerException.
        if (messageGroupLayer == null) {
            throw new IllegalArgumentException("MessageGroupLayer cannot be null");
        }
        // Rejects a layer that already has a processor. The processor the layer creates in its own
        // constructor passes, because the layer field is assigned only after this constructor
        // returns.
        if (messageGroupLayer.getMessageProcessor() != null) {
            throw new IllegalArgumentException("MessageGroupLayer already has the MessageProccesor bound to it");
        }
        processorInternal = new MessageProcessorInternal(dictionaryType.toString(), messageGroupLayer.getID(), messageGroupLayer.getAddGraphicsLayerRequestCallbackHandle(), dictionaryPath);
        this.dictionaryPath = dictionaryPath;
        this.dictionaryType = dictionaryType;
    }

    /**
     * Returns the {@link SymbolDictionary} instance associated with this message processor.
     *
     * @return the {@link SymbolDictionary} object. Returns null if the dictionary could not be loaded.
     */
    public SymbolDictionary getSymbolDictionary() {
        // Loaded on first use. If loading fails, the field stays null and the next call tries
        // again.
        if (symbolDictionary == null) {
            try {
                symbolDictionary = new SymbolDictionary(dictionaryType, dictionaryPath);
            } catch (FileNotFoundException e) {
                // Log error and return null.
                e.printStackTrace();
            }
        }
        return symbolDictionary;
    }

    /**
     * Processes an incoming message.
     * <p>
     * The case-sensitive field <code>_Type</code> (message type) set to the dictionary symbol is required to identify the graphic to manipulate. For example, <code>_Type:"G*G*GLA------"</code>.
     * </p><p>
     * The case-sensitive field <code>_Action</code> defines the following actions to perform:
     * </p>
     * <ul>
     *   <li><code> "update"</code> - Updates or creates the graphic.</li>
     *   <li><code>"remove"</code> - Removes from the graphics layer.</li>
     *   <li><code>"select"</code> - Selects a graphic.</li>
     *   <li><code>"un-select"</code> - Un-selects a graphic.</li>
     * </ul>
     *
     *@param message The Message object describes graphic, its action (create, update, remove, select, unselect), and its geometry and attribues.
     *Use {@link MessageHelper} class to construct the message.
     *@return Boolean value that indicates the success (true) or failure (false) of the message processing.
     */
    public boolean processMessage(Message message) {
        // Per the class docs, _Type and _Action must match in case. Message keys themselves do
        // not.
        return processorInternal.processMessage(message);
    }

    /**
     * Returns the {@link Message} object for the graphic provided.
     * @param graphic The Graphic that will be turned into a {@link Message} object.
     *@return The {@link Message} object that represents the graphic.
     */
    public Message createMessageFrom(Graphic graphic) {
        return processorInternal.createMessageFromGraphic(graphic);
    }

    /**
     * Looks up the graphic by ID instead of by Graphic instance.
     */
    public Message createMessageFrom(String graphicID) {
        return processorInternal.createMessage(graphicID);
    }

    /**
     * Returns the spatial reference of the message's coordinates.
     *
     * @return spatial reference for the <code>Message</code>
     */
    public SpatialReference getDefaultMessageSpatialReference() {
        return processorInternal.getDefaultSpatialReference();
    }

    /**
     * Sets the default spatial reference of the message's coordinates.
     *
     * @param spatialReference the new default spatial reference.
     */
    public void setDefaultMessageSpatialReference(SpatialReference spatialReference) {
        processorInternal.setDefaultSpatialReference(spatialReference);
    }

    /**
     *<p>Returns the type of the symbol dictionary associated with this MessageProcessor</p>
     *@return type of the associated symbol dictionary
     */
    public SymbolDictionary.DictionaryType getDictionaryType() {
        return dictionaryType;
    }

    /**
     * Returns the list of supported message types.
     * @return List of supported message types.
     */
    public String[] getMessageTypesSupported() {
        return processorInternal.getMessageTypes();
    }

    /**
     * Looks up the graphic held by the native processor under this ID.
     */
    public Graphic getGraphic(String ID) {
        return processorInternal.getGraphic(ID);
    }
}
