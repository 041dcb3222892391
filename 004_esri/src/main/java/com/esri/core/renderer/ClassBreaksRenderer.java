package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.FeatureTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A renderer based upon a classification of a set of values.
 * For each range of a field's values, a symbol is associated.
 */
public final class ClassBreaksRenderer extends BaseRenderer {

    private static final String JSON_KEY_DEFAULT_LABEL = "defaultLabel";
    private static final String JSON_KEY_CLASS_BREAK_INFOS = "classBreakInfos";
    private static final String JSON_KEY_DEFAULT_SYMBOL = "defaultSymbol";
    private static final String JSON_KEY_MIN_VALUE = "minValue";
    private static final String JSON_KEY_NORMALIZATION_TOTAL = "normalizationTotal";
    private static final String JSON_KEY_NORMALIZATION_FIELD = "normalizationField";
    private static final String JSON_KEY_NORMALIZATION_TYPE = "normalizationType";
    private static final String JSON_KEY_FIELD = "field";

    private static final long serialVersionUID = 1L;

    private String attributeName;
    private Symbol defaultSymbol;
    public static final String TYPE = "classBreaks";
    /**
     * The list is synchronized, but iteration must also lock on the list itself, as findBreak and
     * getClassBreaks do.
     */
    List<ClassBreakInfo> classBreaks = Collections.synchronizedList(new ArrayList<ClassBreakInfo>());
    private double minimumValue;
    /**
     * Running maximum while parsing. It starts at minValue, or at 0 if minValue is absent, and
     * becomes the minimum of any break that lacks classMinValue.
     */
    private double previousMaximum;
    private String defaultLabel;
    private NormalizationType normalizationType = NormalizationType.None;
    private String normalizationField;
    private double normalizationTotal;

    /**
     * Creates an empty ClassBreaksRenderer
     */
    public ClassBreaksRenderer() {
    }

    /**
     * Creates a ClassBreaksRenderer using a default symbol and an attribute name.
     * The attribute name is set to the NUMERIC field name of the attributes
     * that drive the ClassBreaksRenderer. Add break values using {@link #addBreak(ClassBreakInfo)}.
     * @param defaultSymbol Must not be null. Takes care of form, color (fill, line) and size.
     * @param attributeName Not null and must exist as an attribute name in the feature layer.
     */
 public ClassBreaksRenderer(Symbol defaultSymbol, String attributeName) {
        this.attributeName = attributeName;
        this.defaultSymbol = defaultSymbol;
    }

    /**
     * Create a ClassBreaksRenderer from a JSON representation
     *
     * @param json JSON representation of ClassBreaksRenderer
     * @throws Exception
     */
     public ClassBreaksRenderer(JsonNode json) throws Exception {
        super(json);

        if (json == null) {
            return;
        }

        JsonNode field = json.get(JSON_KEY_FIELD);
        if ((field != null) && (!field.isNull())) {
            attributeName = field.getTextValue();
        }

        JsonNode normalizationType = json.get(JSON_KEY_NORMALIZATION_TYPE);
        if ((normalizationType != null) && (!normalizationType.isNull())) {
            this.normalizationType = NormalizationType.fromString(normalizationType.getTextValue());
        }

        JsonNode normalizationField = json.get(JSON_KEY_NORMALIZATION_FIELD);
        if ((normalizationField != null) && (!normalizationField.isNull())) {
            this.normalizationField = normalizationField.getTextValue();
        }

        JsonNode normalizationTotal = json.get(JSON_KEY_NORMALIZATION_TOTAL);
        if ((normalizationTotal != null) && (!normalizationTotal.isNull())) {
            this.normalizationTotal = normalizationTotal.getDoubleValue();
        }

        JsonNode minimumValue = json.get(JSON_KEY_MIN_VALUE);
        if ((minimumValue != null) && (!minimumValue.isNull())) {
            this.minimumValue = minimumValue.getDoubleValue();
            previousMaximum = this.minimumValue;
        }

        JsonNode defaultSymbol = json.get(JSON_KEY_DEFAULT_SYMBOL);
        if ((defaultSymbol != null) && (!defaultSymbol.isNull())) {
            this.defaultSymbol = SymbolFactory.create(defaultSymbol);
        }

        JsonNode defaultLabel = json.get(JSON_KEY_DEFAULT_LABEL);
        if ((defaultLabel != null) && (!defaultLabel.isNull())) {
            this.defaultLabel = defaultLabel.getTextValue();
        }

        JsonNode classBreakInfos = json.get(JSON_KEY_CLASS_BREAK_INFOS);

        if ((classBreakInfos != null) && (!classBreakInfos.isNull()) && (classBreakInfos.isArray())) {
            for (JsonNode classBreakInfo : classBreakInfos) {
                // Each break reads the previous maximum before it is updated. For example,
                // minValue 0 and maxima 10 and 20 give ranges 0..10 and 10..20.
                ClassBreakInfo breakInfo = new ClassBreakInfo(classBreakInfo, this.previousMaximum);
                this.previousMaximum = breakInfo.getMaximum();
                classBreaks.add(breakInfo);
            }
        }
    }

