/*
 * Holds one group's metadata, which fromJson reads from a JSON object, and uses the group id with
 * the owning portal's sharing URL and credentials to fetch membership, content, search results and
 * thumbnail bytes through action objects. fetchAndUpdateMembership writes users and admins back
 * into the instance, while fetchContent, findContent and both fetchThumbnail forms return their
 * results without storing them. Both thumbnail fetches need a usable thumbnailFileName, which
 * fromJson fills from the "thumbnail" field. equals and hashCode cover every field, including
 * portal, users and admins, so an instance's equality and hash change after a membership fetch.
 */
package com.esri.core.portal;

import com.esri.core.internal.action.TaskExecutor;
import com.esri.core.internal.action.ags.PortalFetchGroupContent;
import com.esri.core.internal.action.ags.PortalFetchGroupMembership;
import com.esri.core.internal.action.ags.PortalFetchThumbnail;
import com.esri.core.internal.action.ags.PortalFindItems;
import com.esri.core.internal.action.ags.PortalGroupMembership;
import com.esri.core.internal.action.ags.PortalParameters;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents Group Information.
 *
 */
public class PortalGroup {

    
    /**
     * Supplies the sharing URL and credentials for every request, and the isPreVersion162 flag
     * used when parsing access; being final, it ties the group to one portal for its whole life.
     */
    final Portal portal;
    
    /**
     * Placed into every request path; only fetchAndUpdateMembership checks it for null or empty
     * before use.
     */
    String groupId;

    String title;

    String owner;

    String description;

    String snippet;

    List<String> tags;

    String thumbnailFileName;

    /**
     * Copied from the JSON "created" value as a raw long; 0 when the field is absent, and the same
     * holds for modified.
     */
    long created;

    long modified;

    boolean isInvitationOnly;

    PortalAccess access;

    /**
     * Null until fetchAndUpdateMembership gets a non-null membership; fromJson never sets users or
     * admins.
     */
    List<String> users;

    List<String> admins;

    /**
     * Creates an PortalGroup instance pertaining to a {@link Portal}
     * 
     * @param portal Portal instance to be passed
     */
    public PortalGroup(Portal portal) {
        this.portal = portal;
    }

