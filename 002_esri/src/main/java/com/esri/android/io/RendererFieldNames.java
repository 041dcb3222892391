package com.esri.android.io;

import com.esri.core.map.Field;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.UniqueValueRenderer;

/**
 * Fits a feature layer's renderer to the layer's fields: the field names that a unique-value
 * renderer reads take the spelling of the layer's fields, so that the features' attributes are
 * found under them.
 */
public final class RendererFieldNames {

  private RendererFieldNames() {
  }

  public static void fit(Renderer<?> renderer, Field[] fields) {
    if (!(renderer instanceof UniqueValueRenderer) || fields == null) {
      return;
    }
    UniqueValueRenderer unique = (UniqueValueRenderer) renderer;
    unique.setAttributeName1(fieldName(unique.getAttributeName1(), fields));
    unique.setAttributeName2(fieldName(unique.getAttributeName2(), fields));
    unique.setAttributeName3(fieldName(unique.getAttributeName3(), fields));
  }

  private static String fieldName(String name, Field[] fields) {
    for (Field field : fields) {
      if (name != null && name.equalsIgnoreCase(field.getName())) {
        return field.getName();
      }
    }
    return name;
  }
}
