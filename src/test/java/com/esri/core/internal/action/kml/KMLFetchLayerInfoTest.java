/*
 * Fetches layer info for a sample KML file from a local RestServer that serves files under
 * stubs/data. Before executing, it points the static default KML service URL at that server.
 * Results arrive two ways: through the callback, which records every delivered object or error in
 * arrival order, and through the returned KMLLayerInfo, and the test checks both. It then
 * separately checks how the parameters write a WKT spatial reference into the outSR request
 * parameter.
 */
package com.esri.core.internal.action.kml;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.value.KMLFolder;
import com.esri.core.internal.value.KMLNetworkLink;
import com.esri.core.map.CallbackListener;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.stubs.rest.RestServer;

/** Fetches a KML file's layer info through the KML service of the REST replacement server. */
public class KMLFetchLayerInfoTest {

    @Test
    public void layersFoldersAndNetworkLinksOfAKmlFile() throws Exception {
        // Port 0 lets the server pick a free port, and try-with-resources closes it even when an
        // assertion fails.
        try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
            // defaultUrl is static, so it is set here before the fetch runs and stays set after
            // this test.
            KMLFetchLayerInfo.defaultUrl = server.getUrl() + "/sharing/kml";
            // Callback results and errors go into one list in arrival order, so the index checks
            // below also check delivery order.
            List<Object> got = new ArrayList<>();
            KMLLayerInfo info = new KMLFetchLayerInfo(new KMLFetchLayerInfoParameters(server.getUrl() + "/kml/sample.kml",
                    null, SpatialReference.create(102100)), new CallbackListener<Object>() {
                        public void onCallback(Object result) {
                            got.add(result);
                        }

                        public void onError(Throwable error) {
                            got.add(error);
                        }
                    }).execute();

            // Four deliveries are expected: three feature layers at indexes 0 to 2, then the
            // network link at index 3.
            assertEquals(4, got.size());
            for (int i = 0; i < 3; i++) {
                assertEquals(ArcGISFeatureLayer.class, got.get(i).getClass());
            }
            ArcGISFeatureLayer points = (ArcGISFeatureLayer) got.get(0);
            assertEquals(2, points.getNumberOfGraphics());
            assertEquals("{name}", points.getPopupInfo(0).getTitle());
            assertEquals("Points", points.getPopupInfo(0).getLayerName());
            // The linked file's URL is expected to be absolute on the same server.
            assertEquals(server.getUrl() + "/kml/linked.kml", ((KMLNetworkLink) got.get(3)).getUrl());

            KMLFolder capitals = info.getFolders().get(0);
            assertEquals("Capitals", capitals.getName());
            assertEquals(2, capitals.getFeatureInfos().size());
            assertEquals(5, info.getFeatureInfos().size());
            // Layer-id maps are keyed by geometry type, and the point map holds layer ids 1 and 2.
            assertEquals(3, info.getLayerIdMaps().size());
            assertEquals(Set.of(1, 2), info.getLayerIdMaps().get(Geometry.Type.POINT).keySet());
            assertEquals(102100, info.getDefaultSpatialReference().getID());
            // The output spatial reference is 102100, so the extent's xmin is in Web Mercator
            // meters, checked to within 0.01.
            assertEquals(-13696204.68, info.getExtent().getXMin(), 0.01);
            String wkt = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]";
            // This is a separate parameters object with no URL, used only to build request
            // parameters; outSR is a JSON string whose wkt member must equal the input text
            // exactly.
            String outSR = new KMLFetchLayerInfoParameters(null, null, SpatialReference.create(wkt)).generateRequestParams().get("outSR");
            assertEquals(wkt, new ObjectMapper().readTree(outSR).get("wkt").getTextValue());
        }
    }
}
