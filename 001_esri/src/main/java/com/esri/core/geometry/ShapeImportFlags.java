package com.esri.core.geometry;

/**
 * Bit flags that control shape import.
 */
interface ShapeImportFlags {

  /**
   * Single-bit values that combine with bitwise OR; zero means none.
   */
  static final int ShapeImportDefaults = 0;

  static final int ShapeImportNoSwap = (1 << 0);

  static final int ShapeImportNonTrusted = (1 << 1);

  static final int ShapeImportAttach = (1 << 2);

}
