/*
 * Checks the q, sortField and num request parameters that PortalQueryParams builds from an item
 * type, a group id, an extra query and an org id.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

public class PortalQueryParamsTest {

  @Test
  public void searchForWebMapsInGroupBuildsTheRequest() {
    // WEBMAP expands to a required Web Map type plus an excluded Web Mapping Application type; the
    // group, the extra query and the org id follow, joined with AND.
    PortalQueryParams params = new PortalQueryParams().setQuery(PortalItemType.WEBMAP, "g1", "tags:roads");
    params.setSortField("title");
    Map<String, String> request = params.generateRequestParams("org7");
    assertEquals("+type:\"Web Map\" -type:\"Web Mapping Application\" AND group:g1 AND tags:roads AND orgid:org7",
        request.get("q"));
    assertEquals("title", request.get("sortField"));
    assertEquals(String.valueOf(params.getLimit()), request.get("num"));
  }

  @Test
  public void emptyGroupQueryKeepsTheEarlierQuery() {
    PortalQueryParams params = new PortalQueryParams().setQueryForItemWithId("abc");
    // An empty group id leaves the earlier id query in place, and a blank org id adds no orgid
    // term.
    params.setQueryForGroups("", null);
    assertEquals("id:abc", params.generateRequestParams().get("q"));
    assertFalse(params.generateRequestParams(" ").get("q").contains("orgid"));
  }
}
