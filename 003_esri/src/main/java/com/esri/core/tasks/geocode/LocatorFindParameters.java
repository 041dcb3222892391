/*
 * Holds the inputs of a single-line find. OnlineLocator.find sends the text as "SingleLine", sends
 * the maximum only when it is positive, and passes the extent only when it is an Envelope.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.util.List;

/** Parameters of a single-line find: the text, where to search and what the results hold. */
public class LocatorFindParameters {
  private String text;
  private Geometry searchExtent;
  private SpatialReference inSR;
  private SpatialReference outSR;
  /**
   * The default of 0 means no limit is sent. Any value of 0 or less is left out of the request.
   */
  private int maxLocations;
  private List<String> outFields;

  public LocatorFindParameters(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Geometry getSearchExtent() {
    return searchExtent;
  }

  /** The extent to search in, in the given spatial reference. */
  public void setSearchExtent(Geometry searchExtent, SpatialReference inSR) {
    // The extent and its spatial reference are set together, so inSR always belongs to the last
    // extent given, even when that extent is null.
    this.searchExtent = searchExtent;
    this.inSR = inSR;
  }

  public SpatialReference getInSR() {
    return inSR;
  }

  public SpatialReference getOutSR() {
    return outSR;
  }

  public void setOutSR(SpatialReference outSR) {
    this.outSR = outSR;
  }

  public int getMaxLocations() {
    return maxLocations;
  }

  public void setMaxLocations(int maxLocations) {
    this.maxLocations = maxLocations;
  }

  public List<String> getOutFields() {
    return outFields;
  }

  public void setOutFields(List<String> outFields) {
    this.outFields = outFields;
  }
}
