package com.esri.core.renderer;

import com.esri.android.io.JsonNodeReader;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.CommonUtil;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * 
 * Class that defines the symbol for each range of data values defined by the
 * classes in the classification (based on attribute value) renderer.
 * <p>
 * Each range is defined by a ClassBreak in the TreeMap, keyed by its class
 * max value.
 * <p>
 * Graphics that have no value for the field get the default symbol.
 */
public class ClassBreaksRenderer implements Renderer<Graphic> {

	private static final long serialVersionUID = 1L;
	public final static String TYPE = "classBreaks";
	String field;
	double minValue;
	/**
	 * Breaks are keyed by classMaxValue and kept in ascending order, which lets getSymbol pick the
	 * smallest upper bound that covers a value. Two breaks with the same max value cannot coexist;
	 * the later one replaces the earlier.
	 */
	TreeMap<Double, ClassBreak> classBreakInfos = new TreeMap<Double, ClassBreak>();
	
	Symbol defaultSymbol = null;

	public ClassBreaksRenderer() {

	}

	public ClassBreaksRenderer(JsonNode node) throws Exception {
		if (node == null) {
			return;
		}

		JsonNode child = node.get("field");
		if (child != null && !child.isNull()) {
			field = child.getTextValue();
		}

		child = node.get("minValue");
		if (child != null && !child.isNull()) {
			minValue = child.getDoubleValue();
		}

		child = node.get("defaultSymbol");
		if (child != null && !child.isNull()) {
			defaultSymbol = JsonNodeReader.readSymbol(child);
		}

		child = node.get("classBreakInfos");
		if (child != null && !child.isNull()) {
			if (child.isArray()) {
				Iterator<JsonNode> infosNode = child.iterator();
				while (infosNode.hasNext()) {
					JsonNode classBreakNode = infosNode.next();
					ClassBreak classBreak = new ClassBreak(classBreakNode);
					// A break whose JSON has no classMaxValue is stored under 0.
					classBreakInfos.put(classBreak.classMaxValue, classBreak);
				}
			}
		}
	}

	@Override
	public com.esri.core.symbol.Symbol getSymbol(
			com.esri.core.map.Graphic graphic) {
		Object obj = graphic.getAttributeValue(field);
		if (obj != null) {
			// The attribute is parsed from its string form, so a non-numeric value throws
			// NumberFormatException.
			Double value = Double.valueOf(obj.toString());
			// tailMap holds the keys >= value, so its first key is the break that covers the
			// value. With breaks at 10, 20 and 30, a value of 15 or 20 picks 20, and 35 finds no
			// break and gets defaultSymbol. This lookup does not consult minValue.
			SortedMap<Double, ClassBreak> map = classBreakInfos.tailMap(value);
			ClassBreak classbreak = null;
			if (map != null && !map.isEmpty()) {
				classbreak = classBreakInfos.get(map.firstKey());
			}
			return (classbreak != null) ? classbreak.getSymbol() : defaultSymbol;
		}
		return defaultSymbol;
	}

	/**
	 * 
	 * Gets the field.
	 * <p>
	 * 
	 * Field used to classify the data.
	 * 
	 * @return the field
	 */
	public String getField() {
		return field;
	}

	/**
	 * 
	 * Sets the field.
	 * <p>
	 * 
	 * Field used to classify the data.
	 * 
	 * @param field
	 *            the string to use for this field
	 */
	public void setField(String field) {
		this.field = field;
	}

	/**
	 * 
	 * Gets the minimum value.
	 * <p>
	 * 
	 * Minimum data value to use in the classification.
	 * 
	 * @return the minimum value
	 */
	public double getMinValue() {
		return minValue;
	}

	/**
	 * Sets the minimum value.
	 * <p>
	 * 
	 * Minimum data value to use in the classification.
	 * 
	 * @param minValue
	 *            the number to use for the minimum value
	 */
	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	/**
	 * 
	 * Gets the class breaks infos.
	 * <p>
	 * 
	 * Each ClassBreak defines the range boundary(ies) and a symbol for each
	 * range.
	 * 
	 * @return the map of ClassBreaks keyed by the max value
	 */
	public TreeMap<Double, ClassBreak> getClassBreakInfos() {
		// Returns the live map, so changes made through it change symbol lookup.
		return classBreakInfos;
	}

