/*
 * Builds a base map from a JSON object: it reads its title and its array of layers, and skips
 * every other field. Each layer is parsed by WebMapLayer.fromJson and flagged as a base layer.
 * After parsing, layers whose title is blank take the base map's title. Any parse failure surfaces
 * as a PortalException.
 */
package com.esri.core.portal;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class BaseMap {

  String _title;
  /**
   * Package code fills this list directly, and getBaseMapLayers hands out this same list.
   */
  final ArrayList<WebMapLayer> _baseMapLayers = new ArrayList<WebMapLayer>();
  
  protected BaseMap() {
  }
  
  /**
   * Main title string of the base map.
   * @return
   * String
   */
  public String getTitle() {
    return _title;
  }
  
  /**
   * Returns the base map layers.	
   * @return
   * List of WebMapLayer
   */
  public List<WebMapLayer> getBaseMapLayers() {
    return _baseMapLayers;
  }

  /**
   * The parser must sit on the object's START_OBJECT. Each loop pass reads a field name and then
   * steps to its value.
   */
  public static BaseMap fromJson(JsonParser jp) throws PortalException {

    try {
      BaseMap basemap = new BaseMap(); 
      JsonToken token = null;
      while((token = jp.nextToken()) != JsonToken.END_OBJECT) {
        String fieldname = jp.getCurrentName();
        token = jp.nextToken();
        
        if ("title".equals(fieldname)) {
          basemap._title = jp.getText();
        } else if ("baseMapLayers".equals(fieldname)) {
          token = jp.getCurrentToken();
          if (token == JsonToken.START_ARRAY) {
            
            // Each element is handed to WebMapLayer.fromJson positioned on its first token.
            while((token = jp.nextToken()) != JsonToken.END_ARRAY) { 
              WebMapLayer layer = WebMapLayer.fromJson(jp);
              layer._isBaseLayer = true;
              basemap._baseMapLayers.add(layer);
            }
            
          } else {
            // A non-array value is skipped whole, so the layer list stays empty.
            jp.skipChildren();
            continue;
          }
          
        } else {

          jp.skipChildren();
        }
      }

      if (basemap._title != null && basemap._title.trim().length() != 0){


        if (basemap._baseMapLayers != null && basemap._baseMapLayers.size() > 0){ 


          for (WebMapLayer layer : basemap._baseMapLayers) {


            // Only titles that are present but whitespace-only are replaced; a null layer title is
            // left as is.
            if (layer._title != null && layer._title.trim().length() == 0) {

              layer._title = basemap._title;


            }
          }
        }
      }


      return basemap;
    }catch (Exception e) {
      throw new PortalException("Unable to construct a BaseMap", e);
    }
  }
}
