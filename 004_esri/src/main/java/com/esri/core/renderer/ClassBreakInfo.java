package com.esri.core.renderer;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A class that contains information for class breaks. This is
 * used as a input parameter to the ClassBreaksRenderer object.
 */
public final class ClassBreakInfo {

	private Symbol symbol;
    private double maximum;
    private double minimum;
    /**
     * True only for breaks built from explicit bounds; toJson writes classMinValue only for those.
     */
    private boolean hasBounds;
    String label ;
    String description;
    
    /**
     * Creates a ClassBreakInfo using the maximum, minimum rendering values and a symbol.
     * @param minimum the lower bound of the break
     * @param maximum the upper bound of the break
     * @param renderingSymbol the symbol for this break
     */
    public ClassBreakInfo(double minimum, double maximum, Symbol renderingSymbol) {
        this.label = null;
        this.description = null;
        this.symbol = renderingSymbol;
        this.minimum = Double.NaN;
        this.minimum = minimum;
        this.maximum = maximum;
        this.hasBounds = true;
    }
    
    /**
     * Creates a ClassBreakInfo using a JSON representation
     * @param json JSON node that represents a ClassBreakInfo
     * @param dblPrevMax minimum to use when the node has no classMinValue
     */
    public ClassBreakInfo(JsonNode json, double dblPrevMax)
    {
    	// A break read from JSON has bounds of its own only when classMinValue is present. When
    	// it is absent, its minimum is the maximum passed in from the previous break.
    	this.hasBounds = false;
    	this.minimum = Double.NaN;
        //Use json value if possible
    	JsonNode jsonTmp;
    	jsonTmp = json.get("classMinValue");
    	if (jsonTmp!=null){
    		this.minimum = jsonTmp.getDoubleValue();
    		this.hasBounds = true;
    	}
    	else{
    		this.minimum = dblPrevMax;
    	}
    	// Without classMaxValue, the maximum stays at 0.
    	jsonTmp = json.get("classMaxValue");
    	if (jsonTmp!=null){
    		this.maximum = jsonTmp.getDoubleValue();
    	}
    	jsonTmp = json.get("label");
    	if (jsonTmp!=null){
    		this.label = jsonTmp.getTextValue();
    	}
    	else{
    		this.label = null;
    	}
    	jsonTmp = json.get("description");
    	if (jsonTmp!=null){
    		this.description = jsonTmp.getTextValue();
    	}
    	else{
    		this.description = null;
    	}
    	jsonTmp = json.get("symbol");
    	if (jsonTmp!=null){
    		this.symbol = SymbolFactory.create(jsonTmp);
    	}
    	else{
    		this.symbol = null;
    	}
    }
    
    /**
     * Equality uses only the minimum and maximum, so symbol, label and description are ignored,
     * and removeBreak matches by range.
     */
    @Override
    public int hashCode(){
    	return new String(this.minimum + "+" + this.maximum).hashCode();
    }
    
    @Override
    public boolean equals(Object obj){
    	boolean equal = false;
    	if (obj != null && obj instanceof ClassBreakInfo) {
    		ClassBreakInfo bi = (ClassBreakInfo)obj;
    		equal = (this.getMinimum() == bi.getMinimum() && this.getMaximum() == bi.getMaximum());
    	}
    	return equal;
    }
    
    /**
     * Returns the minimum break
     * @return double
     */
    public double getMinimum(){
    	return minimum;
    }
    
    /** 
     * Returns the maximum break
     * @return double 
     */
    public double getMaximum(){
    	return maximum;
    }
    
    /** 
     * Returns the rendering symbol for this break
     * @return Symbol 
     */
    public Symbol getSymbol(){
    	return symbol;
    }
    
    /**
     * @return Returns the label.
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Returns a JSON representation of ClassBreakInfo
     * @return ClassBreakInfo in JSON format
     * @throws Exception
     */
    public String toJson() throws Exception {
		StringWriter sw = new StringWriter();
        JsonGenerator json = JsonHelper.createGenerator(sw);
		json.writeStartObject();
			// Breaks read from JSON without classMinValue omit it, so reading the output back rebuilds their
			// minimums from the previous maximum.
			if (!Double.isNaN(minimum) && hasBounds)
				json.writeNumberField("classMinValue", minimum);
			json.writeNumberField("classMaxValue", maximum);
			// The label and description are written even when null.
			json.writeStringField("label", label);
			json.writeStringField("description", description);
			if(symbol!=null){
				json.writeFieldName("symbol");
				// writeRaw bypasses the generator's separator handling, so the colon after the
				// field name is written by hand.
				json.writeRaw(':');
				json.writeRaw(symbol.toJson());
			}
		json.writeEndObject();
		json.close();
		return sw.toString();

	}

    @Override
    public String toString() {
        return "ClassBreakInfo [Label=" + label + ", " + this.minimum + " to " + this.maximum + ", Symbol="
                + symbol + "]";
    }
}
