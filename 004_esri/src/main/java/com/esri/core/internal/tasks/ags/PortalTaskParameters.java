/*
 * Carries the inputs shared by the portal query tasks: a required Portal, optional query params,
 * and an optional relationship type and direction. generateRequestParams assembles an ordered map
 * of f=json, the default culture, the query params' own entries and the relationship keys. When
 * the query cannot search public content, it first asks the portal for its info so that the
 * organization id can be passed into the query params' map.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalRelationshipDirection;
import com.esri.core.portal.PortalRelationshipType;

import java.util.LinkedHashMap;
import java.util.Map;

public class PortalTaskParameters extends TaskParameters
{
  private static final long serialVersionUID = 1L;
  private static final String CULTURE_KEY = "culture";
  private static final String RELATIONSHIP_TYPE_KEY = "relationshipType";
  private static final String DIRECTION_KEY = "direction";
  private PortalQueryParams queryParams;
  private PortalRelationshipType relationshipType;
  private PortalRelationshipDirection relationshipDirection;
  Portal portal;

  public PortalTaskParameters(Portal portal)
  {
    this.portal = portal;
    // Construction fails with IllegalArgumentException when the portal is null.
    if (this.portal == null)
      throw new IllegalArgumentException("Portal == null");
  }

  public PortalQueryParams getQueryParams()
  {
    return this.queryParams;
  }

  public void setQueryParams(PortalQueryParams queryParams)
  {
    this.queryParams = queryParams;
  }

  public PortalRelationshipType getRelationshipType()
  {
    return this.relationshipType;
  }

  public void setRelationshipType(PortalRelationshipType relationshipType)
  {
    this.relationshipType = relationshipType;
  }

  public PortalRelationshipDirection getRelationshipDirection()
  {
    return this.relationshipDirection;
  }

  public void setRelationshipDirection(PortalRelationshipDirection relationshipDirection)
  {
    this.relationshipDirection = relationshipDirection;
  }

  @Override
  public Map<String, String> generateRequestParams()
  {
    // Insertion order is f, culture, query params, relationship type, direction. A later put with
    // the same key replaces the earlier value.
    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    params.put("f", "json");
    if (Portal.DEFAULT_CULTURE != null) {
      params.put(CULTURE_KEY, Portal.DEFAULT_CULTURE);
    }
    if (this.queryParams != null) {
      PortalInfo portalInfo = null;
      // The organization id is looked up only for queries that cannot search public content.
      if (!this.queryParams.isCanSearchPublic())
        try {
          portalInfo = this.portal == null ? null : this.portal.fetchPortalInfo();
        }
        catch (Exception e) {
          // the organization id is optional, so a failed lookup is ignored
        }
      // The organization id passed is null when public search is allowed, when the lookup threw,
      // or when no portal info came back.
      params.putAll(this.queryParams.generateRequestParams(portalInfo != null ? portalInfo.getOrganizationId() : null));
    }
    if (this.relationshipType != null) {
      // Both relationship values are sent as their toString text.
      params.put(RELATIONSHIP_TYPE_KEY, this.relationshipType.toString());
    }
    if (this.relationshipDirection != null) {
      params.put(DIRECTION_KEY, this.relationshipDirection.toString());
    }
    return params;
  }

  @Override
  public boolean validate()
  {
    return true;
  }
}
