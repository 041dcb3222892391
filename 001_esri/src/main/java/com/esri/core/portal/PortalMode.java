package com.esri.core.portal;

import java.util.EnumSet;

/** ArcGIS Enterprise portals operate in two different modes.
 * In 'single-tenant' mode, users or groups can share their items with selected recipients 
 * within an organization.
 *   
 * In 'multi-tenant' mode, an organization has a web URL (e.g., https://org.example.com/portal/content), 
 * as well as administrative controls to configure various content settings, security settings, and so on. 
 * Users can create and share content within their own organization, and groups can share their items with selected recipients. 
 * An organization administrator can share an item with all members within their organization.  
 */
public enum PortalMode
{
	/** In single-tenant mode, users or groups can share their items with selected recipients
	 * within an organization. */
    SINGLE_TENANT("singletenant"),
    /** In multi-tenant mode, an organization has a web URL. Users can create and share content within 
     * their own organization, and groups can share their items with selected recipients. 
     * An organization administrator can share an item with all members within their organization. */
	MULTI_TENANT("multitenant");

  /**
   * The lowercase value the portal uses, such as "singletenant", not the constant name.
   */
  String mode;

  PortalMode(String s) { this.mode = s; }

  @Override
  public String toString() { return mode; }

  /**
   * Exact, case-sensitive match against the portal value. Unlike PortalItemType, an unknown or
   * null value returns null rather than a default, so callers must check for null.
   */
  static PortalMode getByValue(final String value) {
    for (final PortalMode v : EnumSet.allOf(PortalMode.class)) {
      if (v.toString().equals(value)) return v;
    }
    return null;
  }
}