    /**
     * Adds a class break by {@link ClassBreakInfo}, which is a break value and an associated symbol.
     * @param cbi Not null. Object of type {@link ClassBreakInfo}
     */
    public void addBreak(ClassBreakInfo cbi) {
        // The break is rebuilt from its range and symbol, so label and description are dropped,
        // the stored copy counts as having bounds, and the range check below applies.
        addBreak(cbi.getMinimum(), cbi.getMaximum(), cbi.getSymbol());
    }

    /**
     * Adds a class break as an individual minimum value, maximum value and symbol.
     * @param minimumValue Must be less than the maximumValue
     * @param maximumValue Must be greater than the minimumValue
     * @param renderingSymbol Not null. Takes care of form, color (fill, line) and size.
     */
    public void addBreak(double minimumValue, double maximumValue, Symbol renderingSymbol) {
        // Equal bounds are rejected too, for example 5..5.
        if (minimumValue >= maximumValue)
        {
            throw new IllegalArgumentException("Invalid range");
        }
        
        classBreaks.add(new ClassBreakInfo(minimumValue, maximumValue, renderingSymbol));
    }

    /**
     * Removes the specified break 
     * @param cbi the break to remove
     */
    public void removeBreak(ClassBreakInfo cbi) {
        // Removes the first break with the same minimum and maximum, whatever its symbol.
        classBreaks.remove(cbi);
    }

    /**
     * Gets the correct symbol to be rendered for a particular Feature, based on Feature's attribute value.
     * @param feature for which a symbol is needed.
     * @return the Symbol for the given Feature graphic.
     * @see com.esri.core.renderer.Renderer#getSymbol(com.esri.core.map.Feature)
     */
    @Override
    public Symbol getSymbol(Feature feature) {
        // The default symbol is returned when the attribute is null, does not parse as a number,
        // or falls in no break.
        Symbol result = defaultSymbol;
        Object val = feature.getAttributeValue(attributeName);

        if (val != null) {
            try {
                // The value is parsed from its string form, so numeric attributes and numeric text
                // both work.
                double dblVal = Double.parseDouble(val.toString());

                switch (getNormalizationType()) {
                case ByLog:
                    // log10 of 0 gives -Infinity, and of a negative value gives NaN. A NaN matches
                    // no break and gets the default symbol.
                    dblVal = Math.log10(dblVal);
                    break;
                case ByField:
                    Object valNorm = feature.getAttributeValue(getNormalizationField());
                    // A null normalization value leaves the raw value unchanged; a zero value
                    // yields Infinity or NaN.
                    if (valNorm != null) {
                        double dblValNorm = Double.parseDouble(valNorm.toString());
                        dblVal = dblVal / dblValNorm;
                    }
                    break;
                case ByPercentOfTotal:
                    // For example, 25 out of a total of 200 gives 12.5.
                    dblVal = (dblVal / getNormalizationTotal()) * 100;
                    break;
                case None:
                default:
                    break;
                }

                ClassBreakInfo info = findBreak(dblVal);

                if (info != null) {
                    result = info.getSymbol();
                }
            } catch (NumberFormatException nfe) {
            }
        }

        return result;
    }

    /**
     * Returns the first break in list order whose range holds the value. Ranges are half-open, but
     * either bound also matches within 1e-14, so with breaks 0..10 and 10..20 the value 10 picks
     * the first.
     */
    private ClassBreakInfo findBreak(double value) {
        ClassBreakInfo info = null;
        synchronized (classBreaks) {
            for (ClassBreakInfo break1 : classBreaks) {
                if (value >= break1.getMinimum() && value < break1.getMaximum() || valuesMatch(value, break1.getMinimum())
                        || valuesMatch(value, break1.getMaximum())) {
                    info = break1;
                    break;
                }
            }
        }
        return info;
    }

    private static boolean valuesMatch(double value1, double value2){
        // The tolerance is absolute. Where adjacent doubles are more than 1e-14 apart, for example
        // around 1000, it amounts to exact equality.
        return Math.abs(value1 - value2) < 1e-14;
    }

    /**
     * Gets the name of the field that will be used to do the classification. This field must be a numeric field.
     * @return the name of the field that will be used to do the classification.
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Sets the name of the field that will be used to do the classification. This field must be a numeric field.
     * @param attributeName that will be used to do the classification.
     */
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
     * Returns the minimum value to be matched to graphic where no class break can be found.
     * @return the minimum value to be matched to graphic where no class break can be found.
     */
    public double getMinimumValue() {
        return minimumValue;
    }

    /**
     * Sets the minimum value to be matched to graphic where no class break can be found.
     * @param minimumValue to be matched to graphic where no class break can be found.
     */
    public void setMinimumValue(double minimumValue) {
        this.minimumValue = minimumValue;
    }

    /**
     * Sets the default label.
     * @param defaultLabel the default label
     */
    public void setDefaultLabel(String defaultLabel) {
        this.defaultLabel = defaultLabel;
    }

    /**
     * Returns the default label.
     * @return String
     */
    public String getDefaultLabel() {
        return this.defaultLabel;
    }

