package com.esri.map;

import com.esri.runtime.ArcGISRuntime;

import java.awt.Color;

/**
 * Represents a graticule overlayed on a map. This class provides access to
 * properties of the map grid.
 */
public class Grid {

	/**
	 * Starts as None, and setType pushes a type to the map only when it differs, so setType(None)
	 * on a new Grid sends nothing to the map.
	 */
	private GridType type = GridType.None;
	private boolean visibility = true;
	private MapCore map;
	private float pointsPerInch = 72;
	/**
	 * Read once at construction. scaleToScreen uses this value even if the runtime DPI changes
	 * later.
	 */
	private int screenDpi = ArcGISRuntime.getDPI();

	/**
	 * Apart from 0, the values are distinct bits (1, 2, 4).
	 */
	enum GridAnimationBehavior {
		HIDE_ON_ANIMATE(0), CALC_ON_ANIMATE(1), DRAW_LABELS_ON_ANIMATE(2), DRAW_LINES_ON_ANIMATE(4);
		private final int typeIndex;

		GridAnimationBehavior(int i) {
			typeIndex = i;
		}

		public int getTypeIndex() {
			return typeIndex;
		}
	}

	/**
	 * Each value is a distinct bit, so LabelPosition can OR several into one style mask.
	 */
	enum GridAxesLabelStyle {
		GEOGRAPHIC(1), SCREEN_LEFT(2), SCREEN_CENTRE(4), SCREEN_RIGHT(8), SCREEN_BOTTOM(16), SCREEN_MIDDLE(32), SCREEN_TOP(64);
		private final int typeIndex;

		GridAxesLabelStyle(int i) {
			typeIndex = i;
		}

		public int getTypeIndex() {
			return typeIndex;
		}

	}

	/**
	 * The index is the property key passed to the map's grid int and float property setters.
	 */
	enum GridProperty {
		ANIMATION_BEHAVIOUR(0), MGRS_AXES_LABEL_STYLE(1), MGRS_AXES_LABEL_UNITS(2), MGRS_AXES_SCREEN_OFFSET(3), LAT_LON_AXES_LABEL_STYLE(4), LAT_LON_AXES_LABEL_NOTATION(
			5), LAT_LON_AXES_SCREEN_OFFSET(6);
		private final int typeIndex;

		GridProperty(int i) {
			typeIndex = i;
		}

		public int getTypeIndex() {
			return typeIndex;
		}
	}
	
    /**
     * Specifies where, relative to the grid, the labels for coordinates are
     * drawn.
     */
    public static enum LabelPosition {
        /**
         * Each position is an OR of GridAxesLabelStyle bits, e.g. LEFT_BOTTOM = 2 | 16 = 18,
         * CENTER = 4 | 32 = 36, ALL_SIDES = 2 | 16 | 8 | 64 = 90.
         */
        GEOGRAPHIC(GridAxesLabelStyle.GEOGRAPHIC.getTypeIndex()), LEFT_BOTTOM(
            GridAxesLabelStyle.SCREEN_LEFT.getTypeIndex()
                    | GridAxesLabelStyle.SCREEN_BOTTOM.getTypeIndex()), 
        LEFT_TOP(
            GridAxesLabelStyle.SCREEN_LEFT.getTypeIndex()
                    | GridAxesLabelStyle.SCREEN_TOP.getTypeIndex()), RIGHT_BOTTOM(
            GridAxesLabelStyle.SCREEN_RIGHT.getTypeIndex()
                    | GridAxesLabelStyle.SCREEN_BOTTOM.getTypeIndex()), RIGHT_TOP(
            GridAxesLabelStyle.SCREEN_RIGHT.getTypeIndex()
                    | GridAxesLabelStyle.SCREEN_TOP.getTypeIndex()), CENTER(
            GridAxesLabelStyle.SCREEN_CENTRE.getTypeIndex()
                    | GridAxesLabelStyle.SCREEN_MIDDLE.getTypeIndex()), ALL_SIDES(
            GridAxesLabelStyle.SCREEN_LEFT.getTypeIndex()
                    | GridAxesLabelStyle.SCREEN_BOTTOM.getTypeIndex()
                    | GridAxesLabelStyle.SCREEN_RIGHT.getTypeIndex()
                    | GridAxesLabelStyle.SCREEN_TOP.getTypeIndex());
        private final int typeIndex;

