/*
 * Holds portal and organization settings that fromJson reads from a JSON object, and builds
 * thumbnail URLs for the organization and portal images from the owning portal's sharing URL. Each
 * thumbnail has a deprecated callback form that goes through the private fetchThumbnail and a
 * direct form that returns the bytes; both forms use getThumbnailURL. Featured groups are not kept
 * as groups but reduced to query strings built from each nested group's title and owner. When
 * fields are absent, access becomes PUBLIC, and canSearchPublic, canSharePublic and isPortal stay
 * true.
 */
package com.esri.core.portal;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.action.TaskExecutor;
import com.esri.core.internal.action.ags.PortalFetchThumbnail;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the Portal Information.
 * 
 */
public class PortalInfo {

	/**
	 * Supplies the sharing URL and credentials for thumbnail requests, plus the isPreVersion162
	 * flag and the Portal passed on to nested PortalGroup parsing.
	 */
	final Portal portal;

	String basemapGalleryGroupQuery;

	String homepageFeaturedContentGroupQuery;

	BaseMap defaultBaseMap;

	MapGeometry defaultExtent;

	String organizationDescription;

	/**
	 * One query string per featured group, for example title:"Maps" AND owner:"o1".
	 */
	List<String> featuredGroupsQueries;

	String featuredItemsGroupQuery;

	String organizationId;

	String organizationName;

	String portalThumbnailFileName;

	String portalName;

	boolean showHomePageDescription;

	String organizationThumbnailFileName;

	/**
	 * These defaults of true hold whenever the JSON omits the matching field; isPortal below
	 * starts true for the same reason.
	 */
	boolean canSearchPublic = true;

	boolean canSharePublic = true;

	PortalAccess access;

	PortalMode portalMode;

	String urlKey;

	String customBaseURL;

	String bingKey;

	boolean isPortal = true;

