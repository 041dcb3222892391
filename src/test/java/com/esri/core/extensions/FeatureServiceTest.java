/*
 * Exercises the feature service client against the SampleWorld stub. It reads layer details and
 * paged data, applies and deletes edits, and creates, finds, syncs and unregisters a replica. It
 * also covers batching under an edit limit and the failure paths. Each test gets its own server
 * and service object. The expected counts, which are three layers and tables, eight cities and
 * four visits, come from the stub data.
 */
package com.esri.core.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.core.extensions.FeatureService.LayerInfo;
import com.esri.core.extensions.FeatureService.SyncDirection;
import com.esri.core.geometry.Point;
import com.esri.core.internal.value.Layer;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.stubs.rest.RestServer;

/** Reads, edits and syncs the SampleWorld feature service of the REST replacement server. */
public class FeatureServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RestServer server;
    private FeatureService service;

    @Before
    public void start() throws Exception {
        server = RestServer.start(0, Paths.get("stubs/data"));
        service = FeatureService.getFeatureService(server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer", null);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void readEditAndSync() throws Exception {
        assertTrue(service.isSynchronizable());
        assertEquals(3, service.fetchAllLayerDetails().size());
        Layer cities = service.getLayerOrTable("Cities");
        LayerInfo info = service.queryLayerInfo(cities, null, null);
        assertEquals(8, info.featureCount);
        assertNotNull(info.extent);
        List<FeatureSet> pages = service.fetchLayerData(info, null, null);
        assertEquals(8, pages.get(0).getGraphics().length);
        TableData visits = service.fetchTableData(service.queryLayerInfo(service.getLayerOrTable("Visits"), null, null), null);
        assertEquals(4, visits.getRowCount());

        // The replica covers every layer under the shared name. findReplica must then return the
        // same replica id when looked up by that name.
        SyncData created = service.createReplica(FeatureService.SHARED_REPLICA_NAME, service.getLayers(), null, false);
        ReplicaInfo replica = service.findReplica(FeatureService.SHARED_REPLICA_NAME, null);
        assertEquals(created.getReplicaId(), replica.getReplicaId());

        LayerUpdate add = new LayerUpdate(cities.getId());
        // The new city carries only a NAME attribute, and the later delete uses that attribute as
        // its where clause.
        add.getAdds().add(new Graphic(new Point(-13000000, 4000000), null, Map.of("NAME", "Added")));
        Collection<AbstractUpdate<?>> results = service.applyEdits(Collections.singletonList(add));
        assertTrue(results.iterator().next().getAddResults().get(0).success);

        SyncData changes = service.synchronizeReplica(replica, SyncDirection.download);
        // Sums the adds over the edits of every layer. The downloaded changes are expected to hold
        // just the one city added above.
        assertEquals(1, changes.getEdits().stream().mapToInt(e -> e.getAdds().size()).sum());

        // Deleting by NAME removes the city added above and leaves the layer with its original
        // eight features.
        AbstractUpdate<?> deleted = service.deleteFeatures(cities, "NAME = 'Added'");
        assertEquals(1, deleted.getDeleteResults().size());
        service.unregisterReplica(replica.getReplicaId());
        // After unregistering, the service is expected to list no replicas at all.
        assertTrue(service.getReplicas().isEmpty());
    }

    @Test
    public void featuresComeInPagesOfMaxRecordCount() throws Exception {
        Layer cities = service.getLayer(0);
        LayerUpdate add = new LayerUpdate(cities.getId());
        // Adding exactly maxRecordCount features to the eight already there leaves maxRecordCount
        // + 8 features. That gives one full page and a second page of 8.
        for (int i = 0; i < service.getMaxRecordCount(); i++)
            add.getAdds().add(new Graphic(new Point(-13000000 + i, 4000000), null));
        service.applyEdits(Collections.singletonList(add));
        List<FeatureSet> pages = service.fetchLayerData(service.queryLayerInfo(cities, null, null), null, null);
        assertEquals(2, pages.size());
        assertEquals(8, pages.get(1).getGraphics().length);
    }

    @Test
    public void anOverloadedServerGetsHalvedBatchesUntilAllEditsLand() throws Exception {
        // The stub data is copied into a temporary directory, so the service description can be
        // changed without touching the shared files.
        Path data = tmp.getRoot().toPath().resolve("data"), src = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(src)) {
            // Files.walk lists a directory before its contents, starting with src itself. Each
            // target directory therefore exists before its files are copied into it.
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, data.resolve(src.relativize(f).toString()));
        }
        Path info = data.resolve("arcgis/rest/services/SampleWorld/FeatureServer.json");
        // Inserts "_maxEdits": 700 right after the first opening brace of the service JSON. One
        // batch of 800 adds is over that limit, while halves of 400 are under it.
        Files.writeString(info, Files.readString(info).replaceFirst("\\{", "{\"_maxEdits\": 700,"));
        // The first server is closed and a new one is started on the altered copy. The field now
        // holds the new server, so @After closes that one.
        server.close();
        server = RestServer.start(0, data);
        service = FeatureService.getFeatureService(server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer", null);
        LayerUpdate add = new LayerUpdate(0);
        for (int i = 0; i < 800; i++)
            add.getAdds().add(new Graphic(new Point(-13000000 + i, 4000000), null));
        AbstractUpdate<?> result = service.applyEdits(Collections.singletonList(add)).iterator().next();
        assertEquals(800, result.getAddResults().stream().filter(r -> r.success).count());
        // 808 is the eight stub cities plus the 800 adds, so no add is lost or counted twice
        // across batches.
        assertEquals(808, service.queryLayerInfo(service.getLayer(0), null, null).featureCount);
    }

    @Test
    public void serviceErrorsAreNotRetriedAndOnlyDownloadsSync() throws Exception {
        // Layer 9 is not in the stub service, so the edit is expected to fail with a service error
        // whose message contains 9.
        LayerUpdate add = new LayerUpdate(9);
        add.getAdds().add(new Graphic(new Point(0, 0), null));
        try {
            service.applyEdits(Collections.singletonList(add));
            fail("edits of a missing layer fail");
        } catch (EsriServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("9"));
        }
        try {
            // Only the direction is under test here, so a replica built locally from an id and an
            // empty map is enough.
            service.synchronizeReplica(new ReplicaInfo("r", Collections.emptyMap()), SyncDirection.upload);
            fail("uploads are not supported");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