        LabelPosition(int i) {
            typeIndex = i;
        }

        int getTypeIndex() {
            return typeIndex;
        }
    }
	

	/**
	 * The MGRS Grid label unit index.
	 */
	public enum MGRSLabelUnit {
		/**
		 * Metres
		 */
		METRES(0), 

		/**
		 * Kilometres Metres
		 */
		KM_METRES(1);

		private final int typeIndex;

		MGRSLabelUnit(int i) {
			typeIndex = i;
		}

		public int value() {
			return typeIndex;
		}
	}

	
	/**
	 * The latitude/longitude grid label unit index.
	 */
	public enum LatLonLabelUnit {
		/**
		 * Decimal Degrees
		 */
		DECIMAL_DEGREES(0), 

		/**
		 * Degrees Minutes Seconds
		 */
		DEGREES_MINUTES_SECONDS(1);

		private final int typeIndex;

		LatLonLabelUnit(int i) {
			typeIndex = i;
		}

		public int value() {
			return typeIndex;
		}
	}

	/**
	 * Grid type.
	 */
	public enum GridType {
		/**
		 * No grid type
		 */
		None(1), 

		/**
		 * Military Grid Reference System (MGRS)
		 */
		MGRS(2),

		/**
		 * United States National Grid (USNG)
		 */
		USNG(3),

		/**
		 * Universal Trans-Mercator (UTM)
		 */
		UTM(4),

		/**
		 * Latitude/Longitude 
		 */
		LAT_LON(6);

		/**
		 * The indices are not contiguous and differ from ordinal(), so index() is what the map
		 * receives.
		 */
		private final int typeIndex;

		GridType(final int index) {
			typeIndex = index;
		}

		public int index() {
			return typeIndex;
		}
	}


	Grid(MapCore map) {
		this.map = map;
	}


	/**
	 * Sets the type of Grid and applies it, with the current visibility, to
	 * the map.
	 */
	public void setType(GridType type) {
		// A null type is ignored and the current type is kept.
		if (type == null)
			return;

		if (type != this.type) {
			this.type = type;
			map.setGridType(this.type.index());
			// Visibility is sent again after every type change, so the new grid type gets the
			// visibility stored here.
			map.setGridVisibility(visibility);
		}
	}

	/**
	 * Gets the type of Grid. 
	 */
	public GridType getType() {
		return type;
	}


	/**
	 * Gets whether the grid is visible
	 */
	public boolean getVisibility() {
		return visibility;
	}


	/**
	 * Sets the visibility of the grid
	 * 
	 */
	public void setVisibility(boolean visible) {
		// The map is called only when the value changes. The local flag is the only record of
		// visibility.
		if (visible != visibility) {
			visibility = visible;
			map.setGridVisibility(visibility);
		}
	}


	/**
	 * Returns the number of levels of detail available for the grid.
	 */
	public int getLevelCount() {
		return map.getGridLevelCount();
	}


	/**
	 * Sets the visibility of the grid labels.
	 */
	public void setLabelVisibility(boolean enable) {
		map.setGridLabelVisibility(enable);
	}

	/**
	 * Returns true if the grid labels are visible, false otherwise, regardless of the grid type.
	 */
	public boolean getLabelVisibility() {
		// Not cached locally. The map is queried on every call.
		return map.isGridLabelVisible();
	}

	/**
	 * Sets the line color to use for a specified level of grid details.
	 */
	public void setLineColor(int grdLevel, Color color) {
		// Throws ArrayIndexOutOfBoundsException before the map is touched if the level is outside
		// 0 to getLevelCount() - 1.
		checkLevel(grdLevel);
		map.setGridLineColor(grdLevel, encodeColor(color));
	}

	/**
	 * Gets the line color being used for a specified level of grid details.
	 */
	public Color getLineColor(int grdLevel) {
		checkLevel(grdLevel);
		return decodeColor(map.getGridLineColor(grdLevel));
	}

