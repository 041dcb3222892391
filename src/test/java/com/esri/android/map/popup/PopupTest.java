/*
 * Tests the popups that a web map's cities feature layer builds, with the map's services answered
 * by a local stub REST server started from stubs/data before each test and closed after it. Setup
 * opens the web map in a Robolectric activity and waits until all three layers exist and are
 * initialized. Each test then queries a city by a where clause and asks the layer for its popup.
 * Helpers walk the popup's view trees to collect texts or widgets of a type. The tests check
 * formatting, charted and loaded media, attachment edits saved back through the layer, edit-mode
 * validation and applying edits, and paging in a popup container.
 */
package com.esri.android.map.popup;

import static com.esri.android.map.MapViewTest.showSurface;
import static com.esri.android.map.MapViewTest.waitFor;
import static com.esri.android.map.ags.ArcGISFeatureLayerTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.HttpClientTestRunner;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;
import com.esri.core.tasks.ags.query.Query;
import com.esri.stubs.rest.RestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.internal.chart.BarChart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Popups of the web map's Cities feature layer, against the REST replacement server. */
@RunWith(HttpClientTestRunner.class)
public class PopupTest {

  RestServer server;
  Activity activity;
  MapView map;
  ArcGISFeatureLayer cities;

  @Before
  public void openWebMap() throws Exception {
    // Port 0 is passed, and the portal is given the URL read back from the server rather than a
    // fixed address.
    server = RestServer.start(0, Paths.get("stubs/data"));
    WebMap webMap = WebMap.newInstance("aaaa0000000000000000000000000001", new Portal(server.getUrl(), null));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    map = new MapView(activity, webMap, null, null);
    activity.setContentView(map);
    showSurface(map, 400, 300);
    // Layers arrive asynchronously from the web map, so the count is awaited before the layers are
    // walked and before index 1 is read.
    waitFor(() -> map.getLayers().length == 3);
    for (Layer layer : map.getLayers()) {
      // Queries and popups need initialized layers, so each of the three is awaited in turn.
      waitFor(layer::isInitialized);
    }
    // The layer at index 1 is taken as the cities layer; the cast fails if the web map lists its
    // layers in another order.
    cities = (ArcGISFeatureLayer) map.getLayer(1);
  }

  @After
  public void stop() {
    server.close();
  }

  Graphic city(String where) throws Exception {
    // Asks for every field with "*" so the popup has all the attributes it formats; only the first
    // match is returned, and an empty result throws on the index.
    Query query = new Query();
    query.setWhere(where);
    query.setOutFields(new String[] { "*" });
    // result turns the callback-style query into a returned feature set.
    return result((CallbackListener<FeatureSet> l) -> cities.queryFeatures(query, l)).getGraphics()[0];
  }

  /** The layer's popup for a city, as an app asks for it. */
  Popup popup(String where) throws Exception {
    return cities.createPopup(map, 0, city(where));
  }

