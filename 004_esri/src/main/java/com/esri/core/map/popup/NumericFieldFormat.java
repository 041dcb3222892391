package com.esri.core.map.popup;

import java.text.NumberFormat;

/**
* Specifies how numeric field attributes are formatted. A NumericFieldFormat object can be applied to a long, int, double, or float field type.
*
*/
public class NumericFieldFormat extends PopupFormatValue {

	NumberFormat numberFormat = null;

/**
 * Constructs a NumericFieldFormat with the default number format of the current locale.
 */
	public NumericFieldFormat() {
		// Takes the default locale at the moment of construction.
		numberFormat = NumberFormat.getInstance();
	}

	/**
	 * Constructs a NumericFieldFormat with specified grouping and number of fraction digits.
	 * 
	 * @param fractionDigits number of remainder digits to the right of the decimal separator.
	 * @param grouping boolean value specifying if grouping is enabled, meaning use the thousand separator in the
	 *            representation of a numerical value.
	 */
	public NumericFieldFormat(int fractionDigits, boolean grouping) {
		this();
		numberFormat.setGroupingUsed(grouping);
		numberFormat.setMaximumFractionDigits(fractionDigits);
		// Minimum equals maximum, so output always has exactly fractionDigits decimals. For
		// example, with 2, the value 5 prints as 5.00.
		numberFormat.setMinimumFractionDigits(fractionDigits);
	}

	/**
	 * Returns number of remainder digits to the right of the decimal separator.
	 * 
	 * @return number of remainder digits to the right of the decimal separator.
	 */
	public int getFractionDigits() {
		return numberFormat.getMaximumFractionDigits();
	}

	/**
	 * Sets number of digits to the right of the decimal separator.
	 * 
	 * @param fractionDigits number of digits to the right of the decimal separator.
	 */
	public void setFractionDigits(int fractionDigits) {
		numberFormat.setMaximumFractionDigits(fractionDigits);
		numberFormat.setMinimumFractionDigits(fractionDigits);
	}

	/**
	 * Returns a value specifying grouping.
	 * 
	 * @return a value specifying grouping.
	 */
	public boolean isGroupingEnabled() {
		return numberFormat.isGroupingUsed();
	}

	/**
	 * Sets grouping.
	 * 
	 * @param enabled true to use thousand separator otherwise no separators.
	 */
	public void setGroupingEnabled(boolean enabled) {
		numberFormat.setGroupingUsed(enabled);
	}

	@Override
	public String formattedValue(Object value) {
		// Null and non-numeric values come back as their String.valueOf text, which is "null" for
		// null.
		if (!(value instanceof Number)) {
			return String.valueOf(value);
		}
		Number n = (Number) value;
		// Integral non-Double values, such as an Integer, a Long or a Float like 2.0f, use the
		// long overload so that large longs keep every digit. Doubles always take the double path.
		if (!(value instanceof Double) && (n.doubleValue() == n.longValue())) {
			return numberFormat.format(n.longValue());
		}
		return numberFormat.format(n.doubleValue());
	}
}
