/*
 * Reads a dictionary renderer's settings from JSON and writes them back, on top of the rotation
 * fields handled by BaseRenderer. Each key in the JSON replaces its default only when the key is
 * present, and absent keys keep the field initializers. Symbol lookup ignores the feature's
 * attributes entirely.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.map.Feature;
import com.esri.core.symbol.MultiLayerSymbol;
import com.esri.core.symbol.Symbol;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public final class DictionaryRenderer extends BaseRenderer {

private static final long serialVersionUID = 1L;
public static final String TYPE = "dictionary";
	
	/**
	 * description, dictionaryType and field have no setters, so only the JSON constructor can give
	 * them values.
	 */
	private String description = null;
	private String dictionaryType = null;
	private String field = null;
	private double symbolScaleFactor = 1D;
	private boolean labelsVisible = true;
	/**
	 * These defaults apply when the JSON omits minLabelScale or maxLabelScale; getLabelMinScale
	 * and getLabelMaxScale expose them.
	 */
	private double minLabelScale = 10000000;
	private double maxLabelScale = 0;
	
    /**
     * The only constructor here, and it is protected; a null tree leaves every default in place,
     * after the base constructor has done the same for rotation.
     */
    protected DictionaryRenderer(JsonNode json) throws Exception {
        super(json);

        if (json == null) {
            return;
        }

		JsonNode jsonDescription = json.get("description");
		if (jsonDescription != null)
			this.description = jsonDescription.getTextValue();

		JsonNode jsonDictionaryType = json.get("dictionaryType");
		if (jsonDictionaryType != null)
			this.dictionaryType = jsonDictionaryType.getTextValue();

		JsonNode jsonField = json.get("field");
		if (jsonField != null)
			this.field = jsonField.getTextValue();

		JsonNode jsonSymbolScaleFactor = json.get("symbolScaleFactor");
			// Only a missing key is skipped, so a key that is present replaces the default with
			// whatever getDoubleValue returns for its node.
			if( jsonSymbolScaleFactor!= null)
			this.symbolScaleFactor = jsonSymbolScaleFactor.getDoubleValue();

		JsonNode jsonLabelsVisible = json.get("labelsVisible");
		if (jsonLabelsVisible != null)
			this.labelsVisible = jsonLabelsVisible.getBooleanValue();

		JsonNode jsonMinLabelScale = json.get("minLabelScale");
		if (jsonMinLabelScale != null)
			this.minLabelScale = jsonMinLabelScale.getDoubleValue();

		JsonNode jsonMaxLabelScale = json.get("maxLabelScale");
		if (jsonMaxLabelScale != null)
			this.maxLabelScale = jsonMaxLabelScale.getDoubleValue();

    }

	@Override
	public Symbol getSymbol(Feature feature) {
		// Always returns an empty multi-layer symbol.
		return new MultiLayerSymbol(null);
	}

	@Override
	protected void toJson(JsonGenerator json) throws Exception {
		// Base fields, type and rotation, come first; then all seven dictionary fields are passed
		// to JsonHelper.writeField every time, even when they still hold their defaults.
		super.toJson(json);
		JsonHelper.writeField(json, "description", this.description);
		JsonHelper.writeField(json, "dictionaryType", this.dictionaryType);
		JsonHelper.writeField(json, "field", this.field);
		JsonHelper.writeField(json, "symbolScaleFactor", this.symbolScaleFactor, 2);
		JsonHelper.writeField(json, "labelsVisible", this.labelsVisible);
		JsonHelper.writeField(json, "minLabelScale", this.minLabelScale, 2);
		JsonHelper.writeField(json, "maxLabelScale", this.maxLabelScale, 2);
	}

	public double getLabelMaxScale() {
		return this.maxLabelScale;
	}

	public void setLabelMaxScale(double maxScale) {
		this.maxLabelScale = maxScale;
	}

	public double getLabelMinScale() {
		return this.minLabelScale;
	}

	public void setLabelMinScale(double minScale) {
		this.minLabelScale = minScale;
	}

	public boolean getLabelsVisible() {
		return this.labelsVisible;
	}

	public void setLabelsVisible(boolean visible) {
		this.labelsVisible = visible;
	}

	public double getSymbolScaleFactor() {
		return this.symbolScaleFactor;
	}

	@Override
	protected String getType() {
		return DictionaryRenderer.TYPE;
	}

	@Override
	public String toString() {
		// Only dictionaryType appears in this text.
		return "DictionaryRenderer [Type=" + this.dictionaryType + "]";
	}	
}
