package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

/**
 * Representation of map layer popup information. It uses the fields metadata of a feature
 * layer to add additional field information to the associated {@link PopupInfo}.  
 * 
 * 
 */
public class ArcGISPopupInfo extends PopupInfo{
  /**
   * Null until fetchLayerInfo runs; until then most getters below return null.
   */
  com.esri.core.internal.value.Layer layerInfo;
  String layerUrl;
  boolean webMapFeatureCollection =false;

  /**
   * Constructs a popup information of this layer.
   * 
   * @param wpi
   *            popup information from a web map
   */
  public ArcGISPopupInfo(WebMapPopupInfo wpi) {
    super(wpi.getPopupInfo());
    // Kept so fetchLayerInfo can be called later; the PopupInfo constructor leaves it null.
    layerUrl = wpi.getLayerUrl();
  }
  
  public ArcGISPopupInfo(PopupInfo pi) {
    super(pi);
  }

  /**
   * Gets the field info from the layer metadata for the given field name
   * case insensitive
   * 
   * @param fieldName
   *            the name of the field
   * @return the field information
   */
  public Field getField(String fieldName) {
    // Returns null without metadata, even for a null name. With metadata the name is lowercased
    // before lookup, so a null name throws.
    return (layerInfo == null) ? null :layerInfo.getField(fieldName.toLowerCase());
  }

  /**
   * Gets the type information for the given type id.
   * 
   * @param typeId
   *            the type id
   * @return the type information
   */
  public FeatureType getType(String typeId) {
    return (layerInfo == null) ? null :layerInfo.getSubType(typeId);
  }

  /**
   * Gets the field name of the type id.
   * 
   * @return the field name of the type id if has one; or null if not.
   */
  public String getTypeIdField() {
    return (layerInfo == null)? null : layerInfo.getTypeIdField();
  }

  
  /**
   * Gets the layer name
   * @return the name of the layer
   */
  public String getLayerName() {
    return (layerInfo == null)? null : layerInfo.getName();
  }


 /**
  * Gets the layer id
  * @return the layer id
  */
  public int getLayerId()
  {
    // -1 stands for no metadata loaded.
    return (layerInfo == null)? -1 : layerInfo.getId();
  }
  
  /**
   * Gets the layer url
   * @return the layer url
   */
  public String getLayerUrl() {
    return (layerInfo == null)? null : layerInfo.getURL();
  }

  /**
   * Gets the objectId field name
   * @return the objectId field name
   */
  public String getObjectIdField() {
    return (layerInfo == null)? null : layerInfo.getObjectIdField();
  }

  /**
   * Gets the editable information from the layer metadata.
   * 
   * @return the EditFieldsInfo of the layer; null if no layer metadata is available.
   */
  public EditFieldsInfo getEditFieldsInfo() {
    return (layerInfo == null)? null : layerInfo.getEditFieldInfo();
  }
  
  /**
   * Does the layer have attachments? 
   * @return true if available, or if no layer metadata is available.
   */
  public boolean isHasAttachments() {
    // Without metadata this reports true, so callers treat attachments as possible until the layer
    // info is fetched.
    return layerInfo == null?true : layerInfo.isHasAttachments();
  }

  /**
   * Is the map feature a feature collection of a web map?
   * @return true if the map feature is from a feature collection
   */
  public boolean isWebMapFeatureCollection() {
    return webMapFeatureCollection;
  }

  public void setWebMapFeatureCollection(boolean webMapFeatureCollection) {
    this.webMapFeatureCollection = webMapFeatureCollection;
  }
  
  /**
   * Gets a set of types for the associated layer info. 
   * @return a set of types.
   */
  public FeatureType[] getTypes(){
    FeatureType[] myTypes = null;
    
    if(layerInfo != null && layerInfo.getSubTypes()!=null){
      // Returns a new array, so replacing its entries leaves layerInfo's types unchanged; the
      // FeatureType objects themselves are shared.
      myTypes = new FeatureType[layerInfo.getSubTypes().length];
      System.arraycopy(layerInfo.getSubTypes(), 0, myTypes, 0, layerInfo.getSubTypes().length);
    }
      
    return myTypes;
  }
 
  
  /**
   * Gets the layer display field name from the associated layer info. 
   * @return the layer display field name
   */
  public String getDisplayField(){
    return (layerInfo == null)? null : layerInfo.getDisplayField();
  }

  /**
   * Gets the feature geometry type.
   * @return the feature geometry type
   */
  public Geometry.Type getGeometryType() {
    return (layerInfo == null)? null : layerInfo.getGeometryType();
  }
  
  /**
   * Gets the renderer from the associated layer info.
   * @return the renderer in the associated layer info
   */
  public Renderer<Graphic>  getRenderer() {
    Renderer<Graphic>  graphicRenderer= null;
    if(layerInfo != null && layerInfo.getDrawingInfo()!= null && layerInfo.getDrawingInfo().getRenderer() != null)
    {
      // A renderer that cannot be used as Renderer<Graphic> is logged, and null is returned.
      try
      {
        graphicRenderer = (Renderer<Graphic>) layerInfo.getDrawingInfo().getRenderer();
      }
      catch(ClassCastException ce)
      {
        Log.e("ArcGIS", "The symbol cannot be created.", ce);
      }
    }
    return graphicRenderer;
  }
  
  /**
   * create a symbol for the template prototype attributes
   * @param template the feature template to get prototype attribute from
   * @return symbol
   */
  public Symbol createSymbolFromTemplate(FeatureTemplate template) {
    // The graphic carries only the prototype attributes, so the renderer picks the symbol from
    // attributes alone.
    return createSymbolFromGraphic(new Graphic(null, null, template.getPrototype(), null)); 
  }
  
  /**
   * Get the symbol for this graphic
   * @param graphic
   * @return the symbol created from the renderere and this graphic attributes.
   */
  public Symbol createSymbolFromGraphic(Graphic graphic){
    Renderer<Graphic> renderer = getRenderer();
    return (renderer != null && graphic != null)? renderer.getSymbol(graphic): null;
  }

  /**
   * Blocks on the layer metadata request, replaces layerInfo, then copies its scale range onto
   * this popup. Errors from the request propagate to the caller.
   */
  public void fetchLayerInfo(String url, UserCredentials userCreds)
      throws Exception {
    layerInfo = new LayerServiceInfoTask(url, userCreds).execute();
    this.setMinScale(layerInfo.getMinScale());
    this.setMaxScale(layerInfo.getMaxScale());
  }
  

}
