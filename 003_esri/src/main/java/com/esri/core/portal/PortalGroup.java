package com.esri.core.portal;

import com.esri.core.internal.tasks.ags.PortalFetchThumbnail;
import com.esri.core.internal.tasks.ags.PortalGroupMembership;
import com.esri.core.internal.tasks.ags.PortalTaskContext;
import com.esri.core.internal.tasks.ags.PortalFetchMembershipTask;
import com.esri.core.internal.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A group on the portal.
 */
public class PortalGroup {

    final Portal portal;

    /**
     * Group id.
     */
    String groupId;
    /**
     * Title of the group.
     */
    String title;
    /**
     * Owner of the group.
     */
    String owner;
    /**
     * Group description.
     */
    String description;
    /**
     * Short description.
     */
    String snippet;
    /**
     * List of tags.
     */
    List<String> tags;
    /**
     * Name of the thumbnail. Can be used to fetch the thumbnail using
     * {@link PortalGroup#fetchThumbnail()}. This just returns the thumbnail file name.
     */
    String thumbnailFileName;
    /**
     * Time the group was created.
     */
    long created;
    /**
     * Time the group was modified.
     */
    long modified;
    /**
     * Indicates if the group is invitation only.
     */
    boolean invitationOnly;
    /**
     * The status of the access of this group in the portal
     */
    PortalAccess access;
    /**
     * The list of users in the group.
     */
    List<String> users;

    /**
     * The list of users who are group administrators.
     */
    List<String> admins;

    /**
     * The field the group items are sorted on.
     */
    String sortField;

    /**
     * The order the group items are sorted in.
     */
    String sortOrder;

    /**
     * Read from "isViewOnly". It is not part of equals, hashCode or toString.
     */
    private boolean viewOnly;

    public boolean isViewOnly() {
        return viewOnly;
    }

    /**
     * Constructs an empty group for the given portal.
     * 
     * @param portal
     *        the portal the group belongs to
     */
    PortalGroup(Portal portal) {
        // Instances are created by fromJson, and the fields are filled in afterwards.
        super();
        this.portal = portal;
    }

    /**
     * Get the owners and members belonging to the group.
     * 
     * @return true if successfully completed, false if the group has no id.
     */
    public boolean fetchAndUpdateMembership() throws Exception {

        // No request is made without a group id.
        if (groupId == null || "".equals(groupId))
            return false;

        PortalTaskContext ctx = new PortalTaskContext(portal);

        PortalGroupMembership membership = new PortalFetchMembershipTask(ctx, portal.findSharingUrl(), groupId,
                portal.credentials).execute();
        // A null membership leaves users and admins as they were, and the method still returns
        // true.
        if (membership != null) {
            admins = membership.getAdmins();
            users = membership.getUsers();

        }
        return true;
    }

    /**
     * Fetches the bytes of the thumbnail image of the group from the portal.
     * 
     * @return bytes of the thumbnail image, or null if the group has no thumbnail.
     * @throws Exception
     *         if fetching the thumbnail fails.
     */
    public byte[] fetchThumbnail() throws Exception {
        // The literal text "null", in any letter case, also counts as no thumbnail.
        if (thumbnailFileName == null || thumbnailFileName.trim().length() == 0
                || "null".equalsIgnoreCase(thumbnailFileName)) {
            return null;
        }

        PortalFetchThumbnail portalFetchThumbnail = new PortalFetchThumbnail(buildGroupInfoUrl(),
                portal.credentials);
        return portalFetchThumbnail.execute();
    }

