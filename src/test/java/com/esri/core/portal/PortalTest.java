/*
 * Checks the portal client against a local RestServer that serves the files under stubs/data. The
 * class-level setup starts the server, points the JVM trust store at the server's key store, and
 * builds two shared Portal objects: one with no credentials and one signed in as alice. Every test
 * reads through these portals, or through static lookups such as PortalItem.fetchItem and
 * PortalUser.newInstance that take one of them. The tests only read, so they can share the portals
 * in any order, and the server is closed once after the last test.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PortalTest {

  /**
   * Item id of the web map read in readsAnItemAndWhatBelongsToIt, where its title and type are
   * checked.
   */
  static final String MAP = "aaaa0000000000000000000000000001";
  static RestServer server;
  static Portal anonymous;
  static Portal alice;

  @BeforeClass
  public static void start() throws Exception {
    server = RestServer.start(0, Paths.get("stubs/data"), true);
    // The trust store property has to be set before the first TLS connection in the JVM, because
    // the default SSL context reads it once when it is first built. That is why it comes right
    // after the server starts and before any Portal is created.
    System.setProperty("javax.net.ssl.trustStore", RestServer.keyStore().toString());
    anonymous = new Portal(server.getUrl(), null);
    // Signing in with alice-pass succeeds here, while the test with a wrong password expects a
    // security error instead.
    alice = new Portal(server.getUrl(), account("alice", "alice-pass"));
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  /**
   * Builds user and password credentials for the Portal constructor, with a new object on each
   * call so the portals never share one.
   */
  static UserCredentials account(String user, String password) {
    UserCredentials credentials = new UserCredentials();
    credentials.setUserAccount(user, password);
    return credentials;
  }

  /**
   * Maps each result to its title, keeping list order. Any element that is not a PortalItem is
   * cast to PortalGroup, so any other type, or a null, makes the call throw instead of being
   * skipped. An empty list gives an empty list.
   */
  static List<String> titles(List<? extends Object> values) {
    List<String> titles = new ArrayList<String>();
    for (Object value : values)
      titles.add(value instanceof PortalItem ? ((PortalItem) value).getTitle() : ((PortalGroup) value).getTitle());
    return titles;
  }

  @Test
  public void connectsWithAndWithoutCredentials() throws Exception {
    // The sharing URL is the server URL with /sharing/rest appended.
    assertEquals(server.getUrl() + "/sharing/rest", anonymous.findSharingUrl());
    assertFalse(anonymous.isPreVersion162());
    assertEquals("9.4", anonymous.fetchVersion());
    PortalInfo info = anonymous.fetchPortalInfo();
    assertEquals("Stand-in Portal", info.getPortalName());
    assertEquals("Sample World", info.getDefaultBaseMap().getTitle());
    // An anonymous portal has no signed-in user, so fetchUser gives null rather than throwing.
    assertNull(anonymous.fetchUser());
    PortalUser user = alice.fetchUser();
    assertEquals("Alice Adams", user.getFullName());
    // Looking up another user by name works from either portal: alice can see bob, and the
    // anonymous portal can see alice.
    assertEquals("Bob Brown", PortalUser.newInstance(alice, "bob").getFullName());
    assertEquals("Alice Adams", PortalUser.newInstance(anonymous, "alice").getFullName());
    // The future turns the listener's callback into a blocking get. Its 30-second limit makes a
    // listener that is never called fail the test with a TimeoutException instead of hanging it.
    final CompletableFuture<PortalUser> bob = new CompletableFuture<PortalUser>();
    PortalUser.newInstance(alice, "bob", new PortalListener<PortalUser>() {
      public void onCallback(PortalUser found) { bob.complete(found); }
      public void onError(Throwable e) { bob.completeExceptionally(e); }
    });
    assertEquals("Bob Brown", bob.get(30, TimeUnit.SECONDS).getFullName());
    assertTrue(anonymous.toString().contains("portalName=Stand-in Portal"));
  }

  @Test
  public void aWrongPasswordAndMissingOrHiddenItemsAreReported() throws Exception {
    try {
      // A fresh portal with a bad password fails on the first call that needs the sign-in; fail()
      // runs only if no EsriSecurityException was thrown.
      new Portal(server.getUrl(), account("bob", "wrong")).fetchUser();
      fail();
    } catch (EsriSecurityException e) {
    }
    try {
      // An unknown id is a service error whose message says the item does not exist. The id
      // checked below gives a security error to the anonymous portal instead.
      PortalItem.fetchItem(anonymous, "nope");
      fail();
    } catch (EsriServiceException e) {
      assertTrue(e.getMessage().contains("does not exist"));
    }
    try {
      PortalItem.fetchItem(anonymous, "aaaa0000000000000000000000000004");
      fail();
    } catch (EsriSecurityException e) {
    }
  }

  @Test
  public void searchesItemsAndGroupsPageByPage() throws Exception {
    // Page size 2, sorted by title: the 3 matches seen by the anonymous portal give a first page
    // of 2 and a second page of 1. After that page, getNextQueryParams returns null to mark the
    // end.
    PortalQueryParams query = new PortalQueryParams("owner:alice", 2).setSortField("title");
    PortalQueryResultSet<PortalItem> first = anonymous.findItems(query);
    PortalQueryResultSet<PortalItem> second = anonymous.findItems(first.getNextQueryParams());
    assertEquals(3, first.getTotalResults());
    assertEquals(2, first.getResults().size());
    assertEquals(1, second.getResults().size());
    assertNull(second.getNextQueryParams());
    // The last title must not repeat one from the first page, which shows paging moves on rather
    // than fetching the same results again.
    assertFalse(titles(first.getResults()).contains(second.getResults().get(0).getTitle()));
    // With the same query the signed-in portal counts 4 items, one more than anonymous, so the
    // results depend on who asks.
    assertEquals(4, alice.findItems(query).getTotalResults());
    PortalQueryResultSet<PortalGroup> groups = anonymous.findGroups(new PortalQueryParams().setQueryForGroups("alice", null));
    // The group titles are compared as one string, which also fixes their order.
    assertEquals("[Western Cities Team, Basemaps]", titles(groups.getResults()).toString());
  }

  @Test
  public void readsAnItemAndWhatBelongsToIt() throws Exception {
    PortalItem item = PortalItem.fetchItem(anonymous, MAP);
    assertEquals("Western Cities", item.getTitle());
    assertEquals(PortalItemType.WEBMAP, item.getType());
    // fetchData returns the web map JSON, which Jackson parses to check for an operationalLayers
    // member.
    assertTrue(new ObjectMapper().readTree(item.fetchData()).has("operationalLayers"));
    assertEquals("Nice map", item.fetchComments().get(0).getComment());
    assertEquals("[Western Cities Team]", titles(item.fetchGroups()).toString());
    List<PortalItem> related = item.fetchRelatedItems(PortalRelationshipType.MAP2SERVICE, PortalRelationshipDirection.FORWARD);
    assertEquals("[Sample World features]", titles(related).toString());
    byte[] png = item.fetchThumbnail();
    // Only the first four bytes are compared: 0x89 followed by PNG, the start of the PNG file
    // signature.
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
  }

  @Test
  public void readsAUsersContentAndFolders() throws Exception {
    // The root content lists the user's folders and only the items outside them. An item in a
    // folder is found only by fetching that folder by its id.
    PortalUserContent root = alice.fetchUser().fetchContent();
    assertEquals(1, root.getFolders().size());
    PortalFolder tiles = root.getFolders().get(0);
    assertEquals("Tiles", tiles.getTitle());
    assertFalse(titles(root.getItems()).contains("Sample World tiles"));
    PortalUserContent inFolder = alice.fetchUser().fetchContentInFolder(tiles.getFolderId());
    assertEquals("[Sample World tiles]", titles(inFolder.getItems()).toString());
  }

  @Test
  public void readsAGroupsContentAndMembership() throws Exception {
    PortalGroup group = anonymous.findGroups(new PortalQueryParams("title:\"Western Cities Team\"")).getResults().get(0);
    // fetchAndUpdateMembership returns true and fills the admin and user lists checked below, so
    // those are read only after this call.
    assertTrue(group.fetchAndUpdateMembership());
    assertEquals("[alice]", group.getAdmins().toString());
    assertEquals("[bob]", group.getUsers().toString());
    assertTrue(titles(group.fetchContent()).contains("Western Cities"));
    // findContent narrows the group's items with a query, here by tag, whereas fetchContent
    // returns them all.
    assertEquals("[Sample World features]", titles(group.findContent(new PortalQueryParams("tags:features")).getResults()).toString());
    assertNotEquals(0, group.fetchThumbnail().length);
  }
}
