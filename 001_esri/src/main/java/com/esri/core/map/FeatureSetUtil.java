package com.esri.core.map;

/** Readies a feature set of a feature collection to become a layer's features. */
public final class FeatureSetUtil {

  private FeatureSetUtil() {
  }

  /** A feature set without features gets an empty array of them. */
  public static void prepare(FeatureSet featureSet) {
    if (featureSet != null && featureSet.getGraphics() == null) {
      featureSet.setGraphics(new Graphic[0]);
    }
  }
}