    /**
     * Has the form "<sharing URL>/community/groups/<groupId>/info/<thumbnail>". Any failure to
     * find the sharing URL is rethrown as an unchecked exception.
     */
    private final String buildGroupInfoUrl() {
        String url = null;
        try {
            url = (portal.findSharingUrl() + "/community/groups/" + groupId + "/info/" + thumbnailFileName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return url;
    }

    /**
     * Generates the PortalGroup object from the json parser.
     * @param jsonParser
     *        {@link JsonParser} containing the json response received from the portal.
     * @param portal
     *        Portal that connects to the ArcGIS server.
     * @return PortalGroup from the json parser.
     */
    public static PortalGroup fromJson(JsonParser jsonParser, Portal portal) throws Exception {
        // Returns null, without consuming anything, when the parser is not at an object start.
        if (!JsonUtil.isObjectStart(jsonParser)) {
            return null;
        }
        PortalGroup group = new PortalGroup(portal);
        // Allows string values such as descriptions to contain raw control characters such as
        // newlines instead of failing to parse.
        jsonParser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

        // Each branch must leave the parser on the last token of its value, so that the next
        // nextToken lands on the next field name or END_OBJECT.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String name = jsonParser.getCurrentName();
            jsonParser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if (name.equals("id")) {
                group.groupId = jsonParser.getText();
            } else if (name.equals("title")) {
                group.title = jsonParser.getText();
            } else if (name.equals("owner")) {
                group.owner = jsonParser.getText();
            } else if (name.equals("description")) {
                group.description = jsonParser.getText();
            } else if (name.equals("snippet")) {
                group.snippet = jsonParser.getText();
            } else if (name.equals("tags")) {
                // Replaces any earlier list. The inner loop consumes the array up to END_ARRAY,
                // and each element is read as text.
                group.tags = new ArrayList<String>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    String tagid = jsonParser.getText();
                    group.tags.add(tagid);
                }
            } else if (name.equals("thumbnail")) {
                group.thumbnailFileName = jsonParser.getText();
            } else if (name.equals("created")) {
                group.created = jsonParser.getLongValue();
            } else if (name.equals("modified")) {
                group.modified = jsonParser.getLongValue();
            } else if (name.equals("access")) {
                // May trigger sharing URL discovery if it has not happened yet. A failed discovery
                // is treated as not pre-1.6.2.
                group.access = PortalAccess.fromString(jsonParser.getText(), portal.isPreVersion162());
            } else if (name.equals("isInvitationOnly")) {
                group.invitationOnly = jsonParser.getBooleanValue();
            } else if (name.equals("sortField")) {
                group.sortField = jsonParser.getText();
            } else if (name.equals("sortOrder")) {
                group.sortOrder = jsonParser.getText();
            } else if (name.equals("isViewOnly")) {
                group.viewOnly = jsonParser.getBooleanValue();
            } else {
                // Consumes a nested object or array in full. For a scalar value it does nothing,
                // since the value is already current.
                jsonParser.skipChildren();
            }

        } // end of Object

        return group;
    }

    /**
     * Gets the portal for the current group.
     * 
     * @return
     *          {@link Portal} containing the group.
     */
    public Portal getPortal() {
        return portal;
    }

    /**
     * Gets the unique group identifier.
     * @return
     *          The unique group identifier.
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * Gets the title of the group.
     * @return
     *          The group title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets the owner of the group.
     * @return
     *          The owner of the group.
     */
    public String getOwner() {
        return owner;
    }
    
    /**
     * Gets the description of the group.
     * @return
     *          The group description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the short description of the group.
     * @return
     *          The short group description.
     */
    public String getSnippet() {
        return snippet;
    }

    /**
     * Gets the tags associated with the group.
     * @return
     *          List of tags associated with the group.
     */
    public List<String> getTags() {
        return tags;
    }
    
    /**
     * Gets the thumbnail name associated with the group.
     * Use {@link PortalGroup#fetchThumbnail()} to fetch the thumbnail from the server.
     * @return
     *          The thumbnail file name. 
     */
    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    /**
     * Gets the group creation time.
     * @return
     *          The creation time.
     */
    public long getCreated() {
        return created;
    }

    /**
     * Gets the group modification time.
     * @return
     *          The modification time.
     */
    public long getModified() {
        return modified;
    }

