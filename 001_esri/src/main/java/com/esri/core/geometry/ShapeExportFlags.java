/*
 * Constants for shape export options, each non-default one a distinct single bit, so options
 * combine with bitwise OR and are tested with AND.
 */
package com.esri.core.geometry;

/**
 * Bit flags that control shape export.
 */
interface ShapeExportFlags {

  /**
   * Zero sets no bits, so it selects no option.
   */
  static final int ShapeExportDefaults = 0;

  static final int ShapeExportNoSwap = (1 << 0);

  static final int ShapeExportAngularDensify = (1 << 1);

  static final int ShapeExportDistanceDensify = (1 << 2);

  static final int ShapeExportTrueNaNs =  (1 << 3);

  static final int ShapeExportStripZs =  (1 << 4);

  static final int ShapeExportStripMs =  (1 << 5);

  static final int ShapeExportStripIDs =  (1 << 6);

  static final int ShapeExportStripTextures =  (1 << 7);

  static final int ShapeExportStripNormals =  (1 << 8);

  static final int ShapeExportStripMaterials =  (1 << 9);

  static final int ShapeExportNewArcFormat =  (1 << 10);

  /**
   * Bit 11 is the highest used, so a new flag would take the next free bit.
   */
  static final int ShapeExportNoCompress =  (1 << 11);

}
