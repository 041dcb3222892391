package com.esri.core.map.popup;

/**
 * The value of a chart media item: the fields whose values are charted and the field that
 * normalizes them.
 */
public class PopupChartMediaValue extends PopupMediaValue
{
	String[] fields;
	String normalizeField;

	@Override
	public VALUE_TYPE getType() {
		return VALUE_TYPE.CHART;
	}

	public String[] getFields() {
		return fields;
	}

	public String getNormalizeField() {
		return normalizeField;
	}
}
