package com.esri.core.portal;

import com.esri.core.internal.action.TaskExecutor;
import com.esri.core.internal.action.ags.PortalFetchThumbnail;
import com.esri.core.internal.action.ags.PortalFetchUser;
import com.esri.core.internal.action.ags.PortalFetchUserContent;
import com.esri.core.internal.action.ags.PortalParameters;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * The user on the portal. Contains user information and content.
 */
public class PortalUser {
  /**
   * Fields are filled by fromJson. A field absent from the JSON stays null, and created/modified
   * stay 0.
   */
  final Portal portal;
  String username;
  String fullName;
  String thumbnailFileName;
  String email;
  List<String> tags;
  long created;
  long modified;
  List<PortalGroup> groups;
  PortalAccess access;
  String organizationId;

  /**
   * The portal is fixed here. Every fetch below takes its sharing URL and credentials from it, so
   * it must be non-null when a fetch runs.
   */
  PortalUser(Portal portal) {
    this.portal = portal;
  }

  /**
   * Get by name
   * 
   * <p>
   * Create an instance of PortalUser. PortalListener callback is used to get
   * the completed query result.
   * 
   * <p>
   * <b>Error</b><br>
   * A {@link PortalException} will be passed to the onError() callback method
   * of the PortalListener if the portal connection fails or the account is
   * invalid.<br>
   * A {@link EsriSecurityException} will be passed to the onError() callback
   * method of the PortalListener if the portal requires an AuthToken and the
   * application does not have the AuthToken Generator installed correctly.
   * <p>
   * <b>Response</b><br>
   * If the execution succeeds, PortalUser will be passed to the onCallback()
   * callback method of the PortalListener.
   * 
   * @param portal
   *          The portal.
   * @param name
   *          The name of the user.
   * @param portalListener
   *          The PortalListener that listens to the response.
   */
  @Deprecated
  public static void newInstance(Portal portal, String name, final PortalListener<PortalUser> portalListener) {
    // A null portal is reported through onError instead of being thrown, so portalListener itself
    // must be non-null.
    if (portal == null) {
      portalListener.onError(new PortalException("This portal has not yet connected successfully. " //$NON-NLS-1$
          + "Please wait for the PortalListener callback before using this method.")); //$NON-NLS-1$
    } else {
      try {
        TaskListener<PortalUser> listener = new TaskListener<PortalUser>() {

          @Override
          public void onError(Throwable error) {
            portalListener.onError(error);
          }

          @Override
          public void onCompletion(short successState, PortalUser result) {
            // Only a success state of 1 reaches onCallback. Any other completion without an error
            // makes no call on the listener.
            if (successState == TaskListener.ON_OK) {
              portalListener.onCallback(result);
            }
          }
        };

        // findSharingUrl can throw EsriSecurityException here, before any task is submitted, and
        // that exception goes to onError below.
        PortalFetchUser task = new PortalFetchUser(new PortalParameters(portal), portal.findSharingUrl(), portal.credentials, name, listener);
        TaskExecutor.service.submit(task);
      } catch (EsriSecurityException e) {
        portalListener.onError(e);
      }
    }
  }

  /**
   * Get by name
   * 
   * @param portal
   *          The portal.
   * @param name
   *          The name of the user.
   *
   * @throws Exception
   */
  public static PortalUser newInstance(Portal portal, String name) throws Exception {
    // Calls execute() directly instead of submitting to TaskExecutor, and lets every exception
    // propagate to the caller.
    return new PortalFetchUser(new PortalParameters(portal), portal.findSharingUrl(), portal.credentials, name, null).execute();
  }

  /**
   * Fetch the PortalUserContent.
   * 
   * <p>
   * PortalListener callback is used to get the completed query result.
   * 
   * <p>
   * <b>Error</b><br>
   * A PortalException will be passed to the onError() callback method of the
   * PortalListener if the portal connection fails or the account is invalid.<br>
   * An EsriSecurityException will be passed to the onError() callback method of
   * the PortalListener if the portal requires an AuthToken and the application
   * does not have the AuthToken Generator installed correctly.<br>
   * <p>
   * <b>Response</b><br>
   * If the execution succeeds, an PortalUserContent will be passed to the
   * onCallback() callback method of the PortalListener.
   * 
   * @param portalListener
   *          The PortalListener that listens to the response.
   */
  @Deprecated
  public void fetchContent(final PortalListener<PortalUserContent> portalListener) {
    // A null folder id selects the root folder.
    fetchContentInFolder(null, portalListener);
  }

