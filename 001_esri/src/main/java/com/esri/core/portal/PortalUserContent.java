package com.esri.core.portal;

import java.util.List;

/**
 * The items and folders of a user's content folder, as the portal lists them.
 */
public class PortalUserContent {

  List<PortalItem> items;
  List<PortalFolder> folders;

  public PortalUserContent(List<PortalItem> items, List<PortalFolder> folders) {
    this.items = items;
    this.folders = folders;
  }

  public List<PortalItem> getItems() {
    return items;
  }

  public List<PortalFolder> getFolders() {
    return folders;
  }
}
