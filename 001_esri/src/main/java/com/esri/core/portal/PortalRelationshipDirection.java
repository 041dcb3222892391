package com.esri.core.portal;

import java.util.EnumSet;

/** Defines the acceptable direction values for Portal relationships. 
 * <ul>
 * <li><b>FORWARD</b> lists the entities to which the entity id specified in the request are related.</li>
 * <li><b>REVERSE</b> lists the entities from which the entity id specified in the request are related.</li>
 * </ul>*/
public enum PortalRelationshipDirection
{
  /** The destination items are returned */
	FORWARD("forward"),
    /** The origin items are returned */
	REVERSE("reverse");

  /**
   * The lowercase value the portal uses. The constant name would not match it.
   */
  String type;

  PortalRelationshipDirection(String s) { type = s; }

  @Override
  public String toString() { return type; }

  /**
   * Exact, case-sensitive match. An unknown or null value returns null, not a default, so callers
   * must check for null.
   */
  static PortalRelationshipDirection getByValue(final String value) {
    for (final PortalRelationshipDirection v : EnumSet.allOf(PortalRelationshipDirection.class)) {
      if (v.toString().equals(value)) return v;
    }
    return null;
  }

}
