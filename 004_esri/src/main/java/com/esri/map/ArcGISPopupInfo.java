/*
 * Extends popup info with the schema of the layer being shown. The schema comes either from
 * service metadata that fetchLayerInfo loads on demand or from a local field map built from a
 * field array. Once layerInfo is loaded, each schema getter reads from it, and fetchLayerInfo also
 * copies the layer's scale range into the popup. Before that, the layer-level getters return null
 * or -1, and getField falls back to the local map, returning null if neither source exists. The
 * constructors that take popup info only hand it to the base class, so their metadata stays empty
 * until fetchLayerInfo runs.
 */
package com.esri.map;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupDateFormatValue;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

import java.util.HashMap;
import java.util.Map;

public class ArcGISPopupInfo extends PopupInfo {

    /**
     * Service metadata for the layer; null until fetchLayerInfo succeeds, and every schema getter
     * below checks it first.
     */
    LayerServiceInfo layerInfo;
    /**
     * Denotes whether the displayed feature(s) belong to a layer from web map feature collection
     */
    boolean webMapFeatureCollection = false;
    /**
     * Set only by the web map constructor and read by the tiled layer when it fetches metadata
     * lazily; getLayerUrl reports the metadata's URL instead of this field.
     */
    String layerUrl;

    /**
     * Filled only by the field-array constructor, keyed by exact field name; null for the other
     * constructors.
     */
    private Map<String, Field> fieldsByName;

    /**
     * Constructor.
     *
     * @param webMapPopupInfo popup info of a web map layer, including the layer URL
     */
    public ArcGISPopupInfo(WebMapPopupInfo webMapPopupInfo) {
        super(webMapPopupInfo.getPopupInfo());
        layerUrl = webMapPopupInfo.getLayerUrl();
    }

    /**
     * Constructor.
     *
     * @param popupInfo
     *            the popup info passed to the base class
     */
    public ArcGISPopupInfo(PopupInfo popupInfo) {
        super(popupInfo);
    }

    /**
     * Builds one field info per field, with the label taken from the alias. A field is editable
     * only if the field allows it and defaultReadOnly is false, and it is always visible. A
     * duplicate name overwrites the earlier entry in both maps.
     */
    public ArcGISPopupInfo(Field[] fields, boolean defaultReadOnly) {
        fieldsByName = new HashMap<String, Field>();
        for (Field f : fields) {
            PopupFieldInfo fvi = new PopupFieldInfo();
            fvi.setFieldName(f.getName());
            fvi.setLabel(f.getAlias());
            fvi.setEditable(f.isEditable() && !defaultReadOnly);
            fvi.setVisible(true);
            // 50 is the date field type
            if (f.getFieldType() == Field.esriFieldTypeDate) {
                fvi.setFormat(new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.SHORTDATESHORTTIME24));
            }
            this.fieldInfos.put(f.getName(), fvi);
            this.fieldsByName.put(f.getName(), f);
        }
    }

    /**
     * Service metadata wins whenever it is loaded. That lookup lowercases the name, while the
     * local map matches case-sensitively, so "NAME" finds a local field only if it was stored as
     * "NAME".
     */
    public Field getField(String fieldName) {
        Field field = null;
        if (layerInfo != null) {
            field = layerInfo.getField(fieldName.toLowerCase());
        } else if (fieldsByName != null) {
            field = fieldsByName.get(fieldName);
        }
        return field;
    }

    public FeatureType getType(String typeId) {
        return layerInfo == null ? null : layerInfo.getSubType(typeId);
    }

    public String getTypeIdField() {
        return layerInfo == null ? null : layerInfo.getTypeIdField();
    }

    public String getLayerName() {
        return layerInfo == null ? null : layerInfo.getName();
    }

    public int getLayerId() {
        return layerInfo == null ? -1 : layerInfo.getId();
    }

    public String getLayerUrl() {
        return layerInfo == null ? null : layerInfo.getURL();
    }

    public String getObjectIdField() {
        return layerInfo == null ? null : layerInfo.getObjectIdField();
    }

    public EditFieldsInfo getEditFieldsInfo() {
        return layerInfo == null ? null : layerInfo.getEditFieldsInfo();
    }

    public boolean isWebMapFeatureCollection() {
        return webMapFeatureCollection;
    }

    public void setWebMapFeatureCollection(boolean webMapFeatureCollection) {
        this.webMapFeatureCollection = webMapFeatureCollection;
    }

    /**
     * Returns a new array holding the metadata's subtypes, so reordering it leaves layerInfo
     * untouched; null when there is no metadata or no subtypes.
     */
    public FeatureType[] getTypes() {
        FeatureType[] subTypes = null;
        if (layerInfo != null && layerInfo.getSubTypes() != null) {
            subTypes = new FeatureType[layerInfo.getSubTypes().length];
            System.arraycopy(layerInfo.getSubTypes(), 0, subTypes, 0, layerInfo.getSubTypes().length);
        }
        return subTypes;
    }

    /**
     * Asks the layer's renderer for the symbol it would draw for a graphic built from the
     * template's prototype. Returns null when metadata, drawing info or renderer is missing, or
     * when building the graphic or reading the renderer throws ClassCastException.
     */
    public Symbol createSymbolFromTemplate(FeatureTemplate ft) {
        Renderer render;
        Symbol symbol = null;
        if (layerInfo != null && layerInfo.getDrawingInfo() != null && layerInfo.getDrawingInfo().getRenderer() != null) {

            Graphic g = null;
            render = null;
            try {
                g = new Graphic(null, null, ft.getPrototype());
                render = layerInfo.getDrawingInfo().getRenderer();
            } catch (ClassCastException clsEx) {
            }
            if (render != null && g != null) {
                symbol = render.getSymbol(g);
            }
            return symbol;

        }
        return null;
    }

    /**
     * Runs the metadata request synchronously; on success it replaces layerInfo and copies its min
     * and max scale into this popup. If the request throws, the exception propagates and layerInfo
     * keeps its previous value.
     */
    public void fetchLayerInfo(String name, UserCredentials cred) throws Exception {
        LayerServiceInfoTask task = new LayerServiceInfoTask(name, cred);
        layerInfo = task.execute();
        setMinScale(layerInfo.getMinScale());
        setMaxScale(layerInfo.getMaxScale());
    }
}
