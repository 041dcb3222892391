/*
 * Parses the JSON description of a geoprocessing task, fetched from a task URL with or without
 * credentials, into task-level fields plus one GPParameterInfo per entry of its parameters array.
 * fromUrl hands the parser to fromJson, which walks the object key by key and calls
 * GPParameterInfo.fromJson for each parameter object. The nested enums turn the service's type
 * strings into constants and give the same strings back from toString. Keys the code doesn't
 * recognise are passed to skipChildren, so their nested objects or arrays are skipped whole.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Geoprocessing Task Information.
 */

public class GPTaskInfo {
  
  /**
   * GPParameterInfo contains information about a geoprocessing parameter.
   */
  public static class GPParameterInfo {
    private String name;
    private String displayName;
    private String category;
    /**
     * Holds the GPParameter subclass that setDataType picks from the service's data type string,
     * not the string itself.
     */
    private Class<?> dataType;
    private ParamDirection direction;
    private ParamType parameterType;
    /**
     * Null unless the JSON has a choiceList array.
     */
    private String[] choiceList;
    /**
     * Set only when the JSON default is an object; scalar defaults are skipped.
     */
    private GPParameter defaultValue;

    /**
     * Expects the parser on the parameter's START_OBJECT and leaves it on the matching END_OBJECT,
     * so the caller's array loop can advance to the next element.
     */
    public static GPParameterInfo fromJson(JsonParser jp) throws Exception {
      if (!JsonUtil.isObjectStart(jp))
        throw new EsriServiceException(
            "Unable to parse the Response for this GPParameterInfo.");
      GPParameterInfo parameterInfo = new GPParameterInfo();
      GPParameter defaultParamValue = null;

      // Each pass starts on a field name, and the loop stops at the first END_OBJECT it reaches,
      // so each nested value must be fully consumed or skipped inside its branch.
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String key = jp.getCurrentName();
        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
        if ("name".equals(key)) {
          // Names are trimmed; dataType and category are kept as sent.
          parameterInfo.setName(jp.getText().trim());
        } else if ("dataType".equals(key)) {
          parameterInfo.setDataType(jp.getText());
        } else if ("displayName".equals(key)) {
          parameterInfo.setDisplayName(jp.getText().trim());
        } else if ("direction".equals(key)) {
          // Unrecognised direction strings become INPUT through fromString.
          parameterInfo.setDirection(ParamDirection.fromString(jp.getText()));
        } else if ("defaultValue".equals(key)) {
          if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
            // createFromJson receives the parser on START_OBJECT and builds the GPParameter; its
            // name is filled in after the loop.
            defaultParamValue = GPParameter.createFromJson(jp);
            parameterInfo.setDefaultValue(defaultParamValue);
          } else {
            // skipChildren does nothing on a scalar, so a plain default value is ignored.
            jp.skipChildren();
          }
        } else if ("parameterType".equals(key)) {
          parameterInfo.setParameterType(ParamType.fromString(jp.getText()));
        } else if ("category".equals(key)) {
          parameterInfo.setCategory(jp.getText());
        } else if ("choiceList".equals(key)) {
          // Only an array fills the list, and its non-string entries are skipped, so ["a", 1, "b"]
          // gives {"a", "b"}.
          if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<String> choiceList = new ArrayList<String>();
            while (jp.nextToken() != JsonToken.END_ARRAY) {
              if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                String choice = jp.getText();
                choiceList.add(choice);
              } else {
                jp.skipChildren();
              }
            }
            parameterInfo.setChoiceList(choiceList.toArray(new String[0]));
          }
        } else {
          jp.skipChildren();
        }
      }

      // Done after the loop because the name key may come after defaultValue in the JSON object.
      if (defaultParamValue != null) {
        defaultParamValue.setParamName(parameterInfo.getName());
      }

      return parameterInfo;
    }

    protected void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    protected void setDisplayName(String displayName) {
      this.displayName = displayName;
    }

    public String getDisplayName() {
      return displayName;
    }

    protected void setCategory(String category) {
      this.category = category;
    }

    public String getCategory() {
      return category;
    }

    /**
     * Matches by substring in a fixed order and keeps the first hit, so the order matters:
     * GPRasterDataLayer is tested before GPRasterData, which it contains. A string that matches
     * none of them leaves dataType as it was, which is null on a new instance.
     */
    protected void setDataType(String dataType) {
      if (dataType.contains("GPBoolean"))
        this.dataType = GPBoolean.class;
      else if (dataType.contains("GPDataFile"))
        this.dataType = GPDataFile.class;
      else if (dataType.contains("GPDate"))
        this.dataType = GPDate.class;
      else if (dataType.contains("GPDouble"))
        this.dataType = GPDouble.class;
      else if (dataType.contains("GPFeatureRecordSetLayer"))
        this.dataType = GPFeatureRecordSetLayer.class;
      else if (dataType.contains("GPLinearUnit"))
        this.dataType = GPLinearUnit.class;
      else if (dataType.contains("GPLong"))
        this.dataType = GPLong.class;
      else if (dataType.contains("GPMapImage"))
        this.dataType = GPMapImage.class;
      else if (dataType.contains("GPRasterDataLayer"))
        this.dataType = GPRasterDataLayer.class;
      else if (dataType.contains("GPRasterData"))
        this.dataType = GPRasterData.class;
      else if (dataType.contains("GPRecordSet"))
        this.dataType = GPRecordSet.class;
      else if (dataType.contains("GPString"))
        this.dataType = GPString.class;
    }

    public Class<?> getDataType() {
      return dataType;
    }

    protected void setDirection(ParamDirection direction) {
      this.direction = direction;
    }

    public ParamDirection getDirection() {
      return direction;
    }

    protected void setParameterType(ParamType parameterType) {
      this.parameterType = parameterType;
    }

    public ParamType getParameterType() {
      return parameterType;
    }

    protected void setChoiceList(String[] choiceList) {
      this.choiceList = choiceList;
    }

    public String[] getChoiceList() {
      return choiceList;
    }

    protected void setDefaultValue(GPParameter defaultValue) {
      this.defaultValue = defaultValue;
    }

    public GPParameter getDefaultValue() {
      return defaultValue;
    }

  }

  /**
   * Execution Type of the service.
   */
  public static enum ExecutionType {
    /**
     * asynchronous type geoprocessing task
     */
    ESRI_EXECUTION_TYPE_ASYNCHRONOUS("esriExecutionTypeAsynchronous"),
    /**
     * synchronous type geoprocessing task
     */
    ESRI_EXECUTION_TYPE_SYNCHRONOUS("esriExecutionTypeSynchronous");

    /**
     * The service string for this constant, returned by toString.
     */
    String value;

    /**
     * Compares case-insensitively. Any other string yields null, whereas ParamType and
     * ParamDirection fall back to a default.
     */
    static ExecutionType fromString(String value) {
      ExecutionType execType = null;
      if (value.equalsIgnoreCase("esriExecutionTypeSynchronous")) {
        execType = ESRI_EXECUTION_TYPE_SYNCHRONOUS;
      }
      if (value.equalsIgnoreCase("esriExecutionTypeAsynchronous")) {
        execType = ESRI_EXECUTION_TYPE_ASYNCHRONOUS;
      }
      return execType;
    }

    private ExecutionType(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  };

  /**
   * Task parameter type.
   */
  public static enum ParamType {
    /**
     * required geoprocessing task input parameter.
     */
    ESRI_GP_PARAMETER_TYPE_REQUIRED("esriGPParameterTypeRequired"),
    /**
     * optional geoprocessing task input parameter.
     */
    ESRI_GP_PARAMETER_TYPE_OPTIONAL("esriGPParameterTypeOptional"),
    /**
     * derived geoprocessing task output parameter.
     */
    ESRI_GP_PARAMETER_TYPE_DERIVED("esriGPParameterTypeDerived");

    String value;

    private ParamType(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }

    /**
     * Anything other than the optional or derived strings, including unknown values, becomes
     * ESRI_GP_PARAMETER_TYPE_REQUIRED; for example, "esriGPParameterTypeDerived" gives DERIVED.
     */
    static ParamType fromString(String parameterType) {
      ParamType type = ESRI_GP_PARAMETER_TYPE_REQUIRED;
      if (parameterType.equalsIgnoreCase("esriGPParameterTypeOptional")) {
        type = ESRI_GP_PARAMETER_TYPE_OPTIONAL;
      }
      if (parameterType.equalsIgnoreCase("esriGPParameterTypeDerived")) {
        type = ESRI_GP_PARAMETER_TYPE_DERIVED;
      }
      return type;
    }
  }

  /**
   * Task parameter direction.
   */
  public static enum ParamDirection {
    /**
     * input geoprocessing task parameter.
     */
    ESRI_GP_PARAMETER_DIRECTION_INPUT("esriGPParameterDirectionInput"),
    /**
     * output geoprocessing task parameter.
     */
    ESRI_GP_PARAMETER_DIRECTION_OUTPUT("esriGPParameterDirectionOutput");

    String value;

    private ParamDirection(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }

    /**
     * Only the output string, in any letter case, gives OUTPUT; every other value defaults to
     * INPUT.
     */
    static ParamDirection fromString(String direction) {
      ParamDirection dir = ESRI_GP_PARAMETER_DIRECTION_INPUT;
      if (direction.equalsIgnoreCase("esriGPParameterDirectionOutput")) {
        dir = ESRI_GP_PARAMETER_DIRECTION_OUTPUT;
      }
      return dir;
    }
  };

  private String name;
  private String displayName;
  private String category;
  private String helpUrl;
  /**
   * Null when the service sends no execution type or an unrecognised one.
   */
  private ExecutionType executionType;
  /**
   * Null when the JSON has no parameters array.
   */
  private GPParameterInfo[] parameters;

  /**
   * Fetches without credentials; the cast picks the fetch overload that takes a parameter map.
   */
  public static GPTaskInfo fromUrl(String url) throws Exception {
    JsonParser jp = JsonRequest.fetch(
        url, (Map<String, String>) null);
    return fromJson(jp);
  }

  /**
   * Builds the request handler from ServiceCredentials for this URL and the given credentials
   * before parsing.
   */
  public static GPTaskInfo fromUrl(String url, UserCredentials userCreds) throws Exception {
    JsonParser jp = JsonRequest.fetch(
        url, null, ServiceCredentials.getInstance(url, userCreds));
    return fromJson(jp);
  }

  public static GPTaskInfo fromJson(JsonParser jp) throws Exception {
    if (!JsonUtil.isObjectStart(jp))
      throw new EsriServiceException("Unable to parse the Response for this GPTaskInfo.");

    GPTaskInfo info = new GPTaskInfo();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String currentName = jp.getCurrentName();
      jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

      if ("name".equals(currentName)) {
        info.setName(jp.getText());
      } else if ("displayName".equals(currentName)) {
        info.setDisplayName(jp.getText());
      } else if ("category".equals(currentName)) {
        info.setCategory(jp.getText());
      } else if ("helpUrl".equals(currentName)) {
        info.setHelpUrl(jp.getText());
      } else if ("executionType".equals(currentName)) {
        info.setExecutionType(ExecutionType.fromString(jp.getText()));
      } else if ("parameters".equals(currentName)) {
        // A non-array parameters value leaves parameters null; inside the array only objects are
        // parsed, and other entries are skipped.
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          ArrayList<GPParameterInfo> parameterList = new ArrayList<GPParameterInfo>();
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
              GPParameterInfo parameter = GPParameterInfo.fromJson(jp);
              parameterList.add(parameter);
            } else {
              jp.skipChildren();
            }
          }
          // Collecting into a list first keeps the service's parameter order.
          info.setParameters(parameterList.toArray(new GPParameterInfo[0]));
        }
      } else {
        jp.skipChildren();
      }
    }

    return info;
  }

  protected void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  protected void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  protected void setCategory(String category) {
    this.category = category;
  }

  public String getCategory() {
    return category;
  }

  protected void setHelpUrl(String helpUrl) {
    this.helpUrl = helpUrl;
  }

  public String getHelpUrl() {
    return helpUrl;
  }

  protected void setExecutionType(ExecutionType executionType) {
    this.executionType = executionType;
  }

  public ExecutionType getExecutionType() {
    return executionType;
  }

  protected void setParameters(GPParameterInfo[] parameters) {
    this.parameters = parameters;
  }

  public GPParameterInfo[] getParameters() {
    return parameters;
  }
}
