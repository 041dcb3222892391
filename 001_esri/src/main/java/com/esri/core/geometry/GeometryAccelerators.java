package com.esri.core.geometry;

class GeometryAccelerators
{
	/**
	 * Null until _setRasterizedGeometry runs, so getRasterizedGeometry can return null.
	 */
	private RasterizedGeometry2D m_rasterizedGeometry;

	/**
	 * Getter function for rasterized geometry aspect of the class.
	 */
	public RasterizedGeometry2D getRasterizedGeometry()
	{
		return m_rasterizedGeometry;
	}

	/**
	 * Setter function for rasterized geometry aspect of the class.
	 */
	void _setRasterizedGeometry(RasterizedGeometry2D rasterized_geometry)
	{
		m_rasterizedGeometry = rasterized_geometry;
	}


}