	/**
	 * Sets the label color to use for a specified level of grid details.
	 */
	public void setLabelColor(int grdLevel, Color color) {
		checkLevel(grdLevel);
		map.setGridLabelColor(grdLevel, encodeColor(color));
	}

	/**
	 * Gets the label color being used for a specified level of grid details.
	 */
	public Color getLabelColor(int grdLevel) {

		checkLevel(grdLevel);
		return decodeColor(map.getGridLabelColor(grdLevel));
	}

	/**
	 * Return the line width in pixels for a specified level of grid details.
	 */
	public int getLineWidth(int grdLevel) {
		checkLevel(grdLevel);
		return map.getGridLineWidth(grdLevel);
	}

	/**
	 * Sets the line width in pixels for a specified level of grid details.
	 */
	public void setLineWidth(int grdLevel, int width) {
		checkLevel(grdLevel);
		map.setGridLineWidth(grdLevel, width);
	}

	/**
	 * Sets position relative to the MGRS or LAT/LON grid where the coordinate
	 * label is drawn. Set using a LabelPosition enumerated value.
	 */
	public void setLabelPosition(LabelPosition pos) {
		// Uses the current type. Only LAT_LON uses the lat/lon style; every other type, None
		// included, sets the MGRS style. Set the type first.
		this.setIntProperty((type == GridType.LAT_LON) ? GridProperty.LAT_LON_AXES_LABEL_STYLE
				: GridProperty.MGRS_AXES_LABEL_STYLE, pos.getTypeIndex());
	}

	/**
	 * Sets degree of offset for the label position
	 */
	public void setLabelOffset(int pos) {
		// Converted from points to pixels by scaleToScreen, e.g. 10 at 96 DPI gives 10 * 72 / 96 =
		// 7.5.
		this.setFloatProperty(
				(type == GridType.LAT_LON) ? GridProperty.LAT_LON_AXES_SCREEN_OFFSET
						: GridProperty.MGRS_AXES_SCREEN_OFFSET, scaleToScreen((float) pos));
	}


	/**
	 * Set the label units using a MGRSLabelUnit enumerated value.
	 */
	public void setMGRSLabelUnits(MGRSLabelUnit idx) {
		setIntProperty(GridProperty.MGRS_AXES_LABEL_UNITS, idx.value());
	}

	/**
	 * Set the label units using a LatLonLabelUnit enumerated value.
	 */
	public void setLatLonLabelUnits(LatLonLabelUnit idx) {
		setIntProperty(GridProperty.LAT_LON_AXES_LABEL_NOTATION, idx.value());
	}


	@Override
	public String toString() {
		return "Grid [Type=" + type + ", Visibility=" + visibility + "]";
	}

	float scaleToScreen(float num) {
		// Float division, because pointsPerInch is a float. A DPI of 0 gives Infinity instead of
		// throwing.
		return num * (pointsPerInch / screenDpi);
	}

	private int encodeColor(Color color) {
		// Packs ABGR with red in the low byte. Opaque red (255, 0, 0, 255) becomes 0xFF0000FF.
		return color.getAlpha() << 24 | color.getBlue() << 16 | color.getGreen() << 8
				| color.getRed();
	}

	private Color decodeColor(int jcolor) {
		// Reverses encodeColor. Each shift is masked with & 255, so the sign extension from >> on
		// a high alpha byte is discarded.
		return new Color(jcolor & 255, jcolor >> 8 & 255, jcolor >> 16 & 255, jcolor >> 24 & 255);
	}

	private void checkLevel(int level) {
		// The upper bound comes from the map on every call, so it follows changes in the level
		// count.
		if (level < 0 || level >= getLevelCount())
			throw new ArrayIndexOutOfBoundsException(level);
	}

	void setIntProperty(GridProperty prop, int value) {
		map.setGridIntProperty(prop.getTypeIndex(), value);
	}

	void setFloatProperty(GridProperty prop, float value) {
		map.setGridFloatProperty(prop.getTypeIndex(), value);
	}
}