	/**
	 * 
	 * Sets the class breaks infos.
	 * <p>
	 * 
	 * Each ClassBreak defines the range boundary(ies) and a symbol for each
	 * range.
	 * 
	 * @param classBreakInfos
	 *            map of ClassBreaks to use for this layer
	 */
	public void setClassBreakInfos(TreeMap<Double, ClassBreak> classBreakInfos) {
		// Keys in a supplied map must match each break's classMaxValue, because add and remove
		// look breaks up by that value.
		this.classBreakInfos = classBreakInfos;
	}

	/**
	 * Adds a ClassBreak to the classBreakInfos map.
	 * 
	 * @param classbreak
	 *            the ClassBreak to add to the map
	 * @return <code>true</code> if this ClassBreak replaced one with the same
	 *         max value, or <code>false</code> otherwise or if the ClassBreak
	 *         was <code>null</code>.
	 */
	public boolean addClassBreak(ClassBreak classbreak) {
		if (classbreak != null) {
			// The key is taken at insert time. Changing the break's classMaxValue afterwards
			// leaves it under the old key.
			return classBreakInfos.put(classbreak.classMaxValue, classbreak) != null;
		}
		return false;
	}

	/**
	 * Removes a ClassBreak from the classBreakInfos map.
	 * 
	 * @param classbreak
	 *            the ClassBreak to remove from the map
	 * @return <code>true</code> if this ClassBreak was removed, or
	 *         <code>false</code> if the ClassBreak was <code>null</code>.
	 */
	public boolean removeClassBreak(ClassBreak classbreak) {
		if (classbreak != null) {
			// Removal is by max value, so it removes whatever break is stored under that key, not
			// only this instance.
			return classBreakInfos.remove(classbreak.classMaxValue) != null;
		}
		return false;
	}

	/**
	 * returns a string representing this object in JSON format
	 * 
	 * @return a string representing this object in JSON format
	 * @exclude
	 */
	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = CommonUtil.createJsonGenerator(writer);
		jg.writeStartObject();
		CommonUtil.writeStringField(jg, "type", TYPE);
		jg.writeStringField("field", field);
		jg.writeNumberField("minValue", minValue);

		jg.writeFieldName("classBreakInfos");
		jg.writeStartArray();

		// Breaks are written as raw JSON, so the commas between them are inserted by hand. They
		// come out in ascending max-value order.
		boolean first = true;
		Collection<ClassBreak> cbs = classBreakInfos.values();
		for (ClassBreak cb : cbs) {
			if (!first)
				jg.writeRaw(",");
			else
				first = false;

			jg.writeRaw(cb.toJson());
		}
		jg.writeEndArray();
		if (defaultSymbol != null) {
			jg.writeFieldName("defaultSymbol");
			jg.writeRaw(':');
			jg.writeRaw(defaultSymbol.toJson());
		}
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	/**
	 * 
	 * Get a list of template for this class
	 * 
	 * @param geomtyType the geometry type
	 * 
	 * @return the list of templates
	 */
	public List<FeatureTemplate> toTemplates(Geometry.Type geomtyType) {
		List<FeatureTemplate> list = new ArrayList<FeatureTemplate>();
		FeatureTemplate.DRAWING_TOOL drawingTool = com.esri.core.internal.util.CommonUtil
				.toDrawingTool(geomtyType);
		// Produces exactly one template however many breaks exist, and its attributes are empty.
		FeatureTemplate template = new FeatureTemplate(field, TYPE,
				new HashMap<String, Object>(), // empty attributes
				drawingTool);
		list.add(template);

		return list;
	}
	
	/**
	 * Gets the default symbol.
	 * 
	 * @return the default symbol
	 */	
	public Symbol getDefaultSymbol() {
		return defaultSymbol;
	}	

	/**
	 * Sets the default symbol.
	 * 
	 * @param defaultSymbol the default symbol
	 */
	public void setDefaultSymbol(Symbol defaultSymbol) {
		this.defaultSymbol = defaultSymbol;
	}	
	
}
