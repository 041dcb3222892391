package com.esri.core.portal;

import java.util.LinkedHashMap;
import java.util.Map;

/** Represents parameters passed into a Portal query.
 * 
 * <p>
 * <b>By default a query requests a maximum of 10 records.  To request more,
 * set a 'limit' on your query parameters: <br>
 * </b>
 * <blockquote>
 * {@code PortalQueryParams queryParams = new PortalQueryParams(); <br>
 * queryParams.setLimit(20); <br>
 * }
 * </blockquote>
 * </p>
 * 
 * A conduit for query parameters when querying by query.
 */
public class PortalQueryParams
{
  /**
   * toString yields "asc" or "desc", which is the value generateRequestParams sends as sortOrder.
   */
  public enum PortalQuerySortOrder {
    ASCENDING {
    	@Override
      public String toString() { return "asc"; }
     },
    DESCENDING {
      @Override
      public String toString() { return "desc"; }
    };
  }

  String query; // Must be formatted for Portal
  String sortField;
  boolean canSearchPublic = true;
  /**
   * Must be non-null when generateRequestParams runs, because it calls sortOrder.toString().
   */
  PortalQuerySortOrder sortOrder; // Default is ascending
  /**
   * Paging is 1-based, and "start" is sent exactly as stored.
   */
  int startIndex = 1; // start at 1
  int limit = 10;// returns max of 10 records

  /**
   * Default constructor. The default sort is ascending and the default start index is 1.
   */
  public PortalQueryParams() {
    sortOrder = PortalQuerySortOrder.ASCENDING;
  }

  /**
   * Sets the query to the string provided. 
   * 
   * @param query
   *          The query string must be formatted for Portal queries.
   */
  public PortalQueryParams(final String query) {
    this();
    // This goes through the three-argument setQuery, so a null or empty string still produces the
    // default uploaded-items query.
    setQuery(query);
  }

  /** Create with default sort settings. 
   *  @param limit The number of results to return.*/
  public PortalQueryParams(final String query, final int limit) {
    this(query);
    this.limit = limit;
  }

  /**
   * Intended for use in paging. Query parameters that query the next startIndex. To increment the startIndex
   * value, use the nextStart value from the PortalQueryResultSet returned by a query.
   * 
   * @param startIndex
   *          The index of the result that the next query should start at.
   * @return the corresponding paging parameters for the next query, or null if startIndex is negative.
   */
  public PortalQueryParams withNextStart(final int startIndex) {
    // Zero is accepted; only negative values return null.
    if (startIndex < 0) {
      return null;
    }

    final PortalQueryParams newPqp = new PortalQueryParams();
    newPqp.query = query;
    newPqp.limit = limit;
    newPqp.sortField = sortField;
    newPqp.sortOrder = sortOrder;
    newPqp.startIndex = startIndex;
    // canSearchPublic is copied, though equals and hashCode ignore it.
    newPqp.canSearchPublic = this.canSearchPublic;

    return newPqp;
  }

  /**
   * Query for items in a group.
   * 
   * @param groupId
   *          The group's id. Do not use the group's title.
   * @return this PortalQueryParams
   */
  public PortalQueryParams setQueryForItemsInGroup(final String groupId) {
    return setQuery(null, groupId, null);

  }

  /**
   * Query for groups.
   * 
   * @param owner
   *          Optional. The username of the item owner.
   * @param groupTitle
   *          Optional. The group's title.
   * @return this PortalQueryParams
   */
  public PortalQueryParams setQueryForGroups(final String owner, final String groupTitle) {
    final StringBuilder q = new StringBuilder();

    // Values are quoted but not escaped, so an embedded quote ends the term early.
    if ((owner != null) && !"".equals(owner)) {
      q.append("owner:\"").append(owner).append("\"");
    }

    if ((groupTitle != null) && !"".equals(groupTitle)) {
      if (q.length() > 0) {
        q.append(" AND ");
      }
      q.append("title:\"").append(groupTitle).append("\"");
    }



    // When both arguments are empty, any earlier query is kept unchanged.
    if (q.length() > 0) {
      query = q.toString();
    }

    return this;
  }

  /**
   * Creates a query using the PortalItemType, group id, and query string. If none of these parameters is given,
   * a default query for uploaded items is generated.
   * 
   * @param type
   *          Optional. The type of items to query.
   * @param groupId
   *          Optional. The group's id.
   * @param queryString
   *          Optional. An additional query string.
   * @return this PortalQueryParams
   */
  public PortalQueryParams setQuery(final PortalItemType type, final String groupId, final String queryString) {
    final StringBuilder q = new StringBuilder();

    if (type != null) {
      // WEBMAP builds +type:"Web Map" -type:"Web Mapping Application", and FEATURE_COLLECTION
      // likewise excludes its template type.
      if (type.equals(PortalItemType.WEBMAP)) {
        q.append("+type:\"").append(type.toString()).append("\" -type:\"")
            .append(PortalItemType.WEB_MAPPING_APPLICATION).append("\"");
      } else if (type.equals(PortalItemType.FEATURE_COLLECTION)) {
        q.append("+type:\"").append(type.toString()).append("\" -type:\"")
            .append(PortalItemType.FEATURE_COLLECTION_TEMPLATE).append("\"");
      } else {
        q.append("type:\"").append(type.toString()).append("\"");
      }
    }

    if ((groupId != null) && !"".equals(groupId)) {
      if (q.length() > 0) {
        q.append(" AND ");
      }
      // The group id is appended unquoted.
      q.append("group:").append(groupId);
    }

    if ((queryString != null) && !"".equals(queryString)) {
      if (q.length() > 0) {
        q.append(" AND ");
      }
      q.append(queryString);
    }

    // Used only when type, group and query string are all empty. For example, the time
    // 1700000000000 gives an upper bound of 0000001700000000000000. The time is read on every
    // call.
    if (q.length() <= 0) {
      q.append("uploaded: [0000000000000000000 TO 000000").append(System.currentTimeMillis())
          .append("000] -type:\"Code Attachment\" -type:\"Service Definition\" -type:\"Featured Items\"")
          .append(" -type:\"Symbol Set\" -type:\"Color Set\" -type:\"Feature Collection\"");
    }

    // Always true here, since the default fills an empty builder. Escaped quotes (\") are turned
    // into plain quotes.
    if (q.length() > 0) {
      query = q.toString().replace("\\\"", "\"");
    }

    return this;
  }