    /**
     * Sets the symbol to be used when a match of attribute's field to any class break can't be found.
     * @param defaultSymbol Not null
     */
    public void setDefaultSymbol(Symbol defaultSymbol) {
        this.defaultSymbol = defaultSymbol;
    }
    
    /** 
     * Gets the symbol to be used when a match of the field attribute to any class break can't be found.
     * @return Symbol 
     */
    public Symbol getDefaultSymbol() {
        return this.defaultSymbol;
    }

    /** One template a class break, whose features take the break's lowest value. */
    public List<FeatureTemplate> toTemplates(Geometry.Type geometryType) {
        List<FeatureTemplate> templates = new ArrayList<FeatureTemplate>();
        for (ClassBreakInfo info : getClassBreaks()) {
            Map<String, Object> prototype = new HashMap<String, Object>();
            prototype.put(attributeName, info.getMinimum());
            templates.add(new FeatureTemplate(info.getLabel() == null ? "" : info.getLabel(),
                info.getDescription() == null ? "" : info.getDescription(), prototype,
                JsonUtil.geometryTypeToDrawingtool(geometryType)));
        }
        return templates;
    }

    /**
     * Returns an ArrayList of ClassBreakInfo objects that represent ClassBreaksRenderer.
     * @return ArrayList<ClassBreakInfo>
     */
    public ArrayList<ClassBreakInfo> getClassBreaks() {
        // The copy is taken under the list lock. Changing it does not change the renderer, though
        // the break objects are shared.
        ArrayList<ClassBreakInfo> classBreaks1 = new ArrayList<ClassBreakInfo>();

        synchronized (classBreaks) {
            for (ClassBreakInfo c : classBreaks) {
                classBreaks1.add(c);
            }
        }
        return classBreaks1;
    }

    public void setNormalizeType(NormalizationType normalizeType) {
        this.normalizationType = normalizeType;
    }

    public NormalizationType getNormalizationType() {
        return normalizationType;
    }

    public void setNormalizeField(String normalizeField) {
        this.normalizationField = normalizeField;
    }

    public String getNormalizationField() {
        return this.normalizationField;
    }

    public void setNormalizeTotal(double normalizeTotal) {
        this.normalizationTotal = normalizeTotal;
    }

    public double getNormalizationTotal() {
        return normalizationTotal;
    }

    /**
     * Reports an overlap when some break's minimum falls inside more than one break, counting
     * itself. Breaks 0..10 and 5..15 overlap at 5; adjacent breaks 0..10 and 10..20 do not; two
     * identical breaks do.
     */
    public boolean hasOverlaps() {
        boolean result = false;
       
        synchronized (classBreaks) {
        Iterator<ClassBreakInfo> iter = classBreaks.iterator();
        
        
        while(iter.hasNext()) {
            ClassBreakInfo cbi = iter.next();
            double val = cbi.getMinimum();
            int count = 0;

            synchronized (classBreaks) {
                for (ClassBreakInfo cbi1 : classBreaks) {
                    if ((val >= cbi1.getMinimum() && val < cbi1.getMaximum()) || valuesMatch(val, cbi1.getMinimum())) {
                        count++;
                    }
                }
            }

            if (count > 1) {
                result = true;
                break;
            }
        }
        }

        return result;
    }

    public void removeAll()
    {
    	this.classBreaks.clear();
    }
    
    @Override
    protected void toJson(JsonGenerator json) throws Exception {
        super.toJson(json);

        json.writeStringField(JSON_KEY_FIELD, attributeName);

        // The normalization field and total are each written only for the type that uses them.
        if (normalizationType != NormalizationType.None) {
            json.writeStringField(JSON_KEY_NORMALIZATION_TYPE, this.normalizationType.getValue());

            if (this.normalizationType == NormalizationType.ByField) {
                json.writeStringField(JSON_KEY_NORMALIZATION_FIELD, this.normalizationField);
            } else if (this.normalizationType == NormalizationType.ByPercentOfTotal) {
                json.writeNumberField(JSON_KEY_NORMALIZATION_TOTAL, this.normalizationTotal);
            }
        }

        // Always written, even when never set, in which case it is 0.
        json.writeNumberField(JSON_KEY_MIN_VALUE, minimumValue);

        if (defaultSymbol != null) {
            json.writeFieldName(JSON_KEY_DEFAULT_SYMBOL);
            // The symbol JSON is inserted unchanged, as is each break's JSON below.
            json.writeRawValue(defaultSymbol.toJson());
        }

        // An empty label is treated like null and omitted.
        if ((this.defaultLabel != null) && (this.defaultLabel.length() > 0)) {
            json.writeStringField(JSON_KEY_DEFAULT_LABEL, this.defaultLabel);
        }

        json.writeArrayFieldStart(JSON_KEY_CLASS_BREAK_INFOS);
        for (ClassBreakInfo breakInfo : getClassBreaks()) {
            json.writeRawValue(breakInfo.toJson());
        }
        json.writeEndArray();
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "ClassBreaksRenderer [Breaks List=" + classBreaks + "]";
    }
}
