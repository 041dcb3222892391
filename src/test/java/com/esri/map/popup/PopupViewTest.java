package com.esri.map.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;
import com.esri.core.geometry.Point;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.RangeDomain;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.QueryTask;
import com.esri.map.ArcGISFeatureLayerTest;
import com.esri.map.ArcGISPopupInfo;
import com.esri.map.FeatureLayer;
import com.esri.stubs.rest.RestServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PopupViewTest {

  /**
   * Depth-first search for the first button whose text equals text: each child is checked, then
   * its descendants, before the next child; gives null when none matches.
   */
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

  /**
   * Like Runnable but allowed to throw checked exceptions, so test bodies with such calls can run
   * inside invokeAndWait.
   */
  interface EdtWork {
    void run() throws Exception;
  }

  /** Runs work on the event dispatch thread, rethrowing what it throws. */
  static void onEdt(EdtWork work) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      try {
        work.run();
      } catch (Exception e) {
        // Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait rethrows
        // anything thrown inside as InvocationTargetException, assertion errors included, so the
        // test still fails.
        throw new RuntimeException(e);
      }
    });
  }

  static Graphic graphic(String name, Object value) {
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put(name, value);
    // Every test graphic sits at (1, 2), has no symbol and carries exactly one attribute.
    return new Graphic(new Point(1, 2), null, attributes);
  }

  static Component valueCell(PopupView view) {
    // Row 0, column 1 is the value of the first field, since column 0 holds the field name.
    // prepareRenderer gives the component the table would paint there, and its class shows which
    // label or editor was chosen.
    return view._tableFields.prepareRenderer(view._tableFields.getCellRenderer(0, 1), 0, 1);
  }

  /** Showing a second feature lists only its attributes. */
  @Test
  public void showsOnlyTheLastFeaturesRows() throws Exception {
    onEdt(() -> {
      PopupView view = PopupView.createAttributesView("Road", new Field[] { new Field("NAME", "Name", "esriFieldTypeString") });
      view.setGraphic(null, graphic("NAME", "Main St"));
      view.setGraphic(null, graphic("NAME", "Elm St"));
      // Two graphics were shown in turn, yet the table holds one row, so each setGraphic replaces
      // the rows.
      assertEquals(1, view._tableFields.getRowCount());
    });
  }

  /** Moving the pointer onto a link value starts editing it, so the link can be clicked. */
  @Test
  public void hoveringOverALinkStartsEditingIt() throws Exception {
    onEdt(() -> {
      PopupView view = PopupView.createAttributesView("Site", new Field[] { new Field("URL", "Url", "esriFieldTypeString") });
      view.setGraphic(null, graphic("URL", "http://example.com/site"));
      Rectangle cell = view._tableFields.getCellRect(0, 1, true);
      // A synthetic mouse-moved event at the centre of the value cell, dispatched straight to the
      // table.
      view._tableFields.dispatchEvent(new MouseEvent(view._tableFields, MouseEvent.MOUSE_MOVED, 0L, 0,
          (int) cell.getCenterX(), (int) cell.getCenterY(), 0, false));
      assertTrue(view._tableFields.isEditing());
    });
  }

  /** A numeric coded value is shown by its name. */
  @Test
  public void showsTheNameOfANumericCode() throws Exception {
    onEdt(() -> {
      PopupView view = new PopupView(false);
      // The code is keyed by the string "1" while the attribute is the integer 1, so seeing
      // "Paved" shows that the lookup matches across the two types.
      CodedValueDomain surfaces = new CodedValueDomain("SURFACE", Collections.singletonMap("1", "Paved"));
      view.setPopupInfo(new ArcGISPopupInfo(new Field[] {
          new Field("SURFACE", "Surface", Field.esriFieldTypeSmallInteger, surfaces, 0, true, true) }, true));
      view.setGraphic(null, graphic("SURFACE", 1));
      assertEquals("Paved", ((JLabel) valueCell(view)).getText());
    });
  }

  /** An integer field with a range domain is edited with a spinner at its value. */
  @Test
  public void editsAnIntegerInARange() throws Exception {
    onEdt(() -> {
      PopupView view = new PopupView(true);
      view.setPopupInfo(new ArcGISPopupInfo(new Field[] {
          new Field("LANES", "Lanes", Field.esriFieldTypeInteger, new RangeDomain("LANES", 1, 8), 0, true, true) }, false));
      view.setGraphic(null, graphic("LANES", 2));
      // The spinner reports 2.0, a Double, although the field and attribute are integers.
      assertEquals(2.0, ((JSpinner) valueCell(view)).getValue());
    });
  }

  /** A popup configured by field infos alone edits a field it has no schema for as text. */
  @Test
  public void editsAFieldWithoutSchemaAsText() throws Exception {
    onEdt(() -> {
      PopupFieldInfo note = new PopupFieldInfo();
      note.setFieldName("NOTE");
      note.setVisible(true);
      note.setEditable(true);
      PopupInfo info = new PopupInfo();
      info.setFieldInfos(Collections.singletonMap("NOTE", note));
      PopupView view = new PopupView(true);
      // The ArcGISPopupInfo is built from field infos only, with no Field array, so NOTE has no
      // schema.
      view.setPopupInfo(new ArcGISPopupInfo(info));
      view.setGraphic(null, graphic("NOTE", "dry"));
      assertEquals("dry", ((JTextField) valueCell(view)).getText());
    });
  }

  /** The date picker opens on its date, keeps the month picked in the list, and dates a cell of the
   *  neighbouring month in that month's year. */
  @Test
  public void calendarKeepsTheChosenMonthAndYear() throws Exception {
    onEdt(() -> {
      JCalendar calendar = new JCalendar(new GregorianCalendar(2025, Calendar.JANUARY, 31));
      assertEquals(new GregorianCalendar(2025, Calendar.JANUARY, 31).getTime(), calendar.getCalendar().getTime());
      // January 2025 starts on a Wednesday, so the first cell of its grid lies in December;
      // selecting it moves the date into 2024.
      calendar._tblDays.changeSelection(0, 0, false, false);
      assertEquals(2024, calendar.getCalendar().get(Calendar.YEAR));
      calendar._cmboMonth.setSelectedIndex(Calendar.FEBRUARY);
      assertEquals(Calendar.FEBRUARY, calendar._cmboMonth.getSelectedIndex());
      calendar._cmboMonth.setSelectedIndex(Calendar.DECEMBER);
      calendar._tblDays.changeSelection(calendar._tblDays.getRowCount() - 1, 6, false, false);
      assertEquals(2026, calendar.getCalendar().get(Calendar.YEAR));
    });
  }

  /** Editing a service table's feature in its popup: Save writes the edit to the table and the service. */
  @Test
  public void savesAnEditedFieldToTheService() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      String url = server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer";
      final GeodatabaseFeatureServiceTable table = new GeodatabaseFeatureServiceTable(url, 0);
      table.initialize();
      // Loads features over the whole Web Mercator range (±2e7 m) into the table, so getFeature(6)
      // can be read locally.
      table.fetchFeatures(null, new double[] { -2e7, -2e7, 2e7, 2e7 }, 0).get();
      final FeatureLayer layer = ArcGISFeatureLayerTest.initialized(new FeatureLayer(table));

      onEdt(() -> {
        PopupView view = PopupView.createEditView("{NAME}", layer);
        view.setFeature(null, table, table.getFeature(6));
        for (int row = 0; row < view._tableFields.getRowCount(); row++)
          if ("NAME".equals(view._tableFields.getValueAt(row, 0)))
            view._tableFields.setValueAt("Seattle WA", row, 1);
        // Save is looked up by its text anywhere in the view's component tree.
        button(view, "Save").doClick();
      });
      // onEdt has returned, so the click has finished on the event thread and the local table
      // already holds the new value.
      assertEquals("Seattle WA", table.getFeature(6).getAttributeValue("NAME"));
      QueryParameters query = new QueryParameters();
      query.setObjectIds(new long[] { 6 });
      query.setOutFields(new String[] { "NAME" });
      Object name = null;
      // Queries the service up to 100 times, 100 ms apart (about 10 s), until NAME reads back, so
      // a write that reaches the service later still passes; the assertion then reports the last
      // value seen.
      for (int i = 0; i < 100 && !"Seattle WA".equals(name); i++, Thread.sleep(100)) {
        FeatureResult served = new QueryTask(url + "/0").execute(query);
        name = ((Graphic) served.iterator().next()).getAttributeValue("NAME");
      }
      assertEquals("Seattle WA", name);
    }
  }
}
