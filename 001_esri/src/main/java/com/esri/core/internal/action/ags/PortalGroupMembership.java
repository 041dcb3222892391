/*
 * Holds the admin and user name lists of a group exactly as passed in; the getters return those
 * same list references.
 */
package com.esri.core.internal.action.ags;

import java.util.List;

public class PortalGroupMembership {

    private List<String> admins;
    private List<String> users;

    public PortalGroupMembership(List<String> admins, List<String> users) {
        this.admins = admins;
        this.users = users;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public List<String> getUsers() {
        return users;
    }
}
