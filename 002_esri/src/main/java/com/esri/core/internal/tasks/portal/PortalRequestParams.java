/*
 * Holds the portal, optional query, relationship type and relationship direction for a portal
 * request, and turns them into an ordered map of request parameters. The portal is required, and
 * the query decides whether the portal's info is fetched to supply an organization id. Each
 * request is sent as a POST.
 */
package com.esri.core.internal.tasks.portal;

import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalRelationshipDirection;
import com.esri.core.portal.PortalRelationshipType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link TaskParams} for making a request to a Portal.
 * 
 **/
public class PortalRequestParams extends TaskParams {

	private static final long serialVersionUID = 1L;

	private static final String CULTURE_PARAM = "culture";
	private static final String RELATIONSHIP_TYPE_PARAM = "relationshipType";
	private static final String DIRECTION_PARAM = "direction";
	
	Portal portal;
	private PortalQueryParams queryParams;
	private PortalRelationshipType relationshipType;
	private PortalRelationshipDirection relationshipDirection;

	public PortalRequestParams(Portal portal) {
		// The field is assigned before the null check, but the throw means no instance with a null
		// portal is ever returned.
		this.portal = portal;
		if (portal == null)
			throw new IllegalArgumentException("Portal == null");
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

	public PortalRelationshipDirection getRelationshipDirection(){
		return relationshipDirection;
	}

	public void setRelationshipDirection(PortalRelationshipDirection direction){
		relationshipDirection = direction;
	}

	@Override
	public Map<String, String> toRequestParams() {
		// A LinkedHashMap keeps the keys in insertion order, so "f" comes first, then culture,
		// then the query keys, then the relationship keys.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		if (Portal.DEFAULT_CULTURE != null) {
			params.put(CULTURE_PARAM, Portal.DEFAULT_CULTURE);
		}

		if (queryParams != null) {
			PortalInfo info = null;
			// Portal info is fetched only when public search is not allowed. Any failure while
			// fetching is swallowed, and the organization id passed on is then null.
			if (!queryParams.isCanSearchPublic()) {
				try{
					info = portal == null ? null : portal.fetchPortalInfo();
				}catch(Exception e){
					//eat
				}
			}
			
			// putAll overwrites any earlier key, such as "f", if the query params produce a key
			// with the same name.
			params.putAll(queryParams.generateRequestParams(info != null ? info.getOrganizationId() : null, portal.isPreVersion162()));
		}

		if (relationshipType != null) {
			params.put(RELATIONSHIP_TYPE_PARAM, relationshipType.toString());
		}
		
		if (relationshipDirection != null) {
			params.put(DIRECTION_PARAM, relationshipDirection.toString());
		}

		return params;
	}

	@Override
	public boolean isPostRequest() {
		return true;
	}
}
