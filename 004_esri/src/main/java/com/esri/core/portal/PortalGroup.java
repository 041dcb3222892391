/*
 * Holds one portal group's metadata, filled by fromJson from a JSON object and tied to the Portal
 * that ran the search. The portal supplies the sharing URL and credentials for the two follow-up
 * requests: fetchAndUpdateMembership fills the user and admin lists, and fetchThumbnail downloads
 * the image bytes. The package-visible fields are set only inside this file, mostly while parsing.
 * equals and hashCode use every field except viewOnly.
 */
package com.esri.core.portal;

import com.esri.core.internal.tasks.ags.ImageDataTask;
import com.esri.core.internal.tasks.ags.StringListPair;
import com.esri.core.internal.tasks.ags.PortalTaskParameters;
import com.esri.core.internal.tasks.ags.MembershipTask;
import com.esri.core.internal.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a group in an ArcGIS portal site. To search for a group, use {@link Portal#findGroups(PortalQueryParams)}.
 * 
 */
public class PortalGroup {

	/**
	 * Each fetch method uses this portal's sharing URL and credentials. It also takes part in
	 * equals and hashCode, and Portal does not override equals, so groups from two Portal
	 * instances never compare equal.
	 */
	final Portal portal;
	
	String groupId;
	String title;
	String owner;
	String description;
	String snippet;
	List<String> tags;
	String thumbnailFileName;
	long created;
	long modified;
	private boolean viewOnly;

	boolean invitationOnly;
	PortalAccess access;

	/**
	 * These stay null after parsing, because fromJson never sets them; only a successful
	 * fetchAndUpdateMembership with a non-null result fills them.
	 */
	List<String> users;
	List<String> admins;

	String sortField;
	String sortOrder;

	 /**
	  * Package-private, so callers get instances from fromJson or the portal's group search.
	  */
	 PortalGroup(Portal portal) {
		this.portal = portal;
	}

	/**
	 * 
	 * @return true if fetch was successful. false if group id is null or empty.
	 * @throws Exception
	 */
	public boolean fetchAndUpdateMembership() throws Exception {
		// An empty id is treated the same as a missing one, and no request is sent.
		if (groupId == null || "".equals(groupId)) {
			return false;
		}

		PortalTaskParameters params = new PortalTaskParameters(this.portal);
		// findSharingUrl may first make a round trip to detect the server version, so this call
		// can cost two requests.
		final MembershipTask membershipTask = new MembershipTask(params, portal.findSharingUrl(), this.groupId, portal.credentials);
		StringListPair sl = membershipTask.fetchMembership();
		// A null membership result leaves the previous lists in place, yet the method still
		// returns true.
		if (sl != null) {
			this.admins = sl.getFirst();
			this.users = sl.getSecond();
		}

		return true;
	}

	/**
	 * Loads the thumbnail image bytes for this group.
	 * 
	 * @return byte array can be converted to image or null if group does not have
	 *         a thumbnail.
	 * @throws Exception
	 */
	public byte[] fetchThumbnail() throws Exception {
		// Jackson's getText returns the literal text "null" for a JSON null token. A group parsed
		// with "thumbnail": null therefore holds that text, and this check catches it.
		if (this.thumbnailFileName == null || this.thumbnailFileName.trim().length() == 0 || "null".equalsIgnoreCase(this.thumbnailFileName)) {
			return null;
		}

		// The URL is built before any download. buildGroupInfoUrl turns a failed sharing-URL
		// lookup into an unchecked exception.
		final ImageDataTask imageTask = new ImageDataTask(buildGroupInfoUrl(), this.portal.credentials);

		return imageTask.fetchImageBytes();
	}

	private final String buildGroupInfoUrl() {
		try {
			// Example: <sharing url>/community/groups/<id>/info/<thumbnail file>. Throws
			// when the sharing URL cannot be found.
			return this.portal.findSharingUrl() + "/community/groups/" + this.groupId + "/info/" + this.thumbnailFileName;
		} catch (Exception e) {
			// Wraps the checked exception, so a sharing-URL failure reaches fetchThumbnail's
			// caller as a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public static PortalGroup fromJson(JsonParser parser, Portal portal) throws Exception {
		// Unlike PopupInfo.fromJson, a parser that is not at an object start returns null rather
		// than throwing.
		if (!JsonHelper.isStartObject(parser)) {
			return null;
		}

		PortalGroup portalGrp = new PortalGroup(portal);

		// Lets text values that contain raw control characters, such as unescaped newlines in a
		// description, parse instead of failing.
		parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

		// Each pass reads a field name and then moves to its value. skipChildren on an unknown key
		// consumes a whole nested object or array, so the next pass starts at the next key.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if (name.equals("id")) {
				portalGrp.groupId = parser.getText();
			} else if (name.equals("title")) {
				portalGrp.title = parser.getText();
			} else if (name.equals("owner")) {
				portalGrp.owner = parser.getText();
			} else if (name.equals("description")) {
				portalGrp.description = parser.getText();
			} else if (name.equals("snippet")) {
				portalGrp.snippet = parser.getText();
			} else if (name.equals("tags")) {
				// A repeated "tags" key replaces the earlier list. Each element's text is added
				// until END_ARRAY, so the code expects an array of scalar values.
				portalGrp.tags = new ArrayList<String>();
				while (parser.nextToken() != JsonToken.END_ARRAY)
					portalGrp.tags.add(parser.getText());
			} else if (name.equals("thumbnail")) {
				portalGrp.thumbnailFileName = parser.getText();
			} else if (name.equals("created")) {
				portalGrp.created = parser.getLongValue();
			} else if (name.equals("modified")) {
				portalGrp.modified = parser.getLongValue();
			} else if (name.equals("access")) {
				// isPreVersion162 may call findSharingUrl and make a network request in the middle
				// of parsing. If that fails, the error is swallowed and the flag's current value
				// is used.
				portalGrp.access = PortalAccess.fromValue(parser.getText(), portal.isPreVersion162());
			} else if (name.equals("isInvitationOnly")) {
				portalGrp.invitationOnly = parser.getBooleanValue();
			} else if (name.equals("sortField")) {
				portalGrp.sortField = parser.getText();
			} else if (name.equals("sortOrder")) {
				portalGrp.sortOrder = parser.getText();
			}else if (name.equals("isViewOnly")) {
				portalGrp.viewOnly = parser.getBooleanValue();
			} else {
				parser.skipChildren();
			}
		}

		return portalGrp;
	}

	public boolean isViewOnly() {
		return viewOnly;
	}
	
	/**
	 * 
	 * @return Portal that was used to search for this group
	 */
	public Portal getPortal() {
		return portal;
	}
	
	/**
	 * 
	 * @return group Id
	 */
	public String getGroupId() {
		return groupId;
	}
	
	/**
	 * 
	 * @return group title
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * 
	 * @return username of the group owner
	 */
	public String getOwner() {
		return owner;
	}
	
	/**
	 * @return group description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Group snippet/summary
	 */
	public String getSnippet() {
		return snippet;
	}
	
	/**
	 * Group tags
	 */
	public List<String> getTags() {
		return tags;
	}
	
	/**
	 * @return filename of the group's thumbnail
	 */
	public String getThumbnailFileName() {
		return thumbnailFileName;
	}
	
	/**
	 * @return value that indicates the date and time, in milliseconds since 1/1/1970, the group was created
	 */
	public long getCreated() {
		return created;
	}
	
	/**
	 * @return value that indicates the date and time, in milliseconds since 1/1/1970, the group was last modified
	 */
	public long getModified() {
		return modified;
	}

	
	public boolean isInvitationOnly() {
		return invitationOnly;
	}
	
	public PortalAccess getAccess() {
		return access;
	}
	
	/**
	 * @return list of users in group
	 */
	public List<String> getUsers() {
		return users;
	}
	
	/**
	 * @return list of administrators
	 */
	public List<String> getAdmins() {
		return admins;
	}
	
	/**
	 * 
	 * @return sortField of group
	 */
	public String getSortField() {
		return sortField;
	}
	
	/**
	 * 
	 * @return sortOrder of group
	 */
	public String getSortOrder() {
		return sortOrder;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the usual 31-multiplier fold. Each long is folded by XOR-ing its two halves:
		// created = 0x100000001 gives 0x100000001 ^ 0x1 = 0x100000000, which casts to int 0.
		// Booleans contribute 1231 or 1237, the same values as Boolean.hashCode.
		result = prime * result + ((access == null) ? 0 : access.hashCode());
		result = prime * result + ((admins == null) ? 0 : admins.hashCode());
		result = prime * result + (int) (created ^ (created >>> 32));
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		result = prime * result + (invitationOnly ? 1231 : 1237);
		result = prime * result + (int) (modified ^ (modified >>> 32));
		result = prime * result + ((owner == null) ? 0 : owner.hashCode());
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
		// The instanceof test lets a subclass instance compare equal to a PortalGroup. getClass
		// would reject it.
		if (!(obj instanceof PortalGroup))
			return false;
		PortalGroup other = (PortalGroup) obj;
		// access is compared by identity with != rather than with equals.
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
		// The text leaves out the portal and viewOnly, and prints full tag, user and admin lists
		// with no limit on length.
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
		sb.append(invitationOnly);
		sb.append(", users=");
		sb.append(users);
		sb.append(", admins=");
		sb.append(admins);
		sb.append(", sortField=");
		sb.append(sortField);
		sb.append(", sortOrder=");
		sb.append(sortOrder);
		sb.append("]");

		return sb.toString();
	}

}
