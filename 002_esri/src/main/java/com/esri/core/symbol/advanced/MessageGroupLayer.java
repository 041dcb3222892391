package com.esri.core.symbol.advanced;

import com.esri.android.map.GroupLayer;

import java.io.FileNotFoundException;

/**
 *<p>This is a special {@link GroupLayer} that has one {@link MessageProcessor} built into it.
 *@see MessageProcessor
 */
public class MessageGroupLayer extends GroupLayer {
    private MessageProcessor messageProcessor;

    /**
     * Same default folder as MessageProcessor.DEFAULT_DICTIONARY_FOLDER.
     */
    private static final String DEFAULT_DICTIONARY_FOLDER = "/sdcard/ArcGIS/SymbolDictionary/";

    /**
     * Creates a layer without a built-in message processor.
     */
    public MessageGroupLayer() {
    }

    /**
     *<p>Constructs a MessageGroupLayer from the built-in <code>Mil2525C</code> symbol dictionary.
     *
     * <p>The dictionary files are expected to be located at <code>/sdcard/ArcGIS/SymbolDictionary/</code>.</p>
     *
     *@param dictionaryType type of dictionary to use. Use <code>DictionaryType.MIL2525C</code> to
     *specify the built-in <code>Mil2525C</code> dictionary.
     *@throws FileNotFoundException If the dictionary file can't be found at the specified location.
     */
    public MessageGroupLayer(SymbolDictionary.DictionaryType dictionaryType) throws FileNotFoundException {
        this(dictionaryType, DEFAULT_DICTIONARY_FOLDER);
    }

    /**
     *<p>Constructs a MessageGroupLayer from  the built-in <code>Mil2525C</code> symbol dictionary.
     *
     * <p>The dictionary files are expected to be located at the <code>symbolDictionaryPath</code> directory.</p>
     *
     *@param dictionaryType type of dictionary to use. Use <code>DictionaryType.MIL2525C</code> to
     *specify the built-in <code>Mil2525C</code> dictionary.
     *@param symbolDictionaryPath path to the directory containing the <code>.dat</code> and <code>.xml</code> dictionary files.
     *<p>For the built-in <code>Mil2525C</code> dictionary these files are <code>Mil2525C.dat</code> and
     *<code>Mil2525C.xml</code>.</p>
     *
     *@throws FileNotFoundException If the dictionary file can't be found at the specified location.
     */
    public MessageGroupLayer(SymbolDictionary.DictionaryType dictionaryType, String symbolDictionaryPath) throws FileNotFoundException {
        // The field is still null while MessageProcessor's constructor runs. That is why its
        // "already has a MessageProcessor" check passes for the processor the layer builds for
        // itself. Passing this picks the MessageGroupLayer overload.
        messageProcessor = new MessageProcessor(dictionaryType, this, symbolDictionaryPath);
    }

    /**
     *<p>Returns the {@link MessageProcessor} instance that's built into the <code>MessageGroupLayer</code>.</p>
     *@return a {@link MessageProcessor} which is used for processing messages from its client.
     */
    public MessageProcessor getMessageProcessor() {
        return messageProcessor;
    }
}
