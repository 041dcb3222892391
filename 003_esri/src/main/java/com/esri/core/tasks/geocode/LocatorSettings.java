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

  public void setCacheRelations(boolean cacheRelations) {
    this.cacheRelations = cacheRelations;
  }

  public boolean getExcludeRedundantRelations() {
    return excludeRedundantRelations;
  }

  public void setExcludeRedundantRelations(boolean excludeRedundantRelations) {
    this.excludeRedundantRelations = excludeRedundantRelations;
  }

  public boolean getPreloadDictionaries() {
    return preloadDictionaries;
  }

  public void setPreloadDictionaries(boolean preloadDictionaries) {
    this.preloadDictionaries = preloadDictionaries;
  }

  public int getMemoryLimit() {
    return memoryLimit;
  }

  public void setMemoryLimit(int memoryLimit) {
    this.memoryLimit = memoryLimit;
  }
}
