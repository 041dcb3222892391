package com.esri.core.portal;

import java.util.EnumSet;

/** Represents the different types of items that could be stored on a Portal */
public enum PortalItemType {
  /** A map document */
  MAP_DOCUMENT("Map Document"),
  /** An Explorer map */
  EXPLORER_MAP("Explorer Map"),
  /** A globe document */
  GLOBE_DOCUMENT("Globe Document"),
  /** A 3D scene */
  SCENE_DOCUMENT("Scene Document"),
  /** A published map */
  PUBLISHED_MAP("Published Map"),
  /** Contains a map, the layer definitions, and data required to work with a map offline. */
  MAP_PACKAGE("Map Package"),
  /** Contains a geoprocessing service and any data required by the service. */
  GEOPROCESSING_PACKAGE("Geoprocessing Package"),
  /** Contains a locator service and any data required by the service. */
  LOCATOR_PACKAGE("Locator Package"),
  /** Contains a compact cache of map tiles. */
  TILE_PACKAGE("Tile Package"),
  /** A Windows Mobile map package */
  WINDOWS_MOBILE_PACKAGE("Windows Mobile Package"),
  /** A desktop application template  */
  DESKTOP_APPLICATION_TEMPLATE("Desktop Application Template"),
  /** A map template  */
  MAP_TEMPLATE("Map Template"),
  /** A code sample  */
  CODE_SAMPLE("Code Sample"),
  /** A geoprocessing sample  */
  GEOPROCESSING_SAMPLE("Geoprocessing Sample"),
  /** A layer */
  LAYER("Layer"),
  /** A package that contains a layer */
  LAYER_PACKAGE("Layer Package"),
  /** An Explorer layer */
  EXPLORER_LAYER("Explorer Layer"),
  /** A desktop add-in file. */
  DESKTOP_ADD_IN("Desktop Add In"),
  /** An Explorer add-in file. */
  EXPLORER_ADD_IN("Explorer Add In"),
  /** Map service */
  MAP_SERVICE("Map Service"),
  /** Provides geocoding capabilities. */
  GEOCODING_SERVICE("Geocoding Service"),
  /** Supports network analysis services, layers, and tasks. */
  NETWORK_ANALYSIS_SERVICE("Network Analysis Service"),
  /** A globe service */
  GLOBE_SERVICE("Globe Service"),
  /** A geoprocessing service */
  GEOPROCESSING_SERVICE("Geoprocessing Service"),
  /** Provides access to a geodatabase */
  GEODATA_SERVICE("Geodata Service"),
  /** An image service */
  IMAGE_SERVICE("Image Service"),
  /** A geometry service. Supports the sending and receiving of geometries  */
  GEOMETRY_SERVICE("Geometry Service"),
  /** Feature service */
  FEATURE_SERVICE("Feature Service"),
  /** A KML document  */
  KML("KML"),
  /** A web map service */
  WMS("WMS"),
  /** A web map tile service */
  WMTS("WMTS"),
  /** Map doc that has been saved to Portal.  */
  WEBMAP("Web Map"),
  /** Map based web app */
  WEB_MAPPING_APPLICATION("Web Mapping Application"),
  /** A mobile application */
  MOBILE_APPLICATION("Mobile Application"),
  /** A code attachment */
  CODE_ATTACHMENT("Code Attachment"),
  /** A set of featured items */
  FEATURED_ITEMS("Featured Items"),
  /** A feature collection */
  FEATURE_COLLECTION("Feature Collection"),
  /** A feature collection template */
  FEATURE_COLLECTION_TEMPLATE("Feature Collection Template"),
  /** A collection of symbols. */
  SYMBOL_SET("Symbol Set"),
  /** A collection of colors. */
  COLOR_SET("Color Set"),
  /** A collection definition. */
  COLLECTION_DEFINITION("Collection Definition"),
  /** A web scene document that was saved from CityEngine */
  WEB_SCENE_3D("CityEngine Web Scene"),
  /** A package of rules. */
  RULE_PACKAGE("Rule Package"),
  /** Any other type */
  OTHER("Other"),
  /** A service definition */
  SERVICE_DEFINITION("Service Definition"),
  /** An application */
  APPLICATION("Application"),
  /** A web scene */
  WEB_SCENE("Web Scene"),
  /** A scene package */
  SCENE_PACKAGE("Scene Package"),
  /** A scene service */
  SCENE_SERVICE("Scene Service"),
  /** An image */
  IMAGE("Image"),
  /** A 360 VR experience */
  VR_EXPERIENCE("360 VR Experience"),
  /** An urban model */
  URBAN_MODEL("Urban Model"),
  /** A mobile scene package */
  MOBILE_SCENE_PACKAGE("Mobile Scene Package");

  /**
   * The portal's own type string, which can differ from the constant name (WEB_SCENE_3D is
   * "CityEngine Web Scene"). It is written into query clauses, so renaming a string changes which
   * items queries match.
   */
  String type;

  PortalItemType(String s) { type = s; }

  /**
   * Returns the portal string, not the constant name. StringBuilder.append(Object) calls this,
   * which is how constants end up inside the type:"..." clauses built in PortalQueryParams.
   */
  @Override
  public String toString() { return type; }

  /** Searches Enum for the string and returns the PortalItemType object matching the argument value.
   * @return 'OTHER' if string matches no option */
  static PortalItemType getByValue(final String value) {
    // Linear scan with an exact, case-sensitive match on the portal string. A null value never
    // matches because equals(null) is false.
    for (final PortalItemType v : EnumSet.allOf(PortalItemType.class)) {
      if (v.toString().equals(value)) return v;
    }
    // Unknown and null strings both fall back to OTHER, unlike the other portal enums, which
    // return null. So a caller cannot tell an unrecognised type from a real "Other" item.
    return OTHER;
  }

}
