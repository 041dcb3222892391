package com.esri.android.map;

/**
 * Holds the properties of the grid to be displayed on the map. Use
 * {@link #setType(Grid.GridType)} to turn on a grid of the desired type.
 */
public class Grid {
	/**
	 * Starts as NONE without telling the native map, so the native side is only informed on the
	 * first change.
	 */
	private GridType type = GridType.NONE;

	// map surface whose native map the grid belongs to
	private MapSurface mapSurface;

	// boolean to hold the visibility for grid layer
	private boolean visibility = true;

	/**
	 * Indicates the type of grid layer to display.
	 */
	public static enum GridType {
		/**
		 * No grid is displayed.
		 */
		NONE(1),

		/**
		 * Military Grid Reference System grid is displayed.
		 */
		MGRS(2);

		private final int typeIndex;

		/**
		 * The index is what reaches the native map, so each constant must keep its value: NONE 1,
		 * MGRS 2.
		 */
		GridType(int typeInd) {
			typeIndex = typeInd;
		}

		/**
		 * Get the index that represents this GridType.
		 * 
		 * @return {@code int} Returns the index of this GridType.
		 */
		public int index() {
			return typeIndex;
		}
	}

	// constructor
	Grid(MapSurface mapSurface) {
		this.mapSurface = mapSurface;
	}

	private native static void nativeSetGridType(long mapViewHandle,
			int typeIndex);
	
	private native static void nativeSetGridVisibility(long mapViewHandle,
			boolean visibility);

	/**
	 * Set the type of grid. Refer {@link Grid.GridType} for acceptable types.
	 * 
	 * @param gridType
	 *            The type of grid to be rendered.
	 */
	public void setType(GridType gridType) {
		// Null and the current type are ignored, so the native map is only called on an actual
		// change.
		if (gridType != null && gridType != type) {
			type = gridType;
			// Needs a non-null map surface whose nativeMap handle is already set.
			nativeSetGridType(mapSurface.nativeMap, gridType.index());
		}// else do nothing
	}

	/**
	 * Returns the type of grid being rendered.
	 * 
	 * @return {@link Grid.GridType} Type of grid that is being displayed.
	 */
	public GridType getType() {
		return type;
	}
	
	/**
	 * Returns whether the grid is visible.
	 * @return boolean Visibility of the grid.
	 */
	public boolean getVisibility() {
		return visibility;
	}
	
	/**
	 * Sets the visibility for the grid layer. 
	 * 
	 * @param visible Set the grid visibility.
	 */
	public void setVisibility(boolean visible) {
		// Visibility starts as true locally, and the native map is only told when it changes.
		if (visible != this.visibility) {
			this.visibility = visible;
			nativeSetGridVisibility(mapSurface.nativeMap, visible);
		}// else do nothing
	}
}
