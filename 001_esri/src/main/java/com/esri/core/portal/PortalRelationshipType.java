package com.esri.core.portal;

import java.util.EnumSet;

/** Enumerates the acceptable relationship types of Portal relationships.
 *  
 *  <p>
 * For instance, a given Feature Collection item might be related
 * to a Web Map with the relationship type <b>Map2FeatureCollection
 * </b>. </p>
 */
public enum PortalRelationshipType
{
  /** Featured items has another item */
	FEATURED_ITEMS2ITEM("FeaturedItems2Item"),
  /** The web mapping application has a code attachment */
	WMA2CODE("WMA2Code"),
  /** The map uses the services */
	MAP2SERVICE("Map2Service"),
  /** The service uses the data */
	SERVICE2DATA("Service2Data"),
  /** The mobile application uses the code attached */
	MOBILE_APP2CODE("MobileApp2Code"),
  /** The map has a related Feature Collection */
	MAP2FEATURECOLLECTION("Map2FeatureCollection"),
  /** The service is related to another service */
	SERVICE2SERVICE("Service2Service");

  /**
   * The portal string differs from the constant name (FEATURED_ITEMS2ITEM is
   * "FeaturedItems2Item"). A wire value therefore has to go through getByValue, since valueOf
   * would throw.
   */
  String type;

  PortalRelationshipType(String s) { type = s; }

  @Override
  public String toString() { return type; }
  
  /**
   * Exact, case-sensitive match. An unknown or null value returns null, so callers must handle a
   * missing relationship type.
   */
  static PortalRelationshipType getByValue(final String value) {
    for (final PortalRelationshipType v : EnumSet.allOf(PortalRelationshipType.class)) {
      if (v.toString().equals(value)) return v;
    }
    return null;
  }

}
