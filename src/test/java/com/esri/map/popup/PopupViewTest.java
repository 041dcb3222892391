package com.esri.map.popup;

import static org.junit.Assert.assertEquals;

import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.QueryTask;
import com.esri.map.ArcGISFeatureLayerTest;
import com.esri.map.FeatureLayer;
import com.esri.stubs.rest.RestServer;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PopupViewTest {

  static AbstractButton button(Container parent, String text) {
    for (Component c : parent.getComponents()) {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
        return (AbstractButton) c;
      AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
      if (found != null)
        return found;
    }
    return null;
  }

  /** Editing a service table's feature in its popup: Save writes the edit to the table and the service. */
  @Test
  public void savesAnEditedFieldToTheService() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      String url = server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer";
      final GeodatabaseFeatureServiceTable table = new GeodatabaseFeatureServiceTable(url, 0);
      table.initialize();
      table.fetchFeatures(null, new double[] { -2e7, -2e7, 2e7, 2e7 }, 0).get();
      final FeatureLayer layer = ArcGISFeatureLayerTest.initialized(new FeatureLayer(table));

      SwingUtilities.invokeAndWait(() -> {
        try {
          PopupView view = PopupView.createEditView("{NAME}", layer);
          view.setFeature(null, table, table.getFeature(6));
          for (int row = 0; row < view._tableFields.getRowCount(); row++)
            if ("NAME".equals(view._tableFields.getValueAt(row, 0)))
              view._tableFields.setValueAt("Seattle WA", row, 1);
          button(view, "Save").doClick();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      assertEquals("Seattle WA", table.getFeature(6).getAttributeValue("NAME"));
      QueryParameters query = new QueryParameters();
      query.setObjectIds(new long[] { 6 });
      query.setOutFields(new String[] { "NAME" });
      Object name = null;
      for (int i = 0; i < 100 && !"Seattle WA".equals(name); i++, Thread.sleep(100)) {
        FeatureResult served = new QueryTask(url + "/0").execute(query);
        name = ((Graphic) served.iterator().next()).getAttributeValue("NAME");
      }
      assertEquals("Seattle WA", name);
    }
  }
}
