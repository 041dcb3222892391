package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Range Domain defines restrictions on values that can be used
 * for an attribute field specified in Layer definition.
 * 
 */
public class RangeDomain extends Domain {
	
  private static final long serialVersionUID = 1L;
  private double minValue;
  private double maxValue;

  /**
   * Constructs a new RangeDomain.
   * @param domainName
   * @param minValue
   * @param maxValue
   */
  public RangeDomain(String domainName, double minValue, double maxValue) {
	// domainName is a field inherited from Domain.
	this.domainName = domainName;
    this.minValue = minValue;
    this.maxValue = maxValue;
  }
  
  public RangeDomain() {}

  /**
   * Gets the minimum value for this Range Domain.
   * @return minValue
   */
  public double getMinValue() {
    return minValue;
  }

  /**
   * Gets the maximum value for this Range Domain.
   * @return maxValue
   */
  public double getMaxValue() {
    return maxValue;
  }
  
  /**
   * Returns the String representation of the RangeDomain.
   */
  @Override
  public String toString() {
    return new StringBuilder("RangeDomain: ")
        .append("[ domainName:" ).append( domainName )
        .append( ", minValue:" )  .append( minValue )
        .append( ", maxValue:" )  .append(maxValue)
        .append(" ]")
        .toString();
  }
  
  /**
   * Constructs RangeDomain from JSON parser 
   * @param parser
   * @return the domain, or null if the parser is not at the start of an array
   */
  public static RangeDomain fromJson(JsonParser parser) throws Exception {
	  // The object is created before the check, but it is discarded when null is returned.
	  RangeDomain rangeDomain = new RangeDomain();
	  if(parser.getCurrentToken() != JsonToken.START_ARRAY)
		  return null;
	  // Expects the pair [min, max]. For example, [0, 100] gives minValue 0 and maxValue 100. An
	  // empty array leaves both at 0.0. Longer arrays are read two values at a time, so the last
	  // pair wins.
	  while(parser.nextToken() != JsonToken.END_ARRAY) {
		  rangeDomain.minValue = parser.getDoubleValue();
		  parser.nextToken();
		  rangeDomain.maxValue = parser.getDoubleValue();
	  }
	  return rangeDomain;
  }
}
