package com.esri.map;

import java.awt.Point;

/**
 * A place on the map component where an overlay such as the copyright text is drawn.
 */
public enum LocationOnMap {
	BOTTOM_LEFT;

	/**
	 * The top-left corner, in the owner's coordinates, of a component of the given size placed
	 * at the given location of an owner of the given size.
	 */
	public static Point getAbsoluteLocation(int ownerWidth, int ownerHeight, int width, int height,
			LocationOnMap location) {
		return new Point(0, ownerHeight - height);
	}
}
