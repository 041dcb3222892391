/*
 * Holds a local locator's tuning settings, which only have getters. An instance therefore keeps
 * its defaults: relations cached, redundant relations excluded, dictionaries not preloaded, and a
 * memory limit of 0.
 */
package com.esri.core.tasks.geocode;

/** Settings that tune a local locator's performance. */
public class LocatorSettings {
  private boolean cacheRelations = true;
  private boolean excludeRedundantRelations = true;
  private boolean preloadDictionaries;
  private int memoryLimit;

  public boolean getCacheRelations() {
    return cacheRelations;
  }

  public boolean getExcludeRedundantRelations() {
    return excludeRedundantRelations;
  }

  public boolean getPreloadDictionaries() {
    return preloadDictionaries;
  }

  public int getMemoryLimit() {
    return memoryLimit;
  }
}
