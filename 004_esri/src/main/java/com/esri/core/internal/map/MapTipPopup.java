/*
 * Shows a Swing popup with attribute text for the feature under the mouse once the mouse rests
 * over a map component. Layers that have a map tip are wrapped in adapters in the order they are
 * added. On each hover the adapters are hit-tested in that order, and the first one with a hit
 * supplies the map tip, the fields and the first feature ID. Any mouse move or click hides the
 * current popup and restarts the hover timer inherited from MouseHoverTimer. After disable is
 * called, hovers show nothing.
 */
package com.esri.core.internal.map;

import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.map.FeatureLayer;
import com.esri.map.GraphicsLayer;
import com.esri.map.Layer;
import com.esri.map.MapTip;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

public class MapTipPopup extends MouseHoverTimer {
  private LinkedList<LayerMapTipAdapter> adapters;
  private Component component;
  private Popup popup;
  /**
   * Set by disable and never cleared here; it is read and written under the instance lock.
   */
  private boolean suppressed;

  /**
   * Create a list of layers that are map tip enabled from the given list of
   * layers. Layers are scanned in visual order, top most layer first.
   * 
   * 
   * @param layers
   *          layer list.
   * 
   * @return list of layers with map tips defined.
   */
  public static List<Layer> filterLayersWithMapTips(List<Layer> layers) {
    List<Layer> mapTipLayers = new LinkedList<Layer>();

    if (null == layers)
      return mapTipLayers;

    // Starts past the last element and walks backward, so the last layer in the list comes first
    // in the result.
    ListIterator<Layer> iterator = layers.listIterator(layers.size());
    while (iterator.hasPrevious()) {
      Layer layer = iterator.previous();
      if (layer instanceof GraphicsLayer) {
        GraphicsLayer glayer = (GraphicsLayer) layer;
        if (glayer.getMapTip() != null) {
          mapTipLayers.add(layer);
        }
      } else if (layer instanceof FeatureLayer) {
        FeatureLayer alayer = (FeatureLayer) layer;
        if (alayer.getMapTip() != null) {
          mapTipLayers.add(layer);
        }
      }
    }
    return mapTipLayers;
  }

  public MapTipPopup(Component component) {
    // Hover delay of 250 milliseconds before onHover runs.
    super(250);
    adapters = new LinkedList<LayerMapTipAdapter>();
    this.component = component;
    suppressed = false;
  }

  public void addLayers(List<Layer> layers) {
    if (null == layers)
      return;
    // Order of addition sets priority, because createMapTipComponent stops at the first adapter
    // that has a hit.
    for (Layer layer: layers) {
      if (layer instanceof GraphicsLayer)
        addGraphicsLayer((GraphicsLayer)layer);
      else if (layer instanceof FeatureLayer)
        addFeatureLayer((FeatureLayer)layer);
    }
  }

  public void addGraphicsLayer(GraphicsLayer layer) {
    // Layers without a map tip are skipped, so an adapter is created only for a layer whose tip
    // was set when it was added.
    if (layer.getMapTip() != null) {
      adapters.add(new GraphicsLayerMapTipAdapter(layer));
    }
  }

  public void addFeatureLayer(FeatureLayer layer) {
    if (layer.getMapTip() != null) {
      adapters.add(new FeatureLayerMapTipAdapter(layer));
    }
  }

  @Override
  public void onHover(Point p) {
    synchronized (this) {
      if (suppressed)
        return;
    }
    super.onHover(p);
    // Hides the previous popup before a new one is built, so only the latest popup stays visible.
    hidePopup();

    Point gplocation = MouseInfo.getPointerInfo().getLocation();
    Point mloc = component.getLocationOnScreen();

    // Converts the pointer's screen position into component coordinates for hit-testing; for
    // example, a pointer at (500, 300) over a component placed at (100, 50) gives (400, 250).
    Component component = createMapTipComponent((int) (gplocation.getX() - mloc.getX()), (int) (gplocation.getY() - mloc.getY()));

    if (component != null) {
      // The owner is the map component held in the field, not the label in the local variable; the
      // popup is placed in screen coordinates, 20 pixels below the pointer.
      popup = PopupFactory.getSharedInstance().getPopup(this.component, component, (int) gplocation.getX(), (int) (gplocation.getY()) + 20);
      popup.show();
    }
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    super.mouseClicked(e);
    hidePopup();
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    super.mouseMoved(e);
    hidePopup();
  }

  public void disable() {
    synchronized (this) {
      // Hides the visible popup and sets the flag that onHover checks first.
      hidePopup();
      suppressed = true;
    }
  }

  private void hidePopup() {
    if (popup != null)
      popup.hide();
  }