  /**
   * Fetch the PortalUserContent in a specific folder.
   * 
   * <p>
   * The PortalListener callback is used to get the completed query result.
   * 
   * <p>
   * <b>Error</b><br>
   * A {@link PortalException} will be passed to the onError() callback method
   * of the PortalListener if the portal connection fails or the account is
   * invalid.<br>
   * A {@link EsriSecurityException} will be passed to the onError() callback
   * method of the PortalListener if the portal requires an AuthToken and the
   * application does not have the AuthToken Generator installed correctly.<br>
   * <p>
   * <b>Response</b><br>
   * If the execution succeeds, an PortalUserContent will be passed to the
   * onCallback() callback method of the PortalListener.
   * 
   * @param folderId
   *          The ID of the folder, null for the root folder.
   * @param portalListener
   *          The PortalListener that listens to the response.
   */
  @Deprecated
  public void fetchContentInFolder(String folderId, final PortalListener<PortalUserContent> portalListener) {
    // A null or empty username gives no content path to build, so the listener gets null at once
    // and no request is made.
    if (username == null || "".equals(username)) { //$NON-NLS-1$
      portalListener.onCallback(null);
      return;
    }

    try {
      PortalParameters portalParameters = new PortalParameters(portal);
      TaskListener<PortalUserContent> taskListener = new TaskListener<PortalUserContent>() {

        @Override
        public void onError(Throwable error) {
          portalListener.onError(error);
        }

        @Override
        public void onCompletion(short successState, PortalUserContent result) {
          // As above, only state 1 is forwarded.
          if (successState == TaskListener.ON_OK) {
            portalListener.onCallback(result);
          }
        }
      };

      PortalFetchUserContent task = new PortalFetchUserContent(portalParameters, portal.findSharingUrl(), username, folderId,
          portal.credentials, taskListener);
      TaskExecutor.service.submit(task);
    } catch (EsriSecurityException e) {
      portalListener.onError(e);
    }
  }

  /**
   * Fetch the PortalUserContent.
   * 
   * @throws Exception
   */
  public PortalUserContent fetchContent() throws Exception {
    return fetchContentInFolder(null);
  }

  /**
   * Fetch the PortalUserContent in a specific folder.
   * 
   * @param folderId
   *          the ID of the folder. Pass null for the root folder.
   * @throws Exception
   */
  public PortalUserContent fetchContentInFolder(String folderId) throws Exception {
    // Same rule as the listener variant: a null or empty username returns null without a request.
    if (username == null || "".equals(username)) { //$NON-NLS-1$
      return null;
    }
    PortalParameters portalParameters = new PortalParameters(portal);
    return new PortalFetchUserContent(portalParameters, portal.findSharingUrl(), username, folderId, portal.credentials).execute();
  }

  /**
   * Fetch the thumbnail image.
   * 
   * <p>
   * <b>Error</b><br>
   * A {@link PortalException} will be passed to the onError() callback method
   * of the PortalListener if the services fails.
   * <p>
   * A {@link EsriSecurityException} will be passed to the onError() callback
   * method of the PortalListener if the portal requires an AuthToken and the
   * application does not have the AuthToken Generator installed correctly.<br>
   * <p>
   * <b>Response</b><br>
   * If the execution succeeds, a byte array will be passed to the onCallback()
   * callback method of the PortalListener.
   * 
   * @param portalListener
   *          The PortalListener that listens to the response.
   */
  @Deprecated
  public void fetchThumbnail(final PortalListener<byte[]> portalListener) {
    // Jackson's getText() on a JSON null yields the text "null". That literal, in any case, counts
    // as no thumbnail, as do null and blank, and the listener then gets null.
    if (thumbnailFileName == null || thumbnailFileName.trim().length() == 0 || "null".equalsIgnoreCase(thumbnailFileName)) { //$NON-NLS-1$
      portalListener.onCallback(null);
      return;
    }

    try {
      TaskListener<byte[]> listener = new TaskListener<byte[]>() {

        @Override
        public void onError(Throwable error) {
          portalListener.onError(error);
        }

        @Override
        public void onCompletion(short successState, byte[] result) {
          if (successState == TaskListener.ON_OK) {
            portalListener.onCallback(result);
          }
        }
      };

      PortalFetchThumbnail task = new PortalFetchThumbnail(getThumbnailURL(), portal.credentials, listener);
      // Thumbnail fetches use TaskExecutor.single, not TaskExecutor.service.
      TaskExecutor.single.submit(task);
    } catch (RejectedExecutionException e) {
      // If the executor rejects the task, the method returns without calling either listener
      // method.
      return;
    } catch (EsriSecurityException e) {
      portalListener.onError(e);
    }
  }

