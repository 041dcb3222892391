package com.esri.core.symbol;

import java.io.Serializable;

/**
 * Base type for all symbol implementations.
 */
public interface Symbol extends Serializable {

	/**
	 * Returns The symbol as JSON.
	 *
	 * @return The JSON string.
	 */
	public String toJson() throws Exception;

	/**
	 * Returns a copy of this symbol.
	 *
	 * @return The copied symbol.
	 */
	public Symbol copy() throws Exception;
}
