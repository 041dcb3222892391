/*
 * Reads a geocode service description into lists of field descriptions, the single-line field, the
 * spatial reference and the description text. fromJson sets the fields directly. The
 * package-private setters let other code in this package fill an instance, while callers outside
 * the package can only read it. A key missing from the JSON leaves its field null, not an empty
 * list.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** A locator's description: its address, candidate and single-line fields and spatial reference. */
public class LocatorServiceInfo {
  private List<LocatorFieldInfo> addressFields;
  private List<LocatorFieldInfo> candidateFields;
  private List<LocatorFieldInfo> intersectionCandidateFields;
  private LocatorFieldInfo singleLineAddressField;
  private SpatialReference spatialReference;
  private String serviceDescription;

  public List<LocatorFieldInfo> getAddressFields() {
    return addressFields;
  }

  void setAddressFields(List<LocatorFieldInfo> addressFields) {
    this.addressFields = addressFields;
  }

  public List<LocatorFieldInfo> getCandidateFields() {
    return candidateFields;
  }

  void setCandidateFields(List<LocatorFieldInfo> candidateFields) {
    this.candidateFields = candidateFields;
  }

  public List<LocatorFieldInfo> getIntersectionCandidateFields() {
    return intersectionCandidateFields;
  }

  void setIntersectionCandidateFields(List<LocatorFieldInfo> intersectionCandidateFields) {
    this.intersectionCandidateFields = intersectionCandidateFields;
  }

  public LocatorFieldInfo getSingleLineAddressField() {
    return singleLineAddressField;
  }

  void setSingleLineAddressField(LocatorFieldInfo singleLineAddressField) {
    this.singleLineAddressField = singleLineAddressField;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  public String getServiceDescription() {
    return serviceDescription;
  }

  void setServiceDescription(String serviceDescription) {
    this.serviceDescription = serviceDescription;
  }

  /** Reads a GeocodeServer description, the parser on its START_OBJECT. */
  static LocatorServiceInfo fromJson(JsonParser jp) throws Exception {
    LocatorServiceInfo info = new LocatorServiceInfo();
    // The loop reads top-level fields until the description's END_OBJECT. Any key not named here
    // is skipped together with any nested content.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      if ("addressFields".equals(key)) {
        info.addressFields = fields(jp);
      } else if ("candidateFields".equals(key)) {
        info.candidateFields = fields(jp);
      } else if ("intersectionCandidateFields".equals(key)) {
        info.intersectionCandidateFields = fields(jp);
      } else if ("singleLineAddressField".equals(key)) {
        // The single-line field is a single object, not an array, so it is read directly rather
        // than through fields().
        info.singleLineAddressField = LocatorFieldInfo.fromJson(jp);
      } else if ("spatialReference".equals(key)) {
        info.spatialReference = SpatialReference.fromJson(jp);
      } else if ("serviceDescription".equals(key)) {
        info.serviceDescription = jp.getText();
      } else {
        jp.skipChildren();
      }
    }
    return info;
  }

  /**
   * The parser is expected on the array's START_ARRAY. Each object element is read in turn, and
   * the loop ends at the first token that is not START_OBJECT, which for a well-formed array is
   * END_ARRAY. An empty array gives an empty list.
   */
  private static List<LocatorFieldInfo> fields(JsonParser jp) throws Exception {
    List<LocatorFieldInfo> list = new ArrayList<LocatorFieldInfo>();
    while (jp.nextToken() == JsonToken.START_OBJECT) {
      // Each LocatorFieldInfo.fromJson call starts at the element's START_OBJECT. The next
      // nextToken() must land on the following element, so that call has to end on the element's
      // END_OBJECT.
      list.add(LocatorFieldInfo.fromJson(jp));
    }
    return list;
  }
}
