package com.esri.core.tasks.ags.query;

/** Sort order of a field in a query's orderByFields. */
public enum OrderByFields {
  ASC, DESC
}