  /**
   * Called on the Swing Thread. Builds the map tip label for the first
   * feature found at the given component coordinates.
   */
  private Component createMapTipComponent(int x, int y) {
    LayerMapTipAdapter proposedAdapter = null;
    long[] ids = null;
    Map<String, Field> fields = null;

    for (LayerMapTipAdapter adapter: adapters) {
      // A tolerance of 0 is passed; the first adapter with any hit wins, and the remaining
      // adapters are not queried.
      ids = adapter.getFeatureIDs(x, y, 0);
      if (ids != null && ids.length > 0) {
        proposedAdapter = adapter;
        break;
      }
    }

    if (proposedAdapter == null)
      return null;

    MapTip mTip = proposedAdapter.getMapTip();
    // A tip that was disabled after its layer was added produces no popup.
    if (mTip == null || mTip.isEnabled() == false)
      return null;

    LinkedHashMap<String, String> displayFields = mTip.getDisplayFields();
    if (displayFields.isEmpty() && proposedAdapter instanceof ArcGISFeatureLayer) {
      String displayField = ((ArcGISFeatureLayer)proposedAdapter).getDisplayField();
      displayFields = new LinkedHashMap<String, String>();
      displayFields.put(displayField, displayField + ": ");
    }

    fields = proposedAdapter.getFields();
    Feature feature = null;
    if (ids != null && ids.length > 0)
      feature = proposedAdapter.getFeature(ids[0]);

    StringBuilder textBuilder = new StringBuilder();
    if (feature != null) {
      // With no configured display fields the text is plain: the adapter's display field and its
      // value when the feature has attributes, otherwise "ID: " followed by the feature ID.
      if (displayFields.isEmpty()) {
        String displayName = null;
        Map<String, Object> attributes = feature.getAttributes();
        if (attributes != null) {
          if (!attributes.isEmpty()) {
            displayName = proposedAdapter.getDisplayField();
          }
        }
        if (displayName == null) {
          textBuilder.append("ID: " + feature.getId());
        } else {
          textBuilder.append(displayName + ": ");
          Object featureValue = feature.getAttributeValue(displayName);
          textBuilder.append(featureValue == null ? "" : featureValue);
        }
      } else {
        // Configured display fields produce HTML, which JLabel renders; when the default locale is
        // right-to-left, the block is right-aligned.
        textBuilder.append("<html><body><div ");
        if (ComponentOrientation.getOrientation(Locale.getDefault()) == ComponentOrientation.RIGHT_TO_LEFT) {
          textBuilder.append("align='right'>"); //NON-NLS
        } else
          textBuilder.append(">"); //NON-NLS

        // Entries follow the map's insertion order, and each becomes one line: a bold label, then
        // the value or the tip's placeholder for null values.
        for (String fieldName: displayFields.keySet()) {
          String label = displayFields.get(fieldName);
          String htmlLabel = null;

          if (label != null && !label.isEmpty())
            htmlLabel = "<b>" + label + "</b>"; //NON-NLS
          else
            htmlLabel = "";

          Object fieldValue = feature.getAttributeValue(fieldName);
          if (fieldValue != null) {
            // The name is lower-cased to match the adapters' field map keys; a field that is not
            // in the map keeps its raw value.
            Field field = fields.get(fieldName.toLowerCase());
            if (field != null)
              fieldValue = formatValue(fieldValue, field.getFieldType());
          }
          if (fieldValue != null) {
            textBuilder.append(htmlLabel);
            textBuilder.append(fieldValue);
            textBuilder.append("<br>"); //NON-NLS
          } else {
            textBuilder.append(htmlLabel);
            textBuilder.append(mTip.getShowNullValueAs());
            textBuilder.append("<br>"); //NON-NLS
          }
        }
        textBuilder.append("</div></body></html>"); //NON-NLS
      }
    }
    String text = textBuilder.toString();

    // Text is empty only when no feature was fetched, and in that case no popup is shown.
    if (text.isEmpty())
      return null;

    // The label takes its colors, border and, if set, its font from the map tip.
    JLabel label = new JLabel();
    label.setOpaque(true);
    label.setBackground(mTip.getBackground());
    label.setForeground(mTip.getForeground());
    label.setBorder(mTip.getBorder());
    if (mTip.getFont() != null)
      label.setFont(mTip.getFont());
    label.setText(text);

    return label;
  }

  private String formatValue(Object value, int fieldType) {
    String retValue = null;
    switch (fieldType) {
    // formatted as a date
    case Field.esriFieldTypeDate:
      // Dates use the default locale's short date and time format.
      retValue = DateFormat.getInstance().format(value);
      break;

    // formatted as numbers
    case Field.esriFieldTypeDouble:
    case Field.esriFieldTypeInteger:
    case Field.esriFieldTypeSmallInteger:
      // Numbers get locale grouping; for example, 1234567 becomes "1,234,567" in an English
      // locale.
      retValue = NumberFormat.getInstance().format(value);
      break;

    default:
      // All other field types, including strings, fall back to toString.
      retValue = value.toString();
    }

    return retValue;
  }
}
