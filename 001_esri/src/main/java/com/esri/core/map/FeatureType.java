package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The FeatureType object defines the type and default values for attributes in
 * geodatabase feature class (point, line, polygon, etc). An attribute can have
 * subtype and domain information at the same time.
 * 
 */
public class FeatureType implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;
  private String name;
  private HashMap<String, Domain> domains;

  private List<FeatureTemplate> templates;

  public FeatureType() {
  }

  /**
   * Constructor.
   * 
   * @param id
   *          the type id.
   * @param name
   *          the type name.
   * @param domains
   *          the type domains.
   */
  public FeatureType(String id, String name, HashMap<String, Domain> domains) {
    // This constructor leaves templates null, and the other one leaves domains null.
    this.id = id;
    this.name = name;
    this.domains = domains;
  }

  /**
   * Constructor.
   * 
   * @param featureTypeId
   *          the type id.
   * @param featureName
   *          the type name.
   * @param templates
   *          a list of FeatureTemplate.
   */
  public FeatureType(String featureTypeId, String featureName,
      List<FeatureTemplate> templates) {
    this.id = featureTypeId;
    this.name = featureName;
    this.templates = templates;
  }

  /**
   * Returns the feature type domains.
   * 
   * @return feature type domains.
   */
  public HashMap<String, Domain> getDomains() {
    return this.domains;
  }

  /**
   * Returns the feature type id.
   *  
   * @return feature type id.
   */
  public String getId() {
    return this.id;
  }

  /**
   * Returns the feature type name.
   *  
   * @return a String.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Returns the array of FeatureTemplate, or null if not assigned.
   * 
   * @return feature type templates.
   */
  public FeatureTemplate[] getTemplates() {
    // A new array is returned on each call, so changing it does not change the stored list. The
    // FeatureTemplate objects themselves are shared.
    return templates == null ? null : templates.toArray(new FeatureTemplate[0]);
  }

  /**
   * Sets the list of FeatureTemplate.
   * 
   * @param tmpl a List to assign as a list of templates.
   */
  void setTemplates(List<FeatureTemplate> tmpl) {
    // The list is kept by reference, so later changes by the caller show through.
    this.templates = tmpl;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Templates are not included.
    return "Type: [ id: " + this.id + ", name: " + this.name + ", domains: "
        + this.domains + "]";
  }

  /**
   * Returns the feature type based on the specified JSON.
   * 
   * @param parser a Jackson JsonParser parser.
   * @return feature type.
   * @throws Exception if reading from JSON fails.
   */
  public static FeatureType fromJson(JsonParser parser) throws Exception {
    if (!JsonUtil.isObjectStart(parser))
      return null;

    FeatureType ab = new FeatureType();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String n = parser.getCurrentName();
      parser.nextToken();
      if ("id".equals(n)) {
        ab.id = parser.getText();
      } else if ("name".equals(n)) {
        ab.name = parser.getText();
      } else if ("domains".equals(n)) {
        ab.domains = domainsForTemplateFieldsFromJson(parser);
      } else if ("templates".equals(n)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          ab.templates = new ArrayList<FeatureTemplate>();
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            // An element that is not an object yields null from FeatureTemplate.fromJson, and that
            // null is still added, so the list can contain null entries.
            FeatureTemplate ft = FeatureTemplate.fromJson(parser);
            ab.templates.add(ft);
          }
        }
      } else {
        // Other keys are skipped whole, including nested objects and arrays.
        parser.skipChildren();
      }
    }

    return ab;

  }

  /**
   * This reads an object mapping each key to a Domain and returns null when the value is not an
   * object. A repeated key keeps the last Domain.
   */
  private static HashMap<String, Domain> domainsForTemplateFieldsFromJson(
      JsonParser parser) throws Exception {

    if (!JsonUtil.isObjectStart(parser))
      return null;
    HashMap<String, Domain> map = new HashMap<String, Domain>();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      parser.nextToken();
      Domain dm = Domain.fromJson(parser);
      map.put(key, dm);
    }

    return map;
  }
}
