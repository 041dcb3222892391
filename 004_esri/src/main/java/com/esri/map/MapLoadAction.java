package com.esri.map;

/**
 * A wrapper for an enum 'action' together with a map load parameter.
 *
 * @param <V>
 *            the type of the map load parameter.
 *
 */
public class MapLoadAction<V> {

	public static enum Action {
		/**
		 * Cancel the open layer.
		 */
		CANCEL_OPEN,
		/**
		 * Continue to open the layer by skipping the current layer.
		 */
		CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER,
		/**
		 * Continue to open the layer with the supplied map load parameter.
		 */
		CONTINUE_OPEN_WITH_THE_PARAMETER
	};

	private final Action action;
	private final V parameter;

	/**
	 * Neither argument is checked. Both fields are final, so the pair cannot change after
	 * construction.
	 */
	public MapLoadAction(Action action, V parameter) {
		this.action = action;
		this.parameter = parameter;
	}

	public Action getAction() {
		return action;
	}

	public V getParameter() {
		return parameter;
	}
}
