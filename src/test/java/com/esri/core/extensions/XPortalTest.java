/*
 * Signs in to the TLS stub portal with a user name and password and works on items through
 * XPortal. The first test adds a tile package, updates its data and properties, shares it with
 * groups and publishes it as a map service. It also creates a hosted feature service with a layer,
 * makes a folder and deletes the item. The second test covers a refused publish and an upload
 * stopped by a cancelled monitor. Tile packages are built as zip files that hold only a conf.xml.
 */
package com.esri.core.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.corebounce.io.IOCancelException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.value.Layer;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalAccess;
import com.esri.core.portal.PortalGroup;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalItemType;
import com.esri.stubs.rest.RestServer;

/** Publishes content to the portal of the REST replacement server as alice. */
public class XPortalTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Group ids that the sharing calls below use and expect back from the stub portal.
     */
    private static final String TEAM = "bbbb0000000000000000000000000001", BASEMAPS = "bbbb0000000000000000000000000003";
    private RestServer server;
    private XPortal portal;

    @Before
    public void start() throws Exception {
        server = RestServer.start(0, Paths.get("stubs/data"), true);
        // The stub server's key store becomes the JVM trust store, so HTTPS calls to it accept its
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", RestServer.keyStore().toString());
        UserCredentials alice = new UserCredentials();
        alice.setUserAccount("alice", "alice-pass");
        portal = new XPortal(server.getUrl(), null, alice);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void addUpdateSharePublishAndDelete() throws Exception {
        File tpk = tilePackage("roads.tpk", 0, 1);
        Map<String, Object> props = new HashMap<>();
        props.put("name", "roads.tpk");
        props.put("type", PortalItemType.TILE_PACKAGE);
        props.put("title", "Roads");
        props.put("tags", new String[] {"roads"});
        // A null item means add. The property map gives name, type, title and tags, and the
        // package file is uploaded as the item's data.
        PortalItem item = portal.addOrUpdateItem(null, props, null, new NullProgressMonitor(), tpk);
        assertEquals("Roads", item.getTitle());
        // The stored data must equal the uploaded file byte for byte.
        assertArrayEquals(Files.readAllBytes(tpk.toPath()), read(portal.fetchItemData(item)));

        File newer = tilePackage("roads.tpk", 0, 1, 2);
        props.put("title", "Roads 2");
        props.put("access", "org");
        // Passing the existing item updates it. The new title is read back, access "org" reads
        // back as ORGANIZATION, and the data is now a package with one more level.
        item = portal.addOrUpdateItem(item, props, null, new NullProgressMonitor(), newer);
        assertEquals("Roads 2", item.getTitle());
        assertEquals(PortalAccess.ORGANIZATION, item.getAccess());
        assertArrayEquals(Files.readAllBytes(newer.toPath()), read(portal.fetchItemData(item)));
        assertTrue(portal.getTags().contains("roads"));
        portal.setSharing(item, PortalAccess.SHARED, new String[] {TEAM}, XPortal.ResetGroups.Yes);
        // With ResetGroups.Yes the second call replaces the group list, so only BASEMAPS remains,
        // not both groups.
        portal.setSharing(item, PortalAccess.SHARED, new String[] {BASEMAPS}, XPortal.ResetGroups.Yes);
        assertEquals(BASEMAPS, item.fetchGroups().stream().map(PortalGroup::getGroupId).collect(Collectors.joining(",")));

        PortalItem service = portal.publish(item, "Roads 2", false);
        assertEquals(PortalItemType.MAP_SERVICE, service.getType());
        // The space in the title becomes an underscore in the service name.
        assertEquals("Roads_2", service.getName());
        // Publishing again under a taken name appends _0.
        assertEquals("Roads_2_0", portal.publish(item, "Roads 2", false).getName());
        // SampleWorld already exists, so the first free name expected is SampleWorld1.
        assertEquals("SampleWorld1", portal.findAvailableServiceName("SampleWorld", XPortal.SERVICE_TYPE_FEATURE_SERVICE));

        MapGeometry extent = new MapGeometry(new Envelope(0, 0, 10, 10), SpatialReference.create(3857));
        FeatureService hosted = portal.createFeatureService("Parcels", "parcels", "parcels", "", extent);
        assertTrue(hosted.getUrl().endsWith("/Parcels/FeatureServer"));
        Layer parcels = new Layer();
        parcels.setName("Parcels");
        parcels.setGeometryType(Geometry.Type.POLYGON);
        parcels.setExtent(extent);
        parcels.setFields(new ArrayList<>());
        hosted.addLayers(new ArrayList<>(List.of(parcels)));
        // Reopening the service from its URL with the portal's credentials must find the new layer
        // under the same id that addLayers gave it.
        assertEquals(hosted.getLayers().get(0).getId(), FeatureService.getFeatureService(hosted.getUrl(), portal.getCredentials()).getLayerOrTable("Parcels").getId());
        assertEquals("Work", portal.createFolder("Work").getTitle());

        portal.deleteItem(item);
        try {
            // Any exception at all from fetching the deleted item counts as the expected outcome.
            PortalItem.fetchItem(portal, item.getItemId());
            fail("a deleted item is gone");
        } catch (Exception expected) {
        }
    }

    @Test
    public void refusedPublishAndCancelledUpload() throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("name", "city.spk");
        props.put("type", PortalItemType.SCENE_PACKAGE);
        props.put("title", "City");
        PortalItem scene = portal.addOrUpdateItem(null, props, null, new NullProgressMonitor(), tilePackage("city.spk", 0));
        try {
            portal.publish(scene, "City", true);
            fail("the portal publishes tile packages only");
        } catch (IllegalStateException e) {
            // The message starts with a fixed prefix, followed by the portal's reason.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to publish this item. Reason: "));
        }
        NullProgressMonitor cancelled = new NullProgressMonitor();
        // The monitor is cancelled before the call, so the upload must stop with
        // IOCancelException.
        cancelled.setCanceled(true);
        try {
            portal.updateItem(scene, cancelled, tilePackage("city.spk", 1), false);
            fail("a cancelled upload stops");
        } catch (IOCancelException expected) {
        }
    }

    /** A tile package with a conf.xml naming the given levels. */
    private File tilePackage(String name, int... levels) throws Exception {
        File file = new File(tmp.newFolder(), name);
        StringBuilder conf = new StringBuilder("<CacheInfo><TileCacheInfo><SpatialReference><WKID>3857</WKID></SpatialReference><LODInfos>");
        for (int level : levels)
            conf.append("<LODInfo><LevelID>").append(level).append("</LevelID><Scale>").append(1e8 / (1 << level))
                    .append("</Scale><Resolution>").append(4e4 / (1 << level)).append("</Resolution></LODInfo>");
        conf.append("</LODInfos></TileCacheInfo></CacheInfo>");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The zip holds a single entry, at v101/Layers/conf.xml.
            zip.putNextEntry(new ZipEntry("v101/Layers/conf.xml"));
            zip.write(conf.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static byte[] read(InputStream in) throws Exception {
        // The stream is closed once it has been read, even if reading fails.
        try (InputStream data = in) {
            return data.readAllBytes();
        }
    }
}
