package com.esri.core.portal;

import java.util.List;

/** Stores the results retrieved from Portal by a query.
 */
public class PortalQueryResultSet<T>
{
  /**
   * The arguments are stored as given, so the results list is shared with whoever built this set.
   */
  PortalQueryParams queryParams;
  PortalQueryParams nextQueryParams;
  int totalResults;
  List<T> results;

  
  /**
   * No argument is checked, so any field may be null.
   */
  public PortalQueryResultSet( PortalQueryParams queryParams, PortalQueryParams nextQueryParams,
      int totalResults, List<T> results ) {
    this.queryParams = queryParams;
    this.nextQueryParams = nextQueryParams;
    this.totalResults = totalResults;
    this.results = results;
  }

  /** The paging settings for the retrieved results.
   * 
   * @return The queryParams.    */
  public PortalQueryParams getQueryParams() {
    return queryParams;
  }

  /** @param queryParams The queryParams to set. */
  void setQueryParams( PortalQueryParams queryParams ) {
    // The setters are package-private, so outside this package a result set is read-only apart
    // from its list.
    this.queryParams = queryParams;
  }

  /** paging values for querying the next batch of results. 
   * @return The nextQueryParams.    */
  public PortalQueryParams getNextQueryParams() {
    return nextQueryParams;
  }

  /** @param nextQueryParams The nextQueryParams to set. */
  void setNextQueryParams( PortalQueryParams nextQueryParams ) {
    this.nextQueryParams = nextQueryParams;
  }

  /** @return The totalResults.    */
  public int getTotalResults() {
    return totalResults;
  }

  /** @param totalResults The totalResults to set. */
  void setTotalResults( int totalResults ) {
    this.totalResults = totalResults;
  }

  /** The items retrieved by the query.
   * @return The results.    */
  public List<T> getResults() {
    // Returns the stored list itself, so changes made through it show up in this set.
    return results;
  }

  /** @param results The results to set. */
  void setResults( List<T> results ) {
    this.results = results;
  }

  /**
   * The hash covers all four fields and the list elements, so it relies on T's hashCode.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((nextQueryParams == null) ? 0 : nextQueryParams.hashCode());
    result = prime * result + ((queryParams == null) ? 0 : queryParams.hashCode());
    result = prime * result + ((results == null) ? 0 : results.hashCode());
    result = prime * result + totalResults;
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj ) {
      return true;
    }

    if ( obj == null ) {
      return false;
    }

    // The wildcard test is needed because T is erased at run time. Sets holding different element
    // types compare equal when their lists are equal.
    if ( !( obj instanceof PortalQueryResultSet<?> ) ) {
      return false;
    }

    PortalQueryResultSet<?> other = (PortalQueryResultSet<?>) obj;
    if ( nextQueryParams == null ) {
      if ( other.nextQueryParams != null ) {
        return false;
      }
    } else if ( !nextQueryParams.equals( other.nextQueryParams ) ) {
      return false;
    }

    if ( queryParams == null ) {
      if ( other.queryParams != null ) {
        return false;
      }
    } else if ( !queryParams.equals( other.queryParams ) ) {
      return false;
    }

    if ( results == null ) {
      if ( other.results != null ) {
        return false;
      }
    } else if ( !results.equals( other.results ) ) {
      return false;
    }

    if ( totalResults != other.totalResults ) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append( "PortalQueryResultSet [queryParams=" );
    builder.append( queryParams );
    builder.append( ", nextQueryParams=" );
    builder.append( nextQueryParams );
    builder.append( ", totalResults=" );
    builder.append( totalResults );
    builder.append( ", results=" );
    builder.append( results );
    builder.append( "]" );
    return builder.toString();
  }
}
