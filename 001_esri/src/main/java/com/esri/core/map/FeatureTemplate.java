package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

/**
 * FeatureTemplate object defines a set of default values for all attributes in
 * a geodatabase feature class (point, polyline, polygon, etc). Users can
 * immediately add a feature to the geodatabase with all of the default values
 * by applying the template. By using templates, users can avoid setting these
 * values individually.
 * 
 */
public class FeatureTemplate implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private String description;
  private Map<String, Object> prototype;
  private DRAWING_TOOL drawingTool;
  
  /**
   * Drawing tool used for creating new features with a given template.
   */
  public enum DRAWING_TOOL {
    /** No drawing tool. */
    NONE("esriFeatureEditToolNone"),
    /** Draw a point. */
    POINT("esriFeatureEditToolPoint"),
    /** Draw a line. */
    LINE("esriFeatureEditToolLine"),
    /** Draw a polygon. */
    POLYGON("esriFeatureEditToolPolygon"),
    /** Draw auto complete polygon. */
    AUTO_COMPLETE_POLYGON("esriFeatureEditToolAutoCompletePolygon"),
    /** Draw a circle. */
    CIRCLE("esriFeatureEditToolCircle"),
    /** Draw an ellipse. */
    ELLIPSE("esriFeatureEditToolEllipse"),
    /** Draw a rectangle. */
    RECTANGLE("esriFeatureEditToolRectangle"),
    /** Draw a free hand polygon. */
    FREEHAND("esriFeatureEditToolFreehand"),
    /** Draw a triangle. */
    TRIANGLE("esriFeatureEditToolTriangle"),
    /** Draw a left arrow. */
    LEFT_ARROW("esriFeatureEditToolLeftArrow"),
    /** Draw a right arrow. */
    RIGHT_ARROW("esriFeatureEditToolRightArrow"),
    /** Draw a top arrow. */
    UP_ARROW("esriFeatureEditToolUpArrow"),
    /** Draw a bottom arrow. */
    DOWN_ARROW("esriFeatureEditToolDownArrow"),
    /** Draw a text label. */
    TEXT("esriFeatureEditToolText");

    String value;

    private DRAWING_TOOL(String v) {
      value = v;
    }

    /**
     * Returns the raw value of drawing tool.
     * 
     * @return drawing tool value.
     */
    public String getValue() {
      return value;
    }
    
    /**
     * Returns the drawing tool which corresponds to the string.
     * 
     * @param v a String.
     * @return a DRAWING_TOOL value.
     */
    public static DRAWING_TOOL fromString(final String v) {
      // A null argument returns null without searching.
      if (v == null)
        return null;

      DRAWING_TOOL dt = null;
      boolean found = false;
      
      // The raw string must match exactly and case-sensitively, checked in declaration order. A
      // value that matches no constant returns null rather than throwing. Every raw value is
      // distinct, so at most one constant can match.
      for (Iterator<DRAWING_TOOL> iterator = EnumSet.allOf(DRAWING_TOOL.class)
          .iterator(); !found && iterator.hasNext();) {
        dt = iterator.next();
        if (dt.value.equals(v)) {
          found = true;
          break;
        }
      }
      if (!found)
        dt = null;

      return dt;
    }    
  };

  /**
   * Constructor.
   * 
   * @param name
   *          the template name.
   * @param description
   *          the template description.
   * @param prototype
   *          a prototype.
   * @param drawingTool
   *          a drawing tool.
   */
  public FeatureTemplate(String name, String description,
      Map<String, Object> prototype, DRAWING_TOOL drawingTool) {
    this.name = name;
    this.description = description;
    // The map is kept by reference, not copied, and getPrototype returns that same map.
    this.prototype = prototype;
    this.drawingTool = drawingTool;
  }

  /**
   * Empty constructor.
   */
  public FeatureTemplate() {
  }

  /**
   * Returns the template name.
   * 
   * @return a String.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the template description.
   * 
   * @return a String.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Returns the template prototype.
   * 
   * @return a Map&lt;String, Object&gt;.
   */
  public Map<String, Object> getPrototype() {
    return prototype;
  }

  /**
   * Returns the template drawing tool.
   * 
   * @return a DRAWING_TOOL.
   */
  public DRAWING_TOOL getDrawingTool() {
    return drawingTool;
  }
  
  /**
   * Creates a FeatureTemplate from JSON.
   * 
   * @param parser a Jackson JsonParser parser.
   * @return a FeatureTemplate.
   * @throws Exception if reading from JSON fails.
   */
  public static FeatureTemplate fromJson(JsonParser parser) throws Exception {
    // The parser must already be on START_OBJECT. Otherwise null is returned and no token is
    // consumed.
    if (parser.getCurrentToken() != JsonToken.START_OBJECT)
      return null;

    FeatureTemplate ft = new FeatureTemplate();

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String n = parser.getCurrentName();
      parser.nextToken();
      if ("name".equals(n)) {
        ft.name = parser.getText();
      } else if ("description".equals(n)) {
        ft.description = parser.getText();
      } else if ("drawingTool".equals(n)) {
        String v = parser.getText();
        // An unrecognized drawing tool string leaves drawingTool null.
        if (v != null)
          ft.drawingTool = DRAWING_TOOL.fromString(v);
      } else if ("prototype".equals(n)) {
        // The prototype is read as a graphic, and only its attributes are kept; any geometry in it
        // is dropped. If no graphic results, prototype stays null.
        Graphic g = JsonUtil.graphicFromJson(parser);
        if (g != null)
          ft.prototype = g.getAttributes();        
      } else {
        // Values of other keys, including nested objects or arrays, are skipped whole so the loop
        // resumes at the next key.
        parser.skipChildren();
      }
    }

    return ft;

  }

}
