package com.esri.map;

import com.esri.core.geometry.SpatialReference;

/**
 * Defines base map properties.
 * 
 */
public class MapOptions {

	/**
	 * MapType : Basemap types for well known online web mercator base maps.
	 */
	public static enum MapType {
		/** Esri Gray tiled base map. */
		GRAY_BASE(
				new String[] {
						"http://server.arcgisonline.com/ArcGIS/rest/services/Canvas/World_Light_Gray_Base/MapServer",
						"http://server.arcgisonline.com/ArcGIS/rest/services/Canvas/World_Light_Gray_Reference/MapServer" },
				MapOptions.spatialReference),
		/** Esri Hybrid tiled base map. */
		HYBRID(
				new String[] {
						"http://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer",
						"http://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer" },
				MapOptions.spatialReference),
		/** Esri National Geographic tiled base map. */
		NATIONAL_GEOGRAPHIC(
				new String[] { "http://server.arcgisonline.com/ArcGIS/rest/services/NatGeo_World_Map/MapServer" },
				MapOptions.spatialReference),
		/** Esri Oceans tiled base map. */
		OCEANS(
				new String[] { "http://server.arcgisonline.com/ArcGIS/rest/services/Ocean_Basemap/MapServer" },
				MapOptions.spatialReference),
		/** Open Street Map base map. */
		OSM(new String[] {}, MapOptions.spatialReference),
		/** Esri Satellite tiled base map. */
		SATELLITE(
				new String[] { "http://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer" },
				MapOptions.spatialReference),
		/** Esri Streets tiled base map. */
		STREETS(
				new String[] { "http://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer" },
				MapOptions.spatialReference),
		/** Esri Topographic tiled base map. */
		TOPO(
				new String[] { "http://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer" },
				MapOptions.spatialReference);

		/**
		 * Every constant refers to the outer class's static spatialReference. MapType is a
		 * separate class, so that field is initialized on first access even though it is declared
		 * below the enum.
		 */
		private String[] urls;
		private SpatialReference spatialReference;

		private MapType(String[] urls, SpatialReference sr) {
			this.urls = urls;
			this.spatialReference = sr;
		}
		
		/**
		 * Returns the constant's own array, not a copy. OSM's array is empty.
		 */
		String[] getUrls() {
			return this.urls;
		}

		SpatialReference getSpatialReference() {
			return this.spatialReference;
		}
	}

	/** Base map Spatial reference to create pre-canned base maps. */
	private static final SpatialReference spatialReference = SpatialReference
			.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);

	private MapType mapType;
	/**
	 * NaN stands for an unset center. Only the single-argument constructor leaves lat and lon that
	 * way, with zoomLevel left at 0.
	 */
	private double lat = Double.NaN;
	private double lon = Double.NaN;
	private int zoomLevel;

	/**
	 * Creates a MapOptions for a center based map.
	 * 
	 * @param type
	 *            {@code MapType} type for this map.
	 * 
	 * @param latitude
	 *            {@code double} center point latitude.
	 * 
	 * @param longitude
	 *            {@code double} center point longitude.
	 * 
	 * @param zoomLevel
	 *            {@code int} zoom level to set the map to open at.
	 * 
	 * @see MapType
	 */
	public MapOptions(MapType type, double latitude, double longitude,
			int zoomLevel) {
		// Values are stored as given. Nothing checks latitude or longitude ranges or the zoom
		// level.
		this.mapType = type;
		this.lat = latitude;
		this.lon = longitude;
		this.zoomLevel = zoomLevel;
	}

	/**
	 * Gets basemap type to open the map at.
	 * 
	 * @return {@code MapType}.
	 */
	public MapType getMapType() {
		return mapType;
	}

	/**
	 * Sets basemap type to open the map at.
	 * 
	 * @param mapType
	 *            {@code MapType} to set.
	 */
	public void setMapType(MapType mapType) {
		this.mapType = mapType;
	}

	/**
	 * Gets center point latitude.
	 * 
	 * @return {@code double} latitude.
	 */
	public double getLat() {
		return lat;
	}

	/**
	 * Sets center point latitude.
	 * 
	 * @param lat
	 *            {@code double} center point latitude .
	 */
	public void setLat(double lat) {
		// No range check is made; any double, including NaN, is stored.
		this.lat = lat;
	}

	/**
	 * Gets center point longitude.
	 * 
	 * @return {@code double} longitude.
	 */
	public double getLon() {
		return lon;
	}

	/**
	 * Sets center point longitude.
	 * 
	 * @param lon
	 *            {@code double} center point longitude.
	 */
	public void setLon(double lon) {
		this.lon = lon;
	}

	/**
	 * Gets zoom level.
	 * 
	 * @return {@code int} zoom level.
	 */
	public int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * Sets zoom level.
	 * 
	 * @param zoomLevel
	 *            {@code int} zoom level.
	 */
	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	/**
	 * Creates a MapOptions for the given map type.
	 * 
	 * @param type
	 *            {@code MapType} type for this map.
	 */
	public MapOptions(MapType type) {
		// lat and lon remain NaN and zoomLevel remains 0, so no center point is set.
		this.mapType = type;
	}
}
