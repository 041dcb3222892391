/*
 * Sharing levels of a portal object. Each constant carries the short string used on the wire:
 * toString returns that string, and getByValue maps it back.
 */
package com.esri.core.portal;

import java.util.EnumSet;
import java.util.Iterator;

public enum PortalAccess {

  PRIVATE("private"),
  SHARED("shared"),
  ORGANIZATION("org"),
  PUBLIC("public");

  private PortalAccess(String type) {
    this.type = type;
  }
  String type;

  @Override
  public String toString() {
    return type;
  }

  public static PortalAccess getByValue(String value) {
    return getByValue(value, false);
  }
  /**
   * The wire string must match exactly and case-sensitively, so "org" gives ORGANIZATION but "ORG"
   * gives null. With toUp, the constant name is also accepted in any case. Null or unknown input
   * gives null.
   */
  static PortalAccess getByValue(String value, boolean toUp) {
    
    // Non-existent value
    if (value == null)
      return null;
    
    for (PortalAccess type : EnumSet.allOf(PortalAccess.class))
      if(type.toString().equals(value))
        return type;
 
    // Optionally also accept the constant name ORGANIZATION, ignoring case
    if (toUp && value.equalsIgnoreCase("ORGANIZATION"))
      return ORGANIZATION;
    
    return null;
  }
}
