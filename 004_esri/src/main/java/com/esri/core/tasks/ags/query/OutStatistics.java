/*
 * Describes one output statistic of a query: the statistic to compute, the field it runs over, and
 * the name given to the result field. Values are set only in the constructor. Type's toString
 * gives the lower-case text the service uses, so AVG prints "avg".
 */
package com.esri.core.tasks.ags.query;

import java.io.Serializable;

/** One statistic a query computes over a field: {statisticType, onStatisticField, outStatisticFieldName}. */
public class OutStatistics implements Serializable {
  private static final long serialVersionUID = 1L;

  public static enum Type {
    /**
     * Each constant's wire text is its own name in lower case; for example STDDEV is "stddev" and
     * VAR is "var".
     */
    COUNT("count"), SUM("sum"), MIN("min"), MAX("max"), AVG("avg"), STDDEV("stddev"), VAR("var");

    private final String value;

    private Type(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private Type statisticType;
  private String onStatisticField;
  private String outStatisticFieldName;

  public OutStatistics(Type statisticType, String onStatisticField, String outStatisticFieldName) {
    this.statisticType = statisticType;
    this.onStatisticField = onStatisticField;
    this.outStatisticFieldName = outStatisticFieldName;
  }

  public Type getStatisticType() {
    return statisticType;
  }

  public String getOnStatisticField() {
    return onStatisticField;
  }

  public String getOutStatisticFieldName() {
    return outStatisticFieldName;
  }
}
