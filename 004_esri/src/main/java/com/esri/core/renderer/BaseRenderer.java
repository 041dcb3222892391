package com.esri.core.renderer;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.map.Feature;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * An abstract base class for renderers.
 */
public abstract class BaseRenderer implements Renderer<Feature> {

    private static final long serialVersionUID = -2017454218136048601L;
    
    static final String JSON_KEY_ROTATION_TYPE = "rotationType";
    static final String JSON_KEY_ROTATION_EXPRESSION = "rotationExpression";
    static final String JSON_KEY_TYPE = "type";
     
    protected RotationType rotationType = null;
    protected String rotationExpression = null;

    public BaseRenderer() {

    }
    
    /**
     * Creates a BaseRenderer from a JSON representation
     * 
     * @param jsonTree
     *            JSON representation of BaseRenderer.
     */
    protected BaseRenderer(JsonNode jsonTree) {
        // A null tree leaves rotation type and expression null.
        if (jsonTree == null) {
            return;
        }

        JsonNode jsonType = jsonTree.get(JSON_KEY_ROTATION_TYPE);
        // A JSON null counts as absent, so the field stays null.
        if ((jsonType != null) && (!jsonType.isNull())) {
            this.rotationType = RotationType.fromString(jsonType.getTextValue());
        }

        JsonNode jsonExpression = jsonTree.get(JSON_KEY_ROTATION_EXPRESSION);
        if ((jsonExpression != null) && (!jsonExpression.isNull())) {
            this.rotationExpression = jsonExpression.getTextValue();
        }
    }
    
    /**
     * Sets the rotation type when applying graphic rotation.
     * 
     * @param type
     *            The rotation type.
     */
    public void setRotationType(RotationType type) {
        this.rotationType = type;
    }

    /**
     * Returns the rotation type.
     */
    public RotationType getRotationType() {
        return this.rotationType;
    }

    /**
     * Sets the rotation expression.
     * 
     * @param jsonExpression
     *            Rotation expression.
     */
    public void setRotationExpression(String jsonExpression) {
        this.rotationExpression = jsonExpression;
    }

    /**
     * Returns the rotation expression.
     */
    public String getRotationExpression() {
        return this.rotationExpression;
    }
   
    /**
     * Returns a JSON representation of BaseRenderer.
     * 
     * @return a JSON representation of BaseRenderer.
     * @throws Exception
     */
    @Override
    public String toJson() throws Exception{
        // Wraps the fields in one JSON object. Subclasses that call the protected toJson of this
        // class first get type and rotation ahead of their own fields.
        StringWriter sw = new StringWriter();
        JsonGenerator json = JsonHelper.createGenerator(sw);
        json.writeStartObject();
        toJson(json);
        json.writeEndObject();
        json.close();
        return sw.toString();
    }
    
    protected void toJson(JsonGenerator json) throws Exception {
        json.writeStringField(JSON_KEY_TYPE, getType());

        // The rotation type is omitted when unset.
        if (this.rotationType != null) {
            json.writeStringField(JSON_KEY_ROTATION_TYPE, this.rotationType.getValue());
        }

        JsonHelper.writeField(json, JSON_KEY_ROTATION_EXPRESSION, this.rotationExpression);
    }

    /**
     * Supplies the "type" value that every serialized renderer begins with.
     */
    abstract protected String getType();
}
