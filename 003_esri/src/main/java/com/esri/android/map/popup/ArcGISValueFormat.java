/*
 * Turns feature attribute values into display strings for popups. With field info, formatValue
 * resolves a coded-value domain first, then the feature-type id field, then an explicit field
 * format, then date fields. Without field info, the value is treated as a template whose {field}
 * placeholders are replaced by the feature's formatted attributes. getDomain prefers the feature
 * type's own domain, then the field's, then one built from the layer's types. The one-argument
 * formatValue does plain locale number and date formatting.
 */
package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.popup.PopupFieldInfo;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArcGISValueFormat {

	/**
	 * Shared by all instances, built once from the default locale when the class loads.
	 */
	private static final NumberFormat numberFormat = NumberFormat
			.getInstance(Locale.getDefault());

	static final DateFormat dateFormat = DateFormat.getDateInstance();

	private Popup popup;


	public ArcGISValueFormat(Popup popup) {
		this.popup = popup;
		
	}
	
	/**
	 * Formats values based on domain, format, type, and/or template settings.
	 * 
	 * @param value
	 *            the value to format.
	 * @param fieldInfo
	 *            the field info.
	 * @return a string representing the formatted value.
	 */  
	public String formatValue(Object value, PopupFieldInfo fieldInfo) {
		return formatValue(popup.mFeatureType, value, fieldInfo);
	}
	
	
	/**
	 * Formats values based on domain, format, type, and/or template settings.
	 * 
	 * @param  type
	 *            the feature type.
	 * @param  value
	 *            the value to format.
	 * @param fieldInfo
	 *            the field info.
	 * @return a string representing the formatted value.
	 */  
	public String formatValue(FeatureType type, Object value,
			PopupFieldInfo fieldInfo) {
		String formatedValue = null;
		// A null value gives an empty string here, while the one-argument overload returns null.
		if (value == null)
			return "";
		if (fieldInfo == null)
			formatedValue = replaceAttributePlaceholders(type, String.valueOf(value));
		else
			formatedValue = getCodedValueAndFormat(type, value, fieldInfo);

		return formatedValue;
	}

	protected String getCodedValueAndFormat(FeatureType type, Object value,
			PopupFieldInfo fieldInfo) {
		ArcGISPopupInfo arcGISPopupInfo = null;

		String formattedValue = "";
		if (value == null)
			return formattedValue;

		// Non-ArcGIS popup info is wrapped so that field, type and type-id lookups work the same
		// way.
		if (!(popup.popupInfo instanceof ArcGISPopupInfo)) {
			arcGISPopupInfo = new ArcGISPopupInfo(popup.popupInfo);
		} else {
			arcGISPopupInfo = (ArcGISPopupInfo) popup.popupInfo;
		}

		formattedValue = value.toString();
		boolean isFormatted = false;
		Field field = arcGISPopupInfo.getField(fieldInfo.getFieldName());
		Domain domain = getDomain(type, fieldInfo, field);
		// Coded values are keyed by the value's string form, so an Integer 3 finds code "3". An
		// unknown code shows the raw value.
		if (domain != null && domain instanceof CodedValueDomain) {
			CodedValueDomain cudeValueDomain = (CodedValueDomain) domain;
			formattedValue = cudeValueDomain.getCodedValues().get(
					String.valueOf(value));
			if (formattedValue == null)
				formattedValue = String.valueOf(value);

		} else {
			// For the type-id field the value is matched to a type. A type without templates
			// compares its id and returns the type name at once. Otherwise each template's
			// prototype value for this field, or the type id when absent, is compared and the
			// template name is used.
			if (fieldInfo.getFieldName().equals(arcGISPopupInfo.getTypeIdField())) {
				FeatureType[] types = arcGISPopupInfo.getTypes();
				if (types != null) {
					for (FeatureType t : types) {
						if (t.getTemplates() == null) {
							if (t.getId().equals(String.valueOf(value))) {
								return t.getName();
							}
						}
						else{
							for (FeatureTemplate template : t.getTemplates()) {
								if (template.getPrototype() != null) {
									Object typeValue = template.getPrototype().get(
										fieldInfo.getFieldName());
									if (typeValue == null)
										typeValue = t.getId();
									if (typeValue.equals(value)) {
										formattedValue = template.getName();
										// This break ends only the template loop, so a matching
										// template in a later type overwrites the name.
										break;
									}
								}
							}
						}
					}
				}
			} else {
				try {
					// A field format takes precedence over date handling. A ParseException leaves
					// the raw string and lets the date branch run.
					if (fieldInfo.getFormat() != null) {
						formattedValue = fieldInfo.getFormat().formattedValue(value);
						isFormatted = true;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// 50 is the date field type
				if (!isFormatted && field != null
						&& field.getFieldType() == 50) {
					Date date;
					// Numeric dates are epoch milliseconds shown with the default date format.
					// Other values go through DateFormat, which throws IllegalArgumentException
					// for types it cannot format, and the raw string is used instead.
					if (value instanceof Number) {
						date = new Date(((Number) value).longValue());
						formattedValue = formatValue(date);
					} else {
						try {
							formattedValue = formatValue(DateFormat.getDateInstance().format(
									value));
						} catch (IllegalArgumentException ex) {
							formattedValue = value.toString();
						}
					}
				}
			}
		}

		return formattedValue;
	}

	public Domain getDomain(FeatureType featureType, PopupFieldInfo fieldInfo,
			Field field) {
		ArcGISPopupInfo arcGISPopupInfo = null;
		if (!(popup.popupInfo instanceof ArcGISPopupInfo)) {
			arcGISPopupInfo = new ArcGISPopupInfo(popup.popupInfo);
		} else {
			arcGISPopupInfo = (ArcGISPopupInfo) popup.popupInfo;
		}

		Domain domain = null;

		String typeIdFieldName = arcGISPopupInfo.getTypeIdField();

		// A feature-type domain wins over the field's domain, except an InheritedDomain, which
		// defers to the field.
		if (featureType != null && featureType.getDomains() != null) {
			domain = featureType.getDomains().get(
					fieldInfo.getFieldName());
			if (domain instanceof InheritedDomain)
				domain = null;
		}

		if (domain == null && field != null) {
			domain = field.getDomain();
		}

		// For the type-id field with no domain, a coded-value domain is built that maps each named
		// type's id to its name, in type order. With no named types the result stays null.
		if (domain == null && typeIdFieldName != null
				&& typeIdFieldName.equals(fieldInfo.getFieldName())) {
			Map<String, String> codedValues = new LinkedHashMap<String, String>();
			FeatureType[] types = arcGISPopupInfo.getTypes();
			if (types != null) {
				for (FeatureType t : types) {
					if (t != null && t.getName() != null)
						codedValues.put(t.getId(), t.getName());
				}
			}

			if (codedValues.size() > 0)
				domain = new CodedValueDomain(fieldInfo.getFieldName(),
						codedValues);
		}

		return domain;
	}

	/**
	 * Replaces each {name} placeholder with the feature's attribute of that name, formatted
	 * through the matching popup field info (compared case-insensitively) when there is one. For
	 * example, "Parcel {ID}" with ID = 12 becomes "Parcel 12". A missing attribute becomes an
	 * empty string. With no feature or no attributes, the template is returned unchanged.
	 */
	String replaceAttributePlaceholders(FeatureType type, String title) {
		if (title == null)
			return title;
		boolean hasPlaceHolder = false;
		String replaced = title;

		// Matches "{", any run of characters other than "}", then "}"; braces cannot nest.
		Pattern p = Pattern.compile("\\{[^\\}]*\\}");
		Matcher m = p.matcher(title);

		if (popup.feature == null || popup.feature.getAttributes().isEmpty()) {
			return title;
		}
		while (m.find()) {
			hasPlaceHolder = true;
			String placeHolder = m.group();
			placeHolder = placeHolder.substring(1,
					placeHolder.indexOf("}"));

			Object value = popup.feature.getAttributeValue(placeHolder);
			if (value != null && popup.popupInfo instanceof ArcGISPopupInfo) {
				ArcGISPopupInfo arcGISPopupInfo = ((ArcGISPopupInfo) popup.popupInfo);
				Collection<PopupFieldInfo> popupFieldInfoList = arcGISPopupInfo
						.getFieldInfos().values();
				for (PopupFieldInfo info : popupFieldInfoList)
					if (info.getFieldName().equalsIgnoreCase(placeHolder)) {
						value = getCodedValueAndFormat(type, value, info);
						break;
					}
			}
			// The name is regex-quoted and the value replacement-quoted, so both are taken
			// literally, and every occurrence of the placeholder is replaced in one pass.
			String pat = String.format("\\{%1$s\\}", Pattern.quote(placeHolder));
			Matcher placeHolderMatcher = Pattern.compile(pat).matcher(replaced);

			String attrValue;
			if (value == null)
				attrValue = "";
			else
				attrValue = Matcher.quoteReplacement(value.toString());
			replaced = placeHolderMatcher.replaceAll(attrValue);
		}

		return hasPlaceHolder ? replaced : title;
	}

	/**
	 * Numbers use the shared locale number format, e.g. 1234567.5 becomes "1,234,567.5" in an
	 * English locale. Integer is widened to long first, dates use the shared date format, and
	 * anything else uses toString().
	 */
	public String formatValue(Object value) {
		if (value == null) {
			return null;
		}

		if (value instanceof Double) {
			return numberFormat.format(((Double) value).doubleValue());
		} else if (value instanceof Long) {
			return numberFormat.format(((Long) value).longValue());
		} else if (value instanceof Integer) {
			return numberFormat.format(((Integer) value).longValue());
		} else if (value instanceof Float) {
			return numberFormat.format(((Float) value).doubleValue());
		}

		else if (value instanceof Date)
			return dateFormat.format(value);
		else
			return value.toString();
	}
}
