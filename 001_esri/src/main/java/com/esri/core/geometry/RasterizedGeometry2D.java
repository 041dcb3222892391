package com.esri.core.geometry;

/**
 * A geometry rasterized for quick tests, held by GeometryAccelerators.
 */
abstract class RasterizedGeometry2D {
}
