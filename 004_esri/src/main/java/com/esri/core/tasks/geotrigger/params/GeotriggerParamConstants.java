/*
 * Groups three enums whose constants stand for lowercase strings in Geotrigger request JSON.
 * Jackson writes each constant through jsonValue, which lowercases name(). It reads a constant
 * back through fromJson, which compares the input case-insensitively with toString. For every
 * current constant, toString and jsonValue give the same lowercase name, so each value survives a
 * round trip. A null or unknown string turns into null rather than an exception.
 */
package com.esri.core.tasks.geotrigger.params;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * A container for string constant values that can be sent to the GeoTrigger service.
 */
public final class GeotriggerParamConstants {
  
  /**
   * Private constructor; this class is not instantiated.
   */
  private GeotriggerParamConstants() {}
  
  /**
   * An enumeration for the return types of the BoundingBox parameter.
   */
  public static enum BoundingBoxReturnType {
    ARCJSON, GEOJSON;
    
    @Override
    public String toString() {
      // If a constant were added without a matching case, it would fall back to its uppercase name
      // here, and fromJson would still match it because the comparison ignores case.
      switch(this) {
        case ARCJSON:
          return "arcjson";
        case GEOJSON:
          return "geojson";
        default:
          return name();
      }
    }
    
    @JsonValue
    public String jsonValue(){
      // Locale.ENGLISH keeps the lowercasing independent of the default locale, so an 'I' in a
      // name does not become a dotless i under a Turkish locale.
      return name().toLowerCase(Locale.ENGLISH);
    }
    
    @JsonCreator
    public static BoundingBoxReturnType fromJson(String jsonValue){
      // "GeoJSON" matches GEOJSON because equalsIgnoreCase compares it with "geojson". An unknown
      // value such as "wkt" runs through the loop and returns null.
      if (jsonValue == null){
        return null;
      }
      for (BoundingBoxReturnType ret : values()){
        if (jsonValue.equalsIgnoreCase(ret.toString())){
          return ret;
        }
      }
      return null;
    }
  }
  
  /**
   * An enumeration for the Tracking Profile parameter.
   */
  public static enum TrackingProfile {
    OFF, ROUGH, ADAPTIVE, FINE;
    
    @Override
    public String toString() {
      switch(this) {
        case OFF:
          return "off";
        case ROUGH:
          return "rough";
        case ADAPTIVE:
          return "adaptive";
        case FINE:
          return "fine";
        default:
          return name();
      }
    }
    
    @JsonValue
    public String jsonValue(){
      return name().toLowerCase(Locale.ENGLISH);
    }
    
    @JsonCreator
    public static TrackingProfile fromJson(String jsonValue){
      if (jsonValue == null){
        return null;
      }
      // Uses the same lookup, so "Adaptive" resolves to ADAPTIVE and "coarse" to null.
      for (TrackingProfile tp : values()){
        if (jsonValue.equalsIgnoreCase(tp.toString())){
          return tp;
        }
      }
      return null;
    }
  }
  
  /**
   * An enumeration for the Trigger Direction parameter.
   */
  public static enum TriggerDirection {
    ENTER, LEAVE;
    
    @Override
    public String toString() {
      switch(this) {
        case ENTER:
          return "enter";
        case LEAVE:
          return "leave";
        default:
          return name();
      }
    }
    
    @JsonValue
    public String jsonValue(){
      return name().toLowerCase(Locale.ENGLISH);
    }
    
    @JsonCreator
    public static TriggerDirection fromJson(String jsonValue){
      if (jsonValue == null){
        return null;
      }
      // "ENTER" or "enter" gives ENTER; anything else gives null, and callers have to handle that
      // null.
      for (TriggerDirection td : values()){
        if (jsonValue.equalsIgnoreCase(td.toString())){
          return td;
        }
      }
      return null;
    }
  }
  
}
