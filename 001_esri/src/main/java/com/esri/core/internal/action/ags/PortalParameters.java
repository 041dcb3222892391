/*
 * Carries the portal and the optional query, relationship type and direction used by portal tasks,
 * and turns them into request parameters. generateRequestParams always puts f=json first. It then
 * adds the culture when Portal.DEFAULT_CULTURE is set, merges the query's own parameters, and adds
 * the relationship settings last; the LinkedHashMap keeps that insertion order. For queries that
 * cannot search public content, it fetches the portal info so the query can be limited to the
 * organization id. validate accepts any state.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalRelationshipDirection;
import com.esri.core.portal.PortalRelationshipType;

import java.util.LinkedHashMap;
import java.util.Map;

public class PortalParameters extends TaskParameters {

    private static final long serialVersionUID = 1L;
    private static final String CULTURE = "culture";
    private static final String RELATIONSHIP_TYPE = "relationshipType";
    private static final String RELATIONSHIP_DIRECTION = "direction";

    /**
     * Package-private so that PortalFindItems can read it directly when parsing items.
     */
    Portal portal;

    private PortalQueryParams queryParams;
    private PortalRelationshipType relationshipType;
    private PortalRelationshipDirection relationshipDirection;

    /**
     * A null portal is rejected, so every later use of this field can rely on it being set.
     */
    public PortalParameters(Portal portal) {
        this.portal = portal;
        if (portal == null) {
            throw new IllegalArgumentException("Portal == null");
        }
    }

    public PortalQueryParams getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(PortalQueryParams queryParams) {
        this.queryParams = queryParams;
    }

    public PortalRelationshipType getRelationshipType() {
        return relationshipType;
    }

    public void setRelationshipType(PortalRelationshipType relationshipType) {
        this.relationshipType = relationshipType;
    }

    public PortalRelationshipDirection getRelationshipDirection() {
        return relationshipDirection;
    }

    public void setRelationshipDirection(PortalRelationshipDirection relationshipDirection) {
        this.relationshipDirection = relationshipDirection;
    }

    @Override
    public Map<String, String> generateRequestParams() {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        // format
        parameters.put("f", "json");// JSON
        
        // culture
        if(Portal.DEFAULT_CULTURE != null){
        	parameters.put(CULTURE, Portal.DEFAULT_CULTURE);
        }
        
        if (queryParams != null) {
        	PortalInfo pinfo = null;
        	if(!queryParams.isCanSearchPublic()){
        		try {
        			// A failed fetch is ignored; pinfo stays null and the query receives a null
        			// organization id.
        			pinfo = this.portal == null ? null : this.portal.fetchPortalInfo();
            	} catch (Exception exp){/*ignore and continue*/}
        	}
            // Merged after f and culture, so a query parameter with the same key replaces those
            // earlier values.
            parameters.putAll(queryParams.generateRequestParams(pinfo != null ? pinfo.getOrganizationId() : null));
        }
        if (relationshipType != null) {
            // The enum's toString text is sent as the request value.
            parameters.put(RELATIONSHIP_TYPE, relationshipType.toString());
        }
        if (relationshipDirection != null) {
            parameters.put(RELATIONSHIP_DIRECTION, relationshipDirection.toString());
        }
        return parameters;
    }

    @Override
    public boolean validate() {
        return true;
    }

}
