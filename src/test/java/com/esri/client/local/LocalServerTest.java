/*
 * Integration tests for the local-server client classes, run against service folders under
 * stubs/data. start begins a daemon thread that presses the licence warning's button. It collects
 * every server message into messages and requires initialize to report INITIALIZED with a warning
 * that mentions the developer licence. shutdown later requires NOT_INITIALIZED and an exit message
 * with code 0. In between, the tests start feature, map, geoprocessing and geocode services and
 * read a tile package. They check layers, queries, map drawing, tool output and start failures.
 */
package com.esri.client.local;

import static com.esri.map.ArcGISFeatureLayerTest.initialized;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.geoprocessing.GPFeatureRecordSetLayer;
import com.esri.core.tasks.ags.geoprocessing.GPLinearUnit;
import com.esri.core.tasks.ags.geoprocessing.GPParameter;
import com.esri.core.tasks.ags.geoprocessing.Geoprocessor;
import com.esri.core.tasks.ags.query.Query;
import com.esri.map.JMap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local server stand-in, started by LocalServer behind the developer licence's warning, with
 * services from package folders in the REST replacement's data layout.
 */
public class LocalServerTest {

	/**
	 * This path is relative to the working directory. Two of the tests start feature services from
	 * this folder, and one also copies it.
	 */
	static final String SAMPLE = "stubs/data/arcgis/rest/services/SampleWorld";
	/** The server's console lines and the shutdown message, as LocalServer hands them on. */
	static final List<String> messages = new CopyOnWriteArrayList<String>();
	/**
	 * This field is written by the answering thread and read by start on the test thread, so it is
	 * volatile. It stays null until the dialog has been read, which also keeps the polling loop
	 * running.
	 */
	static volatile String warning;

	@BeforeClass
	public static void start() throws Exception {
		// The thread is started before initialize so that it is already polling when the warning
		// appears. As a daemon thread it does not keep the JVM alive if no dialog ever shows.
		Thread user = new Thread(LocalServerTest::answerWarning);
		user.setDaemon(true);
		user.start();
		LocalServer server = LocalServer.getInstance();
		// The listener is registered before initialize so that startup and exit messages are both
		// captured.
		server.addServerMessageListener(event -> messages.add(event.getMessage()));
		assertEquals(LocalServerStatus.INITIALIZED, server.initialize());
		assertTrue(warning, warning.contains("developer license"));
	}

	@AfterClass
	public static void shutdown() {
		assertEquals(LocalServerStatus.NOT_INITIALIZED, LocalServer.getInstance().shutdown());
		assertTrue(messages.contains("Local server exited, code: 0"));
	}