  /**
   * Query for the item with the given id.
   * 
   * @param id
   *          The item's id.
   * @return this PortalQueryParams
   */
  public PortalQueryParams setQueryForItemWithId(final String id) {
    final StringBuilder q = new StringBuilder();

    // A null or empty id leaves the current query unchanged.
    if ((id != null) && !"".equals(id)) {
      q.append("id:").append(id);
    }

    if (q.length() > 0) {
      query = q.toString();
    }

    return this;
  }

  /**
   * Generates the request params used for the full query.
   * 
   * @return the request params
   */
  public Map<String, String> generateRequestParams() {
    return generateRequestParams(null);
  }

  /**
   * Generates the request params that could be used as settings in the full query.
   * 
   * @param organization
   *          Optional. The organization id the query is restricted to.
   * @return the request params
   */
  public Map<String, String> generateRequestParams(final String organization) {
    final Map<String, String> map = new LinkedHashMap<String, String>();

    if ((query != null) && !"".equals(query)) {
      // The org is added only to a non-empty query, and a whitespace-only org is ignored. Example:
      // owner:"a" becomes owner:"a" AND orgid:xyz.
      if ((organization != null) && (organization.trim().length() > 0)) {
        StringBuilder sb = new StringBuilder(query).append(" AND orgid:").append(organization);
        map.put("q", sb.toString());
      } else {
        map.put("q", query);
      }
    }

    // These three keys are always present. LinkedHashMap keeps the insertion order: q, sortOrder,
    // num, start, sortField.
    map.put("sortOrder", sortOrder.toString());
    map.put("num", String.valueOf(limit));
    map.put("start", String.valueOf(startIndex));

    if (sortField != null) {
      map.put("sortField", sortField);
    }

    return map;
  }

  public String getQuery() {
    return query;
  }

  public PortalQueryParams setQuery(final String queryString) {
    return setQuery(null, null, queryString);
  }

  public String getSortField() {
    return sortField;
  }

  public PortalQueryParams setSortField(final String sortField) {
    this.sortField = sortField;
    return this;
  }

  public PortalQuerySortOrder getSortOrder() {
    return sortOrder;
  }

  public PortalQueryParams setSortOrder(final PortalQuerySortOrder sortOrder) {
    this.sortOrder = sortOrder;
    return this;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public PortalQueryParams setStartIndex(final int startIndex) {
    this.startIndex = startIndex;
    return this;
  }

  public int getLimit() {
    return limit;
  }

  public PortalQueryParams setLimit(final int limit) {
    this.limit = limit;
    return this;
  }

  /**
   * canSearchPublic is left out here and in equals, so two params differing only in it are equal
   * and hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = (prime * result) + limit;
    result = (prime * result) + ((query == null) ? 0 : query.hashCode());
    result = (prime * result) + ((sortField == null) ? 0 : sortField.hashCode());
    result = (prime * result) + ((sortOrder == null) ? 0 : sortOrder.hashCode());
    result = (prime * result) + startIndex;
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (!(obj instanceof PortalQueryParams)) {
      return false;
    }

    final PortalQueryParams other = (PortalQueryParams) obj;
    if (limit != other.limit) {
      return false;
    }
    if (query == null) {
      if (other.query != null) {
        return false;
      }
    } else if (!query.equals(other.query)) {
      return false;
    }
    if (sortField == null) {
      if (other.sortField != null) {
        return false;
      }
    } else if (!sortField.equals(other.sortField)) {
      return false;
    }
    if (sortOrder != other.sortOrder) {
      return false;
    }
    if (startIndex != other.startIndex) {
      return false;
    }
    return true;
  }

  public boolean isCanSearchPublic() {
    return canSearchPublic;
  }

  public void setCanSearchPublic(boolean canSearchPublic) {
    this.canSearchPublic = canSearchPublic;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("PortalQueryParams [query=");
    builder.append(query);
    builder.append(", sortField=");
    builder.append(sortField);
    builder.append(", sortOrder=");
    builder.append(sortOrder);
    builder.append(", startIndex=");
    builder.append(startIndex);
    builder.append(", limit=");
    builder.append(limit);
    builder.append("]");
    return builder.toString();
  }
}
