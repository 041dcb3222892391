package com.esri.core.tasks;

/** How a query's geometry must relate to the features it selects (the REST spatialRel values). */
public enum SpatialRelationship {
  INTERSECTS("esriSpatialRelIntersects"), CONTAINS("esriSpatialRelContains"),
  CROSSES("esriSpatialRelCrosses"), ENVELOPE_INTERSECTS("esriSpatialRelEnvelopeIntersects"),
  INDEX_INTERSECTS("esriSpatialRelIndexIntersects"), OVERLAPS("esriSpatialRelOverlaps"),
  TOUCHES("esriSpatialRelTouches"), WITHIN("esriSpatialRelWithin"),
  RELATION("esriSpatialRelRelation");

  private final String value;

  private SpatialRelationship(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