	/** As a user answers the licence warning: waits for the dialog and presses its button. */
	static void answerWarning() {
		// The loop polls every 100 ms until the warning has been read, and it returns quietly if
		// interrupted.
		while (warning == null) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && "ArcGIS Runtime".equals(((JDialog) window).getTitle())) {
					// The message is taken from the option pane expected at index 0 of the
					// dialog's content pane.
					warning = ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage().toString();
					JButton ok = button(window);
					// The click is queued on the event dispatch thread, where Swing components
					// must be used.
					SwingUtilities.invokeLater(ok::doClick);
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static JButton button(Container container) {
		for (Component c : container.getComponents()) {
			// The search is depth-first in component order and returns the first JButton found, or
			// null when the tree holds none. For an OK/Cancel pane, this gives whichever button
			// was added first.
			JButton found = c instanceof JButton ? (JButton) c : c instanceof Container ? button((Container) c) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void featureAndMapLayersOfPackagesQueryAndDrawOnAMap() throws Exception {
		// The sample is copied to a temporary folder so that the map service runs from a different
		// path, whose folder name appears in the export URL. Files.walk yields the root first, and
		// its empty relative path resolves to copy itself. Parents come before children, so each
		// directory exists before its files are copied.
		Path copy = Files.createTempDirectory("MapPackage");
		try (Stream<Path> files = Files.walk(Paths.get(SAMPLE))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, copy.resolve(Paths.get(SAMPLE).relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		ArcGISLocalFeatureLayer features = new ArcGISLocalFeatureLayer(SAMPLE, "Cities", true);
		ArcGISLocalDynamicMapServiceLayer map = new ArcGISLocalDynamicMapServiceLayer(copy.toString());
		JMap jmap = new JMap();
		jmap.getLayers().add(map);
		jmap.getLayers().add(features);
		JFrame frame = new JFrame();
		frame.add(jmap);
		frame.setSize(400, 300);
		// Showing the frame on the event dispatch thread makes the map lay out and request its
		// layers' data.
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		try {
			initialized(map);
			initialized(features);
			assertTrue(features.getSource() instanceof LocalFeatureService);
			assertTrue(features.getUrl(), features.getUrl().endsWith("/FeatureServer/0"));

			Query query = new Query();
			// The where clause 1=1 matches every row.
			query.setWhere("1=1");
			// The future turns the callback into a blocking get. A reported error comes back from
			// get as an ExecutionException, and no answer within 10 seconds as a TimeoutException.
			CompletableFuture<FeatureSet> found = new CompletableFuture<FeatureSet>();
			features.queryFeatures(query, new CallbackListener<FeatureSet>() {
				public void onCallback(FeatureSet value) {
					found.complete(value);
				}

				public void onError(Throwable e) {
					found.completeExceptionally(e);
				}
			});
			assertTrue(found.get(10, TimeUnit.SECONDS).getGraphics().length > 0);
			// the map draws the feature layer's features that it fetched for its view, and the map layer's image
			String export = "/services/" + copy.getFileName() + "/MapServer/export";
			// This waits at most 100 × 100 ms, or 10 seconds, for both the fetched features and
			// the export request.
			for (int i = 0; i < 100 && (features.getNumberOfGraphics() == 0 || messages.stream().noneMatch(m -> m.endsWith(export))); i++) {
				Thread.sleep(100);
			}
			assertTrue(features.getNumberOfGraphics() > 0);
			assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.endsWith(export)));
		} finally {
			// These steps sit in finally so that a failed assertion still disposes the frame and
			// stops both services.
			SwingUtilities.invokeAndWait(frame::dispose);
			map.getSource().stop();
			features.getSource().stop();
		}
	}

	@Test
	public void geoprocessingServiceOfAPackageRunsItsTool() throws Exception {
		LocalGeoprocessingService service = new LocalGeoprocessingService("stubs/data/arcgis/rest/services/Tools");
		service.setServiceType(GPServiceType.EXECUTE);
		assertEquals(LocalServiceStatus.STARTED, service.start());
		GPFeatureRecordSetLayer input = new GPFeatureRecordSetLayer("Input_Features");
		FeatureSet points = new FeatureSet();
		points.setSpatialReference(SpatialReference.create(102100));
		input.setFeatureSet(points);
		input.setGeometryType(Geometry.Type.POINT);
		input.addGraphic(new Graphic(new Point(0, 0), null));
		GPLinearUnit distance = new GPLinearUnit("Distance");
		distance.setDistance(100);
		distance.setUnits("esriMeters");
		// The tool name is appended to the service URL, and its two inputs are a single point at
		// 0,0 and a distance of 100 meters.
		GPParameter[] out = new Geoprocessor(service.getUrlGeoprocessingService() + "/BufferPoints")
				.execute(Arrays.<GPParameter>asList(input, distance));
		// One input point must yield exactly one output graphic.
		assertEquals(1, ((GPFeatureRecordSetLayer) out[0]).getGraphics().size());
		service.stop();
	}

	/** A feature service lists its layers as editable, and once when started again after a stop. */
	@Test
	public void restartedFeatureServiceListsItsLayersOnce() {
		LocalFeatureService service = new LocalFeatureService(SAMPLE);
		assertEquals(LocalServiceStatus.STARTED, service.start());
		// The counts from the first start are kept and compared after the restart. A restart that
		// appended the layers again would double them.
		int layers = service.getFeatureLayers().size(), mapLayers = service.getMapLayers().size();
		assertTrue(layers > 0 && mapLayers > 0);
		assertTrue(service.getFeatureLayers().get(0).isEditable());
		service.stop();
		assertEquals(LocalServiceStatus.STARTED, service.start());
		assertEquals(layers, service.getFeatureLayers().size());
		assertEquals(mapLayers, service.getMapLayers().size());
		service.stop();
	}

	/** A tile package's entries after one without a name are indexed. */
	@Test
	public void tilePackageIndexesEntriesAfterANamelessOne() throws Exception {
		Path tpk = Files.createTempFile("tiles", ".tpk");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(tpk))) {
			// STORED entries need their size and CRC set before putNextEntry. Each entry holds the
			// single byte 'x', so both values are computed from that byte.
			zip.setMethod(ZipOutputStream.STORED);
			// The nameless entry comes first, so the tile entry after it is the one that must be
			// indexed.
			for (String name : new String[] {"", "L00/R0000C0000.png"}) {
				ZipEntry entry = new ZipEntry(name);
				CRC32 crc = new CRC32();
				crc.update('x');
				entry.setSize(1);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write('x');
			}
		}
		// The lookup uses lower case while the entry is stored in upper case, and the test expects
		// it to succeed.
		assertEquals("x", new String(new TilePackageReader(tpk.toString()).readEntryBytes("l00/r0000c0000.png")));
		Files.delete(tpk);
	}

	/** A path that is not there fails in the client; a locator that the folder lacks, at the server. */
	@Test
	public void missingPackagesFailToStart() {
		LocalMapService missing = new LocalMapService("stubs/data/NoSuchPackage");
		// This folder does not exist, so the client reports the failure with a message ending in
		// "does not exist."
		assertEquals(LocalServiceStatus.STARTFAILED, missing.start());
		assertTrue(missing.getError(), missing.getError().endsWith("does not exist."));
		// This folder exists but holds no locator by that name, so the failure is reported from
		// the server.
		LocalGeocodeService noLocator = new LocalGeocodeService("stubs/data/arcgis/rest/services", "NoSuchLocator");
		assertEquals(LocalServiceStatus.STARTFAILED, noLocator.start());
		assertTrue(noLocator.getError(), noLocator.getError().contains("holds no GeocodeServer.json"));
	}
}