    /**
     * Helper method to fetch and update the list of users and admins in the
     * group
     * 
     * @return true if the membership was fetched, false if the group has no id
     * @throws Exception 
     */
    public boolean fetchAndUpdateMembership() throws Exception {
        // A null or empty id returns false with no request, but a whitespace-only id passes this
        // test and is sent as is.
        if (groupId != null && !"".equals(groupId)) {
            PortalParameters parameters = new PortalParameters(portal);
                
            PortalFetchGroupMembership action = new PortalFetchGroupMembership(
                parameters,
                portal.findSharingUrl(), 
                this.groupId,
                portal.credentials);
                
            // If the action yields null, the previous users and admins are kept and true is still
            // returned, so true means a request was made, not that the lists changed.
            PortalGroupMembership membership = action.execute();
            if (membership != null) {
                admins = membership.getAdmins();
                users = membership.getUsers();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the content of the group
     * 
     * @return List of PortalItem
     * @throws Exception     */
    public List<PortalItem> fetchContent() throws Exception {
        // Each call builds fresh parameters from the portal, so nothing is cached between calls
        // and every call repeats the request.
        PortalParameters parameters = new PortalParameters(portal);
            
        PortalFetchGroupContent action = new PortalFetchGroupContent(
            parameters,
            portal.findSharingUrl(), 
            this.groupId,
            portal.credentials);
            
        return action.execute();
    }

    /**
     * Searches for items within the group's content.
     * 
     * @param queryParams
     * @return PortalQueryResultList of PortalItem
     * @throws Exception     */
    public PortalQueryResultSet<PortalItem> findContent(PortalQueryParams queryParams) throws Exception {        
        // The caller's query params ride on the parameters object; the group scope comes only from
        // the target path below.
        PortalParameters parameters = new PortalParameters(portal);
        parameters.setQueryParams(queryParams);

        // With a sharing URL S and id g1 the search target is S/content/groups/g1.
        String target = portal.findSharingUrl() + "/content/groups/" + this.groupId;
        
        PortalFindItems portalFindItems = new PortalFindItems(
            parameters, 
            target, 
            this.portal.credentials);
        
        return portalFindItems.execute();            
    }

    /**
     * Fetches the thumbnail of a group.
     * 
     * <p>
     * A {@link PortalListener} is used to return result back to client. Use 
     * {@link PortalListener#onCallback(Object)} of callback to get the byte array result. Errors are
     * passed in {@link PortalListener#onError(Throwable)} of callback.
     *
     * @param callback callback Callback instance to be passed
     * @deprecated use {@link #fetchThumbnail()} instead
     */
    @Deprecated
    public void fetchThumbnail(final PortalListener<byte[]> callback) {
        // The name must be non-null, not blank after trim, and not the text "null" in any case; "
        // " or "NULL" makes the callback receive null at once on the calling thread with no
        // request.
        if ((thumbnailFileName != null) && (thumbnailFileName.trim().length() != 0) && !"null".equalsIgnoreCase(thumbnailFileName)) {
            try {
                // Adapts the internal TaskListener to the public PortalListener: errors pass
                // straight through, and only an ON_OK completion forwards the bytes, so any other
                // operationId produces no callback at all.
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

                // getThumbnailURL may throw EsriSecurityException from findSharingUrl; the catch
                // below turns that into onError, so this method itself never throws it.
                PortalFetchThumbnail action = new PortalFetchThumbnail(getThumbnailURL(), portal.credentials, listener);
                TaskExecutor.single.submit(action);
            } catch (EsriSecurityException e) {
                callback.onError(e);
            }
        } else {
            callback.onCallback(null);
        }
    }
    
    /**
     * Fetches the thumbnail of a group.
     * 
     * @return a byte array of the thumbnail
     * @throws Exception 
     */
    public byte[] fetchThumbnail() throws Exception {
        // Same three-part name test as the callback form; a missing, blank or "null" name returns
        // null without a request.
        if ((thumbnailFileName != null) && (thumbnailFileName.trim().length() != 0) && !"null".equalsIgnoreCase(thumbnailFileName)) {
            PortalFetchThumbnail action = new PortalFetchThumbnail(getThumbnailURL(), portal.credentials);
            return action.execute();
        } else {
            return null;
        }
    }

    /**
     * Reached only after the name test passes; with sharing URL S, id g1 and file t.png the URL is
     * S/community/groups/g1/info/t.png.
     */
    private final String getThumbnailURL() throws EsriSecurityException {
        return portal.findSharingUrl() + "/community/groups/" + groupId + "/info/" + thumbnailFileName;
    }

    /**
     * Fetches a group information from JsonParser. The input
     * parser should be pointing at the starting child object for the group in
     * JsonParser
     *
     * @param parser JsonParser instance to be passed
     * @param portal Portal instance to be passed
     * @return PortalGroup
     * @throws Exception 
     */
    public static PortalGroup fromJson(JsonParser parser, Portal portal) throws Exception {
        // Returns null when JsonUtil.isObjectStart reports false, so callers must check for null
        // before reading fields.
        if (!JsonUtil.isObjectStart(parser))
            return null;

        PortalGroup group = new PortalGroup(portal);

        // Lets raw control characters inside string values parse instead of failing; the setting
        // stays enabled on the caller's parser after return.
        parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

        // Each pass starts on a field name, and nextToken then moves to its value; the loop stops
        // on the END_OBJECT that closes this group, leaving the parser there for an enclosing loop
        // to continue.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if (fieldName.equals("id")) {
                group.groupId = parser.getText();
            } else if (fieldName.equals("title")) {
                group.title = parser.getText();
            } else if (fieldName.equals("owner")) {
                group.owner = parser.getText();
            } else if (fieldName.equals("description")) {
                group.description = parser.getText();
            } else if (fieldName.equals("snippet")) {
                group.snippet = parser.getText();
            } else if (fieldName.equals("tags")) {
                // Reads every token up to END_ARRAY as text; an empty array gives an empty list,
                // while an absent "tags" field leaves tags null.
                group.tags = new ArrayList<String>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    String tag = parser.getText();
                    group.tags.add(tag);
                }
            } else if (fieldName.equals("thumbnail")) {
                group.thumbnailFileName = parser.getText();
            } else if (fieldName.equals("created")) {
                group.created = parser.getLongValue();
            } else if (fieldName.equals("modified")) {
                group.modified = parser.getLongValue();
            } else if (fieldName.equals("access")) {
                // The portal's isPreVersion162 result is passed along with the text; unlike
                // PortalInfo, no default is applied, so access stays null when the field is
                // absent.
                group.access = PortalAccess.getByValue(parser.getText(), portal.isPreVersion162());
            } else if (fieldName.equals("isInvitationOnly")) {
                group.isInvitationOnly = parser.getBooleanValue();
            } else {
                // Skips the whole nested object or array of an unhandled field; for a scalar value
                // it does nothing, and the loop simply moves on.
                parser.skipChildren();
            }
        }
        return group;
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
    public String getGroupId() {
        return groupId;
    }

    /**
     * @return String
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return String
     */
    public String getOwner() {
        return owner;
    }

    /**
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return String
     */
    public String getSnippet() {
        return snippet;
    }

    /**
     * @return List<String>
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * @return String
     */
    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    /**
     * @return long
     */
    public long getCreated() {
        return created;
    }

    /**
     * @return long
     */
    public long getModified() {
        return modified;
    }

    /**
     * @return boolean
     */
    public boolean isInvitationOnly() {
        return isInvitationOnly;
    }

    /**
     * @return PortalAccess
     */
    public PortalAccess getAccess() {
        return access;
    }

    /**
     * @return List<String>
     */
    public List<String> getUsers() {
        return users;
    }

    /**
     * @return List<String>
     */
    public List<String> getAdmins() {
        return admins;
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, so equal groups hash equally; each long is
        // folded as high word XOR low word, and the boolean contributes 1231 or 1237.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((access == null) ? 0 : access.hashCode());
        result = prime * result + ((admins == null) ? 0 : admins.hashCode());
        result = prime * result + (int) (created ^ (created >>> 32));
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        result = prime * result + (isInvitationOnly ? 1231 : 1237);
        result = prime * result + (int) (modified ^ (modified >>> 32));
        result = prime * result + ((owner == null) ? 0 : owner.hashCode());
        result = prime * result + ((portal == null) ? 0 : portal.hashCode());
        result = prime * result + ((snippet == null) ? 0 : snippet.hashCode());
        result = prime * result + ((tags == null) ? 0 : tags.hashCode());
        result = prime * result + ((thumbnailFileName == null) ? 0 : thumbnailFileName.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((users == null) ? 0 : users.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof PortalGroup))
            return false;
        PortalGroup other = (PortalGroup) obj;
        // Compared with !=, so two access values match only when they are the same instance.
        if (access != other.access)
            return false;
        if (admins == null) {
            if (other.admins != null)
                return false;
        } else if (!admins.equals(other.admins))
            return false;
        if (created != other.created)
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (groupId == null) {
            if (other.groupId != null)
                return false;
        } else if (!groupId.equals(other.groupId))
            return false;
        if (isInvitationOnly != other.isInvitationOnly)
            return false;
        if (modified != other.modified)
            return false;
        if (owner == null) {
            if (other.owner != null)
                return false;
        } else if (!owner.equals(other.owner))
            return false;
        // Because portal takes part, the same group read through two Portal objects is equal only
        // if Portal.equals says those portals are equal.
        if (portal == null) {
            if (other.portal != null)
                return false;
        } else if (!portal.equals(other.portal))
            return false;
        if (snippet == null) {
            if (other.snippet != null)
                return false;
        } else if (!snippet.equals(other.snippet))
            return false;
        if (tags == null) {
            if (other.tags != null)
                return false;
        } else if (!tags.equals(other.tags))
            return false;
        if (thumbnailFileName == null) {
            if (other.thumbnailFileName != null)
                return false;
        } else if (!thumbnailFileName.equals(other.thumbnailFileName))
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (users == null) {
            if (other.users != null)
                return false;
        } else if (!users.equals(other.users))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists every field except portal.
        StringBuilder sb = new StringBuilder();
        sb.append("PortalGroup [groupId=");
        sb.append(groupId);
        sb.append(", title=");
        sb.append(title);
        sb.append(", owner=");
        sb.append(owner);
        sb.append(", description=");
        sb.append(description);
        sb.append(", snippet=");
        sb.append(snippet);
        sb.append(", tags=");
        sb.append(tags);
        sb.append(", thumbnail=");
        sb.append(thumbnailFileName);
        sb.append(", created=");
        sb.append(created);
        sb.append(", modified=");
        sb.append(modified);
        sb.append(", access=");
        sb.append(access);
        sb.append(", isInvitationOnly=");
        sb.append(isInvitationOnly);
        sb.append(", users=");
        sb.append(users);
        sb.append(", admins=");
        sb.append(admins);
        sb.append("]");
        return sb.toString();
    }
}
