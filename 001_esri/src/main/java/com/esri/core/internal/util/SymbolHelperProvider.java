package com.esri.core.internal.util;

import com.esri.core.symbol.SymbolFactory;

/**
 * Holds the symbol factory that the runtime registers at start-up.
 */
public class SymbolHelperProvider {

	private static SymbolFactory symbolHelper;

	public static void setSymbolHelper(SymbolFactory helper) {
		symbolHelper = helper;
	}
}
