package com.esri.map;

import com.esri.core.symbol.advanced.MessageProcessor;
import com.esri.core.symbol.advanced.SymbolDictionary;

/**
 * A group layer that owns a MessageProcessor built for a symbol dictionary.
 * 
 * After you create a MessageGroupLayer instance with the desired symbol dictionary, 
 * use its MessageProcessor to process messages.
 */
public class MessageGroupLayer extends GroupLayerBase {
	private MessageProcessor messageProcessor;
	// Handle to callback objects //
	private long callbackHandle = -1;

	private MessageGroupLayer() {

	}

	/**
	 * Creates a MessageGroupLayer
	 * 
	 * @param type
	 *            The type of dictionary
	 */
	public MessageGroupLayer(SymbolDictionary.DictionaryType type) {
		// Uses a symbol scale factor of 1 and an empty dictionary image path.
		this(type, 1, "");
	}

	/**
	 * Creates a MessageGroupLayer with the specified symbol scale factor.
	 * 
	 * @param mssgStractuture
	 *            The type of dictionary
	 * @param symbolScaleFactor
	 *            The symbol scale factor
	 */
	public MessageGroupLayer(SymbolDictionary.DictionaryType mssgStractuture,
			double symbolScaleFactor) {
		this(mssgStractuture, symbolScaleFactor, "");
	}

	/**
	 * Creates a MessageGroupLayer with the symbol dictionary path.
	 * 
	 * @param mssgStractuture
	 *            The type of dictionary
	 * @param symbolDictionaryImagePath
	 *            The symbol dictionary path
	 */
	public MessageGroupLayer(SymbolDictionary.DictionaryType mssgStractuture,
			String symbolDictionaryImagePath) {
		// The symbol scale factor is fixed at 1 here.
		messageProcessor = new MessageProcessor(mssgStractuture, this, 1,
				symbolDictionaryImagePath);
	}

	/**
	 * Creates a MessageGroupLayer with the specified symbol scale factor and
	 * symbol dictionary path.
	 * 
	 * @param mssgStractuture
	 * @param symbolScaleFactor
	 * @param symbolDictionaryImagePath
	 */
	public MessageGroupLayer(SymbolDictionary.DictionaryType mssgStractuture,
			double symbolScaleFactor, String symbolDictionaryImagePath) {
		messageProcessor = new MessageProcessor(mssgStractuture, this,
				symbolScaleFactor, symbolDictionaryImagePath);
	}

	@Override
	protected void internalInit() {
		// Marks the layer initialized and fires create-complete at once, with no native work in
		// this method.
		this.setStatus(Layer.LayerStatus.INITIALIZED);
		fireLayerCreateCompleteEvent();
	}

	/**
	 * Creates the native callback lazily when none exists. A value of -1 means no callback, both
	 * initially and after release.
	 */
	public long getAddGraphicsLayerRequestCallbackHandle() {
		if (callbackHandle == -1) {
			callbackHandle = nativeCreateAddGraphicLayerRequestCallback();
		}

		return callbackHandle;
	}

	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}

	@Override
	public void dispose() {
		// The callback is released before the base dispose. releaseNativeLayer resets the handle
		// to -1, so a later call from finalize does nothing.
		releaseNativeLayer();
		super.dispose();
	}

	@Override
	protected void finalize() throws Throwable {
		releaseNativeLayer();
		super.finalize();
	}

	@Override
	protected void createNativeLayer() {
		super.createNativeLayer();
		// The callback is created only after the base native layer has been created.
		callbackHandle = nativeCreateAddGraphicLayerRequestCallback();
	}

	private void releaseNativeLayer() {
		if (callbackHandle != -1) {
			nativeReleaseAddGraphicLayerRequestCallback(callbackHandle);
			callbackHandle = -1;
		}

	}

	native long nativeCreateAddGraphicLayerRequestCallback();

	native void nativeReleaseAddGraphicLayerRequestCallback(long handle);
}