  private final String getThumbnailURL() throws EsriSecurityException {
    // Username and file name are inserted as they are. Example: username u1 and thumbnail a.png
    // give <sharing URL>/community/users/u1/info/a.png.
    return portal.findSharingUrl() + "/community/users/" + username + "/info/" + thumbnailFileName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Fetch the thumbnail image.
   *
   * @throws Exception
   */
  public byte[] fetchThumbnail() throws Exception {
    // Same no-thumbnail rule as the listener variant.
    if (thumbnailFileName == null || thumbnailFileName.trim().length() == 0 || "null".equalsIgnoreCase(thumbnailFileName)) { //$NON-NLS-1$
      return null;
    }
    PortalFetchThumbnail task = new PortalFetchThumbnail(getThumbnailURL(), portal.credentials);
    return task.execute();
  }

  /**
   * Get by parsing JSON.
   */
  public static PortalUser fromJson(JsonParser parser, Portal portal) throws Exception {
    // Returns null unless JsonUtil.isObjectStart accepts the parser's current position. The loop
    // then reads name/value pairs up to the matching END_OBJECT.
    if (!JsonUtil.isObjectStart(parser)) {
      return null;
    }
    PortalUser pUser = new PortalUser(portal);
    // This feature stays enabled on the caller's parser after return.
    parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String attrName = parser.getCurrentName();
      // Moves from the field name to its value. Every branch must consume the whole value, which
      // is why unknown fields call skipChildren.
      parser.nextToken();
      if (attrName.equals("created")) { //$NON-NLS-1$
        pUser.created = parser.getLongValue();
      } else if (attrName.equals("email")) { //$NON-NLS-1$
        pUser.email = parser.getText();
      } else if (attrName.equals("fullName")) { //$NON-NLS-1$
        pUser.fullName = parser.getText();
      } else if (attrName.equals("groups")) { //$NON-NLS-1$
        // Each element is handed to PortalGroup.fromJson with the parser on that element's first
        // token. An empty array gives an empty list, and an absent key leaves null.
        pUser.groups = new ArrayList<PortalGroup>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          PortalGroup pGroup = PortalGroup.fromJson(parser, portal);
          pUser.groups.add(pGroup);
        }
      } else if (attrName.equals("modified")) { //$NON-NLS-1$
        pUser.modified = parser.getLongValue();
      } else if (attrName.equals("tags")) { //$NON-NLS-1$
        pUser.tags = new ArrayList<String>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          pUser.tags.add(parser.getText());
        }
      } else if (attrName.equals("thumbnail")) { //$NON-NLS-1$
        // A JSON null here is stored as the string "null", which the thumbnail methods treat as
        // absent.
        pUser.thumbnailFileName = parser.getText();
      } else if (attrName.equals("username")) { //$NON-NLS-1$
        pUser.username = parser.getText();
      } else if (attrName.equals("access")) {
		// Decoding depends on portal.isPreVersion162(), so portal must be non-null whenever an
		// access field is present.
		pUser.access = PortalAccess.getByValue(parser.getText(), portal.isPreVersion162());
	  } else if (attrName.equals("orgId")) {
		pUser.organizationId = parser.getText();
	  } else {
        parser.skipChildren();
      }
    }

    return pUser;
  }

  /**
   * Get associated Portal
   * 
   * @return portal
   */
  public Portal getPortal() {
    return portal;
  }

  /**
   * Get user name
   * 
   * @return user name
   */
  public String getUsername() {
    return username;
  }

  /**
   * Get full name
   * 
   * @return full name
   */
  public String getFullName() {
    return fullName;
  }

  /**
   * Get the file name of the thumbnail
   * 
   * @return the file name of the thumbnail
   */
  public String getThumbnailFileName() {
    return thumbnailFileName;
  }

  /**
   * Get the email
   * 
   * @return the email
   */
  public String getEmail() {
    return email;
  }

  /**
   * Get tags
   * 
   * @return tags
   */
  public List<String> getTags() {
    return tags;
  }

  /**
   * Get the time that this object was created
   * 
   * @return the time that this object was created
   */
  public long getCreated() {
    return created;
  }

  /**
   * Get the time that this object was last modified
   * 
   * @return the time that this object was last modified
   */
  public long getModified() {
    return modified;
  }

  /**
   * Get PortalGroup
   * 
   * @return PortalGroup
   */
  public List<PortalGroup> getGroups() {
    return groups;
  }

  /**
   * Get the PortalAccess
   * 
   * @return the PortalAccess
   * 
   */
  public PortalAccess getAccess() {
	  return access;
  }

  /**
   * Get the organization ID
   * 
   * @return the organization ID
   * 
   */
  public String getOrganizationId() {
	  return organizationId;
  }

  /**
   * Hashes exactly the fields compared in equals. portal is left out of both, so users from
   * different Portal objects can be equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((access == null) ? 0 : access.hashCode());
    // A long is folded to an int by XOR of its two halves. Example: created = 0x100000001 gives
    // 0x100000000, which casts to 0.
    result = prime * result + (int) (created ^ (created >>> 32));
    result = prime * result + ((email == null) ? 0 : email.hashCode());
    result = prime * result + ((fullName == null) ? 0 : fullName.hashCode());
    result = prime * result + ((groups == null) ? 0 : groups.hashCode());
    result = prime * result + (int) (modified ^ (modified >>> 32));
    result = prime * result + ((tags == null) ? 0 : tags.hashCode());
    result = prime * result + ((thumbnailFileName == null) ? 0 : thumbnailFileName.hashCode());
    result = prime * result + ((username == null) ? 0 : username.hashCode());
    result = prime * result + ((organizationId == null) ? 0 : organizationId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof PortalUser)) {
      return false;
    }
    PortalUser other = (PortalUser) obj;
    // access is compared by reference, not with equals().
    if (access != other.access) {
      return false;
    }
    if (created != other.created) {
      return false;
    }
    if (email == null) {
      if (other.email != null) {
        return false;
      }
    } else if (!email.equals(other.email)) {
      return false;
    }
    if (fullName == null) {
      if (other.fullName != null) {
        return false;
      }
    } else if (!fullName.equals(other.fullName)) {
      return false;
    }
    if (groups == null) {
      if (other.groups != null) {
        return false;
      }
    } else if (!groups.equals(other.groups)) {
      return false;
    }
    if (modified != other.modified) {
      return false;
    }
    if (tags == null) {
      if (other.tags != null) {
        return false;
      }
    } else if (!tags.equals(other.tags)) {
      return false;
    }
    if (thumbnailFileName == null) {
      if (other.thumbnailFileName != null) {
        return false;
      }
    } else if (!thumbnailFileName.equals(other.thumbnailFileName)) {
      return false;
    }
    if (username == null) {
      if (other.username != null) {
        return false;
      }
    } else if (!username.equals(other.username)) {
      return false;
    }
    if (organizationId == null) {
      if (other.organizationId != null) {
        return false;
      }
    } else if (!organizationId.equals(other.organizationId)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PortalUser [username=") //$NON-NLS-1$
        .append(username).append(", fullName=") //$NON-NLS-1$
        .append(fullName).append(", thumbnail=") //$NON-NLS-1$
        .append(thumbnailFileName).append(", email=") //$NON-NLS-1$
        .append(email).append(", tags=") //$NON-NLS-1$
        .append(tags).append(", created=") //$NON-NLS-1$
        .append(created).append(", modified=") //$NON-NLS-1$
        .append(modified).append(", groups=") //$NON-NLS-1$
        .append(groups).append(", access=") //$NON-NLS-1$
        .append(access).append(", organizationId=") //$NON-NLS-1$
        .append(organizationId).append("]"); //$NON-NLS-1$
    return builder.toString();
  }
}