  /** The views of a type in a view's tree, in order. */
  static <T> List<T> find(View view, Class<T> type, List<T> into) {
    // A matching view is collected and its children are not searched; otherwise groups are walked
    // depth-first, so the list follows the tree's child order.
    if (type.isInstance(view)) {
      into.add(type.cast(view));
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        find(((ViewGroup) view).getChildAt(i), type, into);
      }
    }
    return into;
  }

  static List<String> texts(View view) {
    List<String> texts = new ArrayList<String>();
    // Every TextView counts, including EditText and Button subclasses, in tree order.
    for (TextView text : find(view, TextView.class, new ArrayList<TextView>())) {
      texts.add(text.getText().toString());
    }
    return texts;
  }

  /** The popup's views laid out in the activity, as a popup container shows them. */
  PopupContainer show(Popup... popups) {
    PopupContainer container = new PopupContainer(map);
    for (Popup popup : popups) {
      container.addPopup(popup);
    }
    // The 480 by 800 layout params give the container's view a size in the activity so it is laid
    // out like a shown popup.
    activity.addContentView(container.getPopupContainerView(), new ViewGroup.LayoutParams(480, 800));
    // Runs the tasks posted while the views were built, so later assertions see the finished
    // views.
    ShadowLooper.idleMainLooper();
    return container;
  }

  @Test
  public void popupShowsTitleAndAttributesFormattedAsThePopupInfoSays() throws Exception {
    Popup popup = popup("NAME = 'Los Angeles'");
    ArcGISLayout layout = (ArcGISLayout) popup.getLayout();
    assertEquals("Los Angeles", texts(layout.getTitleView()).get(0));
    // The numbers carry grouping separators because the popup info formats them; the list
    // alternates label and value for the three shown fields.
    assertEquals("[Name, Los Angeles, Population, 3,898,747, Population 2000, 3,694,820]",
        texts(layout.getAttributesView()).toString());
    // a title of two fields fills both
    cities.getPopupInfo().setTitle("{NAME}: {POP}");
    layout = (ArcGISLayout) popup("NAME = 'Los Angeles'").getLayout();
    assertEquals("Los Angeles: 3,898,747", texts(layout.getTitleView()).get(0));
  }

  @Test
  public void mediaViewChartsTheFieldsAndLoadsTheImage() throws Exception {
    Popup popup = popup("NAME = 'Los Angeles'");
    ArcGISMediaAdapter media = ((ArcGISLayout) popup.getLayout()).getMediaView().getMediaAdapter();
    // Two media items: a chart at position 0 and an image at position 1.
    assertEquals(2, media.getCount());
    ArcGISMediaAdapter.MediaView chart = media(media, 0);
    // The first series holds the two population values in field order: the 2000 value at index 0,
    // the current one at index 1.
    List<double[]> bars = ((BarChart) chart.getChart()).f().series.get(0).points;
    assertEquals(3694820, bars.get(0)[1], 0);
    assertEquals(3898747, bars.get(1)[1], 0);
    // The chart is drawn into a 512-pixel-wide bitmap.
    assertEquals(512, chart.getBitmap().getWidth());
    // the image comes from the server (the sample world's first tile)
    assertEquals(256, media(media, 1).getBitmap().getWidth());
    // a first layout pass at zero width still gives the grid one column
    ((ArcGISLayout) popup.getLayout()).getMediaView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
  }

  static ArcGISMediaAdapter.MediaView media(ArcGISMediaAdapter adapter, int position) throws Exception {
    // A fresh cell is asked for with no view to reuse and no parent; its first child is the media
    // view.
    ViewGroup cell = (ViewGroup) adapter.getView(position, null, null);
    ArcGISMediaAdapter.MediaView view = (ArcGISMediaAdapter.MediaView) cell.getChildAt(0);
    // Media load asynchronously, so the status is awaited before the bitmap is read, and a load
    // that ended in error is caught by the next assertion.
    waitFor(() -> view.getStatus() == ArcGISMediaAdapter.MediaView.STATUS.LOADED);
    assertEquals(null, view.getErrorMessage());
    return view;
  }

  @Test
  public void attachmentsViewListsTheServersAttachmentsAndAddsAndDeletesOne() throws Exception {
    Popup popup = popup("NAME = 'Los Angeles'");
    // The popup is shown first so its attachments view is laid out in the activity and starts
    // fetching the server's list.
    show(popup);
    ArcGISAttachmentsAdapter attachments = ((ArcGISLayout) popup.getLayout()).getAttachmentsView().att;
    // The server's list arrives asynchronously; the one attachment it holds is awaited.
    waitFor(() -> attachments.getCount() == 1);
    assertEquals("city-hall.png", attachments.getItem(0).getName());

    // Edit mode is switched on before the local photo is added to the popup.
    popup.setEditMode(true);
    File photo = File.createTempFile("photo", ".png");
    // Three bytes give the temporary file some content to upload.
    Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
    popup.addAttachment(Uri.fromFile(photo));
    // The added attachment counts at once, before anything is sent to the server.
    assertEquals(2, attachments.getCount());
    // the menu of the server's attachment in the grid, then its DELETE option
    ShadowLooper.idleMainLooper();
    // Cell 0 is the server's attachment; child 2 of the cell is the view whose click opens its
    // menu.
    ViewGroup cell = (ViewGroup) ((ArcGISLayout) popup.getLayout()).getAttachmentsView().mGrid.getChildAt(0);
    cell.getChildAt(2).performClick();
    // The menu opens as a popup window, whose content is the list of options; position 1 is the
    // delete option.
    ListView options = (ListView) Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    options.performItemClick(null, 1, 1);
    assertEquals(1, attachments.getCount());
    // Deleting only records the server attachment's id, 1, in the popup; the server is changed
    // below.
    assertEquals("[1]", popup.getDeletedAttachmentIDs().toString());

    // the app saves the popup's attachment edits through the feature layer
    int id = (Integer) popup.getFeature().getAttributeValue("OBJECTID");
    for (File added : popup.getAddedAttachments()) {
      assertTrue(result((CallbackListener<FeatureEditResult> l) -> cities.addAttachment(id, added, l)).isSuccess());
    }
    // The recorded ids are turned from a list of Integer into the int array that deleteAttachments
    // takes.
    int[] deleted = popup.getDeletedAttachmentIDs().stream().mapToInt(Integer::intValue).toArray();
    assertTrue(result((CallbackListener<FeatureEditResult[]> l) -> cities.deleteAttachments(id, deleted, l))[0].isSuccess());
    AttachmentInfo[] onServer = result((CallbackListener<AttachmentInfo[]> l) -> cities.queryAttachmentInfos(id, l));
    assertEquals(1, onServer.length);
    // Only the tail of the name is checked against the temporary file's name.
    assertTrue(onServer[0].getName().endsWith(photo.getName()));
  }

  @Test
  public void customFieldSeparatorIsShownInPlaceOfTheDefaultInBothModes() throws Exception {
    Popup popup = popup("NAME = 'Los Angeles'");
    show(popup);
    View separator = new View(activity);
    ((ArcGISLayout) popup.getLayout()).getStyle().setCustomFieldSeparator(separator);
    assertTrue(separator.getParent() != null);
    // rebuilding the rows of the two editable fields, then of the three shown ones, adds it once
    popup.setEditMode(true);
    popup.setEditMode(false);
    assertTrue(separator.getParent() != null);
  }

  @Test
  public void editModeRefusesAnInvalidValueAndAppliesAValidOne() throws Exception {
    Popup popup = popup("NAME = 'Los Angeles'");
    assertTrue(popup.isEditable());
    show(popup);
    popup.setEditMode(true);
    // In edit mode the attributes view holds an EditText per editable field, found in row order.
    List<EditText> fields = find(popup.getLayout().getAttributesView(), EditText.class, new ArrayList<EditText>());
    assertEquals(2, fields.size()); // NAME and POP, the editable fields
    // the name is required: empty, the popup is not valid
    fields.get(0).setText("");
    assertFalse(popup.isPopupValid());
    fields.get(0).setText("LA");
    // a whole number past the field's range is clamped to it
    fields.get(1).setText("99999999999");
    // 99999999999 is past the integer field's range and is replaced by Integer.MAX_VALUE,
    // 2147483647.
    assertEquals(String.valueOf(Integer.MAX_VALUE), fields.get(1).getText().toString());
    fields.get(1).setText("4000000");
    assertTrue(popup.isPopupValid());

    // The feature's attributes are copied, then overlaid with the popup's edits, so the update
    // carries every field, including OBJECTID.
    Map<String, Object> attributes = new HashMap<String, Object>(popup.getFeature().getAttributes());
    attributes.putAll(popup.getUpdatedAttributes());
    Graphic edited = new Graphic(popup.getGraphic().getGeometry(), null, attributes, null);
    // applyEdits takes adds, deletes and updates in that order, so the third array of results
    // belongs to the one update.
    FeatureEditResult[][] results = result(l -> cities.applyEdits(null, null, new Graphic[] { edited }, l));
    assertTrue(results[2][0].isSuccess());
    Query query = new Query();
    // The edited row is found again by its new population, and its name must be the edited one.
    query.setWhere("POP = 4000000");
    query.setOutFields(new String[] { "NAME" });
    FeatureSet found = result((CallbackListener<FeatureSet> l) -> cities.queryFeatures(query, l));
    assertEquals("LA", found.getGraphics()[0].getAttributeValue("NAME"));
  }

  @Test
  public void popupContainerPagesBetweenTwoPopups() throws Exception {
    Popup losAngeles = popup("NAME = 'Los Angeles'");
    // a popup on the default layout, made directly from the popup info
    Popup seattle = new Popup(map, cities.getPopupInfo(), city("NAME = 'Seattle'"), null);
    // Both popups go into one container; the first added starts as current.
    PopupContainer container = show(losAngeles, seattle);
    assertEquals(2, container.getPopupCount());
    assertEquals(losAngeles, container.getCurrentPopup());
    List<String> changes = new ArrayList<String>();
    container.addPopupContainerListeners(new PopupContainer.PopupContainerListener() {
      public void onPopupAdded(Popup popup) {}
      public void onPopupRemoved(Popup popup) {}
      public void onCurrentPopupChanged(int newPopupIndex, int oldPopupIndex) {
        // Each change is recorded as "new from old", so a move from index 0 to 1 reads "1 from 0".
        changes.add(newPopupIndex + " from " + oldPopupIndex);
      }
      public void onAllPopupsRemoved() {}
    });
    container.setCurrentPopup(1, false);
    // The change callback runs only once the main looper's posted work has run.
    ShadowLooper.idleMainLooper();
    assertEquals("[1 from 0]", changes.toString());
    assertEquals(1, container.getCurrentPopupIndex());
    assertEquals(seattle, container.getCurrentPopup());
    // the pager shows Seattle's popup view
    assertTrue(texts(container.getPopupContainerView()).contains("Seattle"));
    // Seattle has no attachments, so its attachments view ends with the empty-list message, which
    // is awaited because the list loads asynchronously.
    waitFor(() -> texts(seattle.getLayout().getAttachmentsView()).contains("No attachments found"));
    // removing the first popup leaves Seattle current, now at index 0
    container.removePopup(losAngeles);
    ShadowLooper.idleMainLooper();
    assertEquals(0, container.getCurrentPopupIndex());
    assertEquals(seattle, container.getCurrentPopup());
    // the three-argument constructor fills the default views too
    Popup seattle2 = new Popup(map, cities.getPopupInfo(), city("NAME = 'Seattle'"));
    assertEquals("Seattle", texts(seattle2.getLayout().getTitleView()).get(0));
  }
}
