package com.esri.core.tasks.geotrigger.params;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.node.ObjectNode;

/**
 * This is the base class used for requests sent to the Geotrigger Service.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public abstract class GeotriggerParametersBase {
  
  /**
   * An annotation used for skipping fields in the equals method implementation
   */
  @Retention(RetentionPolicy.RUNTIME)
  public static @interface NonComparableField{}
  
  /**
   * Converts a POJO to a JsonNode with ArcJson geometries.
   * @param value  A POJO.
   * @return JsonNode with ArcJson geometry
   * @throws Exception
   */
  protected JsonNode toJsonNode(Object value) throws Exception{
    // The result is an object with the single key "arcjson".
    ObjectNode geom = new ObjectMapper().createObjectNode();
    geom.put("arcjson", com.esri.core.internal.util.JsonUtil.parseUnknownObject(
        com.esri.core.internal.util.JsonUtil.createParser(com.esri.core.internal.util.JsonUtil.toJson(value))));
     return geom;
  }
  
  /**
   * Converts a Geometry to a JsonNode with ArcJson geometry.
   * @param value  A Geometry
   * @return JsonNode with ArcJson geometry
   * @throws Exception
   */
  protected JsonNode toJsonNode(Geometry value) throws Exception{
    ObjectNode geom = new ObjectMapper().createObjectNode();
    // This uses the same "arcjson" wrapper. No spatial reference is passed to geometryToJson.
    geom.put("arcjson", com.esri.core.internal.util.JsonUtil.parseUnknownObject(
        com.esri.core.internal.util.JsonUtil.createParser(GeometryEngine.geometryToJson(null, value))));
     return geom; 
  }
  
  /**
   * Converts a Point and distance to a JsonNode holding the point's
   * coordinates and the distance.
   * @param pt  The Point geometry
   * @param dist  The distance
   * @return JsonNode with the coordinates and distance
   * @throws Exception
   */
  protected JsonNode pointToJsonNode(Point pt, float dist) throws Exception{
    // PointData takes y before x, so the argument order here must match its constructor or the
    // coordinates come out swapped.
    JsonNode tmp = com.esri.core.internal.util.JsonUtil.parseUnknownObject(com.esri.core.internal.util.JsonUtil.createParser(
        com.esri.core.internal.util.JsonUtil.toJson(new PointData(pt.getY(), pt.getX(), dist))));
    return tmp;
  }
  
  /**
   * Serializes the object into JSON representation.
   */
  public String toJsonString() throws Exception{
    return com.esri.core.internal.util.JsonUtil.toJson(this);
  }
  
  @Override
  public boolean equals(Object obj){
    if (this == obj){
      return true;
    }
    // Comparing getClass rather than using instanceof means instances of two different subclasses
    // are never equal.
    if (obj == null || getClass() != obj.getClass()){
      return false;
    }
    
    boolean ret = true;
    // Only fields declared by the runtime class itself are compared. Fields inherited from
    // superclasses are not.
    for (Field field : getClass().getDeclaredFields()){
      field.setAccessible(true);
      if (!(field.isAnnotationPresent(NonComparableField.class))){ //skip fields annotated not to be compared
        // A swallowed IllegalAccessException leaves ret unchanged, so that field counts as equal.
        try {
          Object thisValue = field.get(this);
          Object thatValue = field.get(obj); 
          // Identical references, including both null, count as equal. If exactly one side is
          // null, the objects differ.
          if (thisValue == thatValue){
            //fall through to remove this field from accessibility and continue to next field
          }  
          else if (thisValue == null ^ thatValue == null){
            ret = false;
            break;
          }
          else if (thisValue.getClass().isArray() && thatValue.getClass().isArray()){
            if (!Arrays.deepEquals((Object[])thisValue, (Object[])thatValue)){
              ret = false;
              break;   
            }
          }
          else if (!thisValue.equals(thatValue)){
            ret = false;
            break;
          }
        }
        catch(IllegalAccessException ex){}
      }
      // Access is reset after every field, whether it was compared or skipped.
      field.setAccessible(false);
    }
    
    return ret;
  }
  
  @Override
  public int hashCode(){
    // This skips the same annotated fields as equals. Nulls add 0 and overflow wraps. Example with
    // two fields hashing to 3 and 5: (257*1+3)*257+5 = 66825.
    int prime = 257;
    int result = 1;
    for (Field field : getClass().getDeclaredFields()){
      field.setAccessible(true);
      if (!field.isAnnotationPresent(NonComparableField.class)){ //skip fields annotated not to be compared
        try {
          Object value = field.get(this);
          result = prime * result + ((value == null) ? 0 : (value instanceof Object[]) ? Arrays.deepHashCode((Object[])value) : value.hashCode()); 
        }
        catch (IllegalAccessException ex){}
      }
      field.setAccessible(false);
    }
    return result;
  }
  
  /**
   * Point coordinates together with a distance.
   */
  static final class PointData{
    /**
     * The argument order is y, x, distance, not x first.
     */
    PointData(double y, double x, float dist){
      this.y = y;
      this.x = x;
      this.distance = dist;
    }
    private double y;   
    public double getY(){
      return y;
    }
    public void setY(double y){
      this.y = y;
    }
    private double x;
    public double getX(){
      return x;
    }
    public void setX(double x){
      this.x = x;
    }
    private float distance;
    public float getDistance() {
      return distance;
    }
    public void setDistance(float distance) {
      this.distance = distance;
    }
    
  }
}