    /**
     * Returns true if this group requires invitation to join.
     * @return
     *          true if this group requires invitation to join.
     */
    public boolean isInvitationOnly() {
        return invitationOnly;
    }

    /**
     * Gets the {@link PortalAccess} of this group in the portal.
     * @return
     *          The access of this group.
     */
    public PortalAccess getAccess() {
        return access;
    }

    /**
     * Gets the users part of this group. Make sure {@link PortalGroup#fetchAndUpdateMembership} is
     * called so the latest information about this group will be loaded.
     * @return
     *          List of members part of this group.
     */
    public List<String> getUsers() {
        return users;
    }

    /**
     * Gets the administrators part of this group. Make sure {@link PortalGroup#fetchAndUpdateMembership} is
     * called so the latest information about this group will be loaded.
     * @return
     *          List of administrators part of this group. 
     */
    public List<String> getAdmins() {
        return admins;
    }

    /**
     * Gets the sort field.
     * @return
     *          The sort field.
     */
    public String getSortField() {
        return sortField;
    }

    /**
     * Gets the sort order.
     * @return
     *          The sort order.
     */
    public String getSortOrder() {
        return sortOrder;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so groups that are equal hash alike. viewOnly is left
        // out of both.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((access == null) ? 0 : access.hashCode());
        result = prime * result + ((admins == null) ? 0 : admins.hashCode());
        // Folds the long into an int. For example 0x100000002 ^ 0x1 = 0x100000003, which gives 3.
        result = prime * result + (int) (created ^ (created >>> 32));
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        // These are the same constants that Boolean.hashCode uses for true and false.
        result = prime * result + (invitationOnly ? 1231 : 1237);
        result = prime * result + (int) (modified ^ (modified >>> 32));
        result = prime * result + ((owner == null) ? 0 : owner.hashCode());
        // Portal does not override hashCode or equals, so this uses identity. Two groups are only
        // equal when they share the same Portal instance.
        result = prime * result + ((portal == null) ? 0 : portal.hashCode());
        result = prime * result + ((snippet == null) ? 0 : snippet.hashCode());
        result = prime * result + ((tags == null) ? 0 : tags.hashCode());
        result = prime * result + ((thumbnailFileName == null) ? 0 : thumbnailFileName.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((users == null) ? 0 : users.hashCode());
        result = prime * result + ((sortField == null) ? 0 : sortField.hashCode());
        result = prime * result + ((sortOrder == null) ? 0 : sortOrder.hashCode());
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
        // access is compared by reference, not with equals().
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
        if (invitationOnly != other.invitationOnly)
            return false;
        if (modified != other.modified)
            return false;
        if (owner == null) {
            if (other.owner != null)
                return false;
        } else if (!owner.equals(other.owner))
            return false;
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
        if (sortField == null) {
            if (other.sortField != null)
                return false;
        } else if (!sortField.equals(other.sortField))
            return false;
        if (sortOrder == null) {
            if (other.sortOrder != null)
                return false;
        } else if (!sortOrder.equals(other.sortOrder))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The portal and viewOnly are left out of the text.
        StringBuilder result = new StringBuilder();
        result.append("PortalGroup [");
        result.append("groupId=").append(groupId).append(", ");
        result.append("title=").append(title).append(", ").append("owner=").append(owner)
                .append(", ");
        result.append("description=").append(description).append(", ");
        result.append("snippet=").append(snippet).append(", ");
        result.append("tags=").append(tags).append(", ");
        result.append("thumbnail=").append(thumbnailFileName).append(", ");
        result.append("created=").append(created).append(", ");
        result.append("modified=").append(modified).append(", ");
        result.append("access=").append(access).append(", ");
        result.append("isInvitationOnly=").append(invitationOnly).append(", ");
        result.append("users=").append(users).append(", ");
        result.append("admins=").append(admins).append(", ");
        result.append("sortField=").append(sortField).append(", ");
        result.append("sortOrder=").append(sortOrder).append("]");
        return result.toString();
    }

}