	/**
	 * Used only within the package
	 * 
	 * @param portal
	 */
	PortalInfo(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Shared by both deprecated thumbnail methods: a null URL gives onCallback(null) with no
	 * request, and an EsriSecurityException from building the URL goes to onError; only an ON_OK
	 * completion forwards the bytes.
	 */
	private void fetchThumbnail(final boolean organization, final PortalListener<byte[]> callback) {
		try {
			TaskListener<byte[]> listener = new TaskListener<byte[]>() {

				@Override
				public void onError(Throwable e) {
					callback.onError(e);
				}

				@Override
				public void onCompletion(short operationId, byte[] result) {
					switch (operationId) {
					case TaskListener.ON_OK:
						callback.onCallback(result);
					}
				}
			};

			String targetURL = getThumbnailURL(organization);
			if (targetURL == null) {
				callback.onCallback(null);
			} else {
				PortalFetchThumbnail action = new PortalFetchThumbnail(targetURL, portal.credentials, listener);
				TaskExecutor.single.submit(action);
			}
		} catch (EsriSecurityException e) {
			callback.onError(e);
		}
	}
	
	/**
	 * findSharingUrl runs before the name test, so a security exception can surface even when no
	 * thumbnail is set.
	 */
	private final String getThumbnailURL(boolean organization) throws EsriSecurityException {
		StringBuilder sb = new StringBuilder();
		sb.append(portal.findSharingUrl());
		
		if (organization) {
			// A null, blank or "null" (any case) name yields null; otherwise, with sharing URL S
			// and file o.png the result is S/portals/self/resources/o.png.
			if ((organizationThumbnailFileName == null) || (organizationThumbnailFileName.trim().length() == 0) || organizationThumbnailFileName.equalsIgnoreCase("null")) {
				return null;
			}
			
			sb.append("/portals/self/resources/");
            sb.append(organizationThumbnailFileName);
            
		} else {
			// The portal form uses S/info/ plus the file name, for example S/info/p.png.
			if ((portalThumbnailFileName == null) || (portalThumbnailFileName.trim().length() == 0) || portalThumbnailFileName.equalsIgnoreCase("null")) {
				return null;
			}
			
			sb.append("/info/");
            sb.append(portalThumbnailFileName);
		}
		
		return sb.toString();
	}

	/**
	 * Fetches the thubnail of an organization
	 * 
	 * <p>
	 * Use {@link PortalListener#onCallback(Object)} of callback to get the byte array result. Errors are
	 * passed in {@link PortalListener#onError(Throwable)} of callback
	 * 
	 * @param callback
	 *            Callback instance to be passed
	 * @deprecated use {@link #fetchOrganizationThumbnail()} instead
	 */
	@Deprecated
	public void fetchOrganizationThumbnail(final PortalListener<byte[]> callback) {
		// Only null or an exact lowercase "null" reaches onError here; a blank or "NULL" name
		// passes, then getThumbnailURL returns null and the callback receives onCallback(null)
		// instead of an error.
		if ((organizationThumbnailFileName != null) && !"null".equals(organizationThumbnailFileName)) {
			final boolean organization = true;
			this.fetchThumbnail(organization, callback);
		} else {
		    callback.onError(new PortalException("Thumbnail URL cannot be null."));
		}
	}
	
	/**
	 * Fetches the thubnail of an organization
	 * 
	 * @return bytes of thumbnail
	 * @throws Exception 
	 */
    public byte[] fetchOrganizationThumbnail() throws Exception {
        // A blank or "NULL" name passes this test but makes getThumbnailURL return null, so either
        // way the result is null with no request.
        if ((organizationThumbnailFileName != null) && !"null".equals(organizationThumbnailFileName)) {
            String targetURL = getThumbnailURL(true);
            if (targetURL == null) {
                return null;
            }
            PortalFetchThumbnail action = new PortalFetchThumbnail(targetURL, portal.credentials);
            return action.execute();
        } else {
            return null;
        }
    }    

	/**
	 * Fetches the thubnail of portal
	 * 
	 * <p>
	 * Use {@link PortalListener#onCallback(Object)} of callback to get the byte array result. Errors are
	 * passed in {@link PortalListener#onError(Throwable)} of callback
	 * 
	 * @param callback
	 *            Callback instance to be passed
	 * @deprecated use {@link #fetchPortalThumbnail()} instead
	 */
	@Deprecated
	public void fetchPortalThumbnail(final PortalListener<byte[]> callback) {
		// Same split as the organization form: null or "null" gives onError, while blank or
		// other-case names end in onCallback(null).
		if ((portalThumbnailFileName != null) && !"null".equals(portalThumbnailFileName)) {
			final boolean organization = false;
			this.fetchThumbnail(organization, callback);
		} else {
            callback.onError(new PortalException("Thumbnail URL cannot be null."));
		}
	}
	
	/**
	 * Fetches the thubnail of portal
	 * 
	 * @return bytes of thumbnail
	 * @throws Exception 
	 */
	public byte[] fetchPortalThumbnail() throws Exception {
		// Same two-stage test as fetchOrganizationThumbnail, using the portal thumbnail name and
		// the /info/ path.
		if ((portalThumbnailFileName != null) && !"null".equals(portalThumbnailFileName)) {
			String targetURL = getThumbnailURL(false);
			if (targetURL == null) {
				return null;
			}
			PortalFetchThumbnail action = new PortalFetchThumbnail(targetURL, portal.credentials);
			return action.execute();
		} else {
		    return null;
		}
	}

	/**
	 * Fetches a Portal Information from JsonParser. The input parser should be
	 * pointing at the starting child object for the portal info in JsonParser
	 * 
	 * @param parser
	 *            JsonParser instance to be passed
	 * @param portal
	 *            Portal instance to be passed
	 * @return PortalInfo
	 * @throws Exception 
	 */
	public static PortalInfo fromJson(JsonParser parser, Portal portal) throws Exception {
		// Returns null when JsonUtil.isObjectStart reports false.
		if (!JsonUtil.isObjectStart(parser))
			return null;

		PortalInfo portalInfo = new PortalInfo(portal);

		// Both features stay enabled on the caller's parser after return.
		parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		// Lets number values such as NaN or Infinity parse instead of failing.
		parser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			parser.nextToken();
			// Each pass starts on a field name, and nextToken moves to its value; every branch
			// must leave the parser at the end of that value for the next pass to land on a field
			// name.
			if (fieldName.equals("basemapGalleryGroupQuery")) {
				portalInfo.basemapGalleryGroupQuery = parser.getText();
			} else if (fieldName.equals("homePageFeaturedContent")) {
				portalInfo.homepageFeaturedContentGroupQuery = parser.getText();
			} else if (fieldName.equals("access")) {
			    portalInfo.access = PortalAccess.getByValue(parser.getText(),  portal.isPreVersion162());
			} else if (fieldName.equals("defaultBasemap")) {
				// BaseMap.fromJson, and GeometryEngine.jsonToGeometry below, get the parser at the
				// start of the value, and the loop relies on them to leave it at that value's end.
				portalInfo.defaultBaseMap = BaseMap.fromJson(parser);
			} else if (fieldName.equals("defaultExtent")) {
				portalInfo.defaultExtent = GeometryEngine.jsonToGeometry(parser);
			} else if (fieldName.equals("description")) {
                portalInfo.organizationDescription = parser.getText();
			} else if (fieldName.equals("featuredGroups")) {
				portalInfo.featuredGroupsQueries = new ArrayList<String>();
				// A non-array value leaves an empty list; each array element goes through
				// PortalGroup.fromJson, which stops on that element's END_OBJECT, and then a query
				// string is built from its title and owner.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						PortalGroup group = PortalGroup.fromJson(parser, portal);
						StringBuilder sbGroup = new StringBuilder(32);
						// Title "Maps" with owner "o1" gives title:"Maps" AND owner:"o1"; only an
						// owner gives owner:"o1"; neither gives an empty string, which is still
						// added.
						if (group.title != null) {
							sbGroup.append("title:\"").append(group.title).append("\"");
						}
						if (group.owner != null) {
							if (sbGroup.length() > 0) {
								sbGroup.append(" AND ");
							}
							sbGroup.append("owner:\"").append(group.owner).append("\"");
						}
						portalInfo.featuredGroupsQueries.add(sbGroup.toString());
					}
				}
			} else if (fieldName.equals("featuredItemsGroupQuery")) {
				portalInfo.featuredItemsGroupQuery = parser.getText();
			} else if (fieldName.equals("id")) {
				portalInfo.organizationId = parser.getText();
			} else if (fieldName.equals("name")) {
				portalInfo.organizationName = parser.getText();
			} else if (fieldName.equals("portalName")) {
				portalInfo.portalName = parser.getText();
			} else if (fieldName.equals("portalThumbnail")) {
				portalInfo.portalThumbnailFileName = parser.getText();
			} else if (fieldName.equals("showHomePageDescription")) {
				portalInfo.showHomePageDescription = parser.getBooleanValue();
			} else if (fieldName.equals("thumbnail")) {
				portalInfo.organizationThumbnailFileName = parser.getText();
			} else if (fieldName.equals("canSharePublic")) {
			     portalInfo.canSharePublic = parser.getBooleanValue();
			} else if (fieldName.equals("canSearchPublic")) {
                 portalInfo.canSearchPublic = parser.getBooleanValue();
			} else if (fieldName.equals("portalMode")) {
				portalInfo.portalMode = PortalMode.getByValue(parser.getText());
			} else if (fieldName.equals("urlKey")) {
				portalInfo.urlKey = parser.getText();
			} else if (fieldName.equalsIgnoreCase("customBaseUrl")) {
				portalInfo.customBaseURL = parser.getText();
			} else if (fieldName.equals("bingKey")) {
				portalInfo.bingKey = parser.getText();
			} else if (fieldName.equals("isPortal")) {
			    portalInfo.isPortal = parser.getBooleanValue();
			} else {
				// Skips the nested content of any unhandled field so the loop stays aligned on
				// field names.
				parser.skipChildren();
			}
		}
		
		//default access state to be public
		if(portalInfo.access == null) {
		    portalInfo.access = PortalAccess.PUBLIC;
		}
		
		return portalInfo;
	}

	/**
	 * @return Portal
	 */
	public Portal getPortal() {
		return portal;
	}

	/**
	 * @return String
	 */
	public String getBasemapGalleryGroupQuery() {
		return basemapGalleryGroupQuery;
	}

	/**
	 * @return String
	 */
	public String getHomepageFeaturedContentGroupQuery() {
		return homepageFeaturedContentGroupQuery;
	}

	/**
	 * @return BaseMap
	 */
	public BaseMap getDefaultBaseMap() {
		return defaultBaseMap;
	}

	/**
	 * @return MapGeometry
	 */
	public MapGeometry getDefaultExtent() {
		return defaultExtent;
	}

	/**
	 * @return String
	 */
	public String getOrganizationDescription() {
		return organizationDescription;
	}

	/**
	 * @return List<String>
	 */
	public List<String> getFeaturedGroupsQueries() {
		return featuredGroupsQueries;
	}

	/**
	 * @return String
	 */
	public String getFeaturedItemsGroupQuery() {
		return featuredItemsGroupQuery;
	}

	/**
	 * @return String
	 */
	public String getOrganizationId() {
		return organizationId;
	}

	/**
	 * @return String
	 */
	public String getOrganizationName() {
		return organizationName;
	}

	/**
	 * @return String
	 */
	public String getPortalName() {
		return portalName;
	}

	/**
	 * @return String
	 */
	public String getPortalThumbnailFileName() {
		return portalThumbnailFileName;
	}

	/**
	 * @return boolean
	 */
	public boolean isShowHomePageDescription() {
		return showHomePageDescription;
	}

	/**
	 * @return String
	 */
	public String getOrganizationThumbnailFileName() {
		return organizationThumbnailFileName;
	}

	/**
	 * @return PortalAccess
	 */
    public PortalAccess getAccess() {
        return access;
    }
	
	/**
	 * @return PortalMode
	 */
	public PortalMode getPortalMode() {
		return portalMode;
	}

	/**
	 * @return String
	 */
	public String getUrlKey() {
		return urlKey;
	}

	/**
	 * @return String
	 */
	public String getCustomBaseURL() {
		return customBaseURL;
	}

	/** The key for Bing Maps layers that the portal hands out, or null. */
	public String getBingKey() {
		return bingKey;
	}
	
    /**
     * @return boolean
     */
    public boolean isCanSearchPublic() {
        return canSearchPublic;
    }

	/**
     * @return boolean
     */
	public boolean isCanSharePublic() {
		return canSharePublic;
	}

    /**
     * Specifies whether it is a Portal. 
     * @return value indicating whether it is a Portal
     */
    public boolean isPortal() {
        return isPortal;
    }

    @Override
	public String toString() {
		// Calls portal.getUrl(), so this throws if portal is null; canSearchPublic and bingKey are
		// not included.
		return new StringBuilder("PortalInfo [portal=").append(portal.getUrl()).append(", basemapGalleryGroupQuery=")
				.append(basemapGalleryGroupQuery).append(", homepageFeaturedContentGroupQuery=")
				.append(homepageFeaturedContentGroupQuery).append(", defaultBaseMap=").append(defaultBaseMap)
				.append(", defaultExtent=").append(defaultExtent).append(", organizationDescription=")
				.append(organizationDescription).append(", featuredGroupsQueries=").append(featuredGroupsQueries)
				.append(", featuredItemsGroupQuery=").append(featuredItemsGroupQuery).append(", organizationId=")
				.append(organizationId).append(", organizationName=").append(organizationName)
				.append(", portalThumbnailFileName=").append(portalThumbnailFileName).append(", portalName=")
				.append(portalName).append(", showHomePageDescription=").append(showHomePageDescription)
				.append(", organizationThumbnailFileName=").append(organizationThumbnailFileName)
				.append(", canSharePublic=").append(canSharePublic)
				.append(", access=").append(access)
				.append(", portalMode=").append(portalMode).append(", urlKey=").append(urlKey)
				.append(", customBaseURL=").append(customBaseURL)
				.append(", isPortal=").append(isPortal)
				.append("]").toString();
	}
}
