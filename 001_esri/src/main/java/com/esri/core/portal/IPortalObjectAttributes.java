/*
 * Exposes an object's attributes as a map from names to arbitrary values.
 */
package com.esri.core.portal;

import java.util.Map;

public interface IPortalObjectAttributes {

  Map<String, Object> getPortalObjectAttributes();
 
}
