package com.esri.core.tasks.ags.geoprocessing;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A geoprocessing parameter: its name, its REST data type and its value, which each subclass
 * reads from and writes to the REST JSON form.
 */
public abstract class GPParameter implements Serializable {
  private static final long serialVersionUID = 1L;

  static final ObjectMapper MAPPER = new ObjectMapper();

  private String paramName;
  protected String dataType;

  public String getParamName() {
    return paramName;
  }

  public void setParamName(String paramName) {
    this.paramName = paramName;
  }

  public String getDataType() {
    return dataType;
  }

  /** The value as the REST request carries it. */
  public abstract String generateValueParams() throws Exception;

  /** Reads the value from the parser, positioned on the value's first token. */
  public abstract void fromJson(JsonParser jp) throws Exception;

  /**
   * Reads a parameter from the parser positioned on its START_OBJECT: either a result,
   * {"paramName":..,"dataType":..,"value":..}, whose value is parsed by the class that the data
   * type names, or a bare value object (a task's default value), whose class follows from its
   * members. An unknown type is read as a GPString.
   */
  public static GPParameter createFromJson(JsonParser jp) throws Exception {
    JsonNode node = MAPPER.readTree(jp);
    GPParameter param;
    JsonNode value;
    if (node.has("dataType")) {
      param = forType(node.get("dataType").getTextValue());
      param.setParamName(node.has("paramName") ? node.get("paramName").getTextValue() : null);
      value = node.get("value");
    } else {
      param = forType(node.has("features") ? (node.has("geometryType") ? "GPFeatureRecordSetLayer"
          : "GPRecordSet") : node.has("distance") ? "GPLinearUnit" : node.has("format")
          ? "GPRasterData" : node.has("url") ? "GPDataFile" : node.has("href")
          || node.has("mapImage") ? "GPMapImage" : "GPString");
      value = node;
    }
    if (value != null) {
      JsonParser vp = MAPPER.getJsonFactory().createJsonParser(value.toString());
      vp.nextToken();
      param.fromJson(vp);
    }
    return param;
  }

  static GPParameter forType(String type) {
    // Longer names first: "GPRasterDataLayer" contains "GPRasterData", "GPFeatureRecordSetLayer"
    // contains "GPRecordSet".
    if (type.contains("GPBoolean"))
      return new GPBoolean();
    if (type.contains("GPDataFile"))
      return new GPDataFile();
    if (type.contains("GPDate"))
      return new GPDate();
    if (type.contains("GPDouble"))
      return new GPDouble();
    if (type.contains("GPFeatureRecordSetLayer"))
      return new GPFeatureRecordSetLayer();
    if (type.contains("GPLinearUnit"))
      return new GPLinearUnit();
    if (type.contains("GPLong"))
      return new GPLong();
    if (type.contains("GPMapImage"))
      return new GPMapImage();
    if (type.contains("GPRasterDataLayer"))
      return new GPRasterDataLayer();
    if (type.contains("GPRasterData"))
      return new GPRasterData();
    if (type.contains("GPRecordSet"))
      return new GPRecordSet();
    return new GPString();
  }
}
