package com.esri.core.internal.tasks.ags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.internal.tasks.ags.query.QueryTask;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.Graphic;
import com.esri.stubs.rest.RestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

public class FeatureEditTasksTest {

  /** The feature layer's edit path: add a feature, attach a file to it, list and delete the attachment. */
  @Test
  public void addsAFeatureAndManagesItsAttachments() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      String url = server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer/0";
      assertEquals(url, new LayerServiceInfoTask(url, null).execute().getURL());

      FeatureEditParameters edit = new FeatureEditParameters();
      edit.adds = new Graphic[] { new Graphic(new Point(1, 2), null,
          Collections.<String, Object>singletonMap("NAME", "Added")) };
      edit.setSpatialReference(SpatialReference.create(102100));
      FeatureEditResult[][] results = new ApplyEditsTask(edit, url, null, null).execute();
      assertEquals(0, results[1].length);
      assertTrue(results[0][0].isSuccess());
      int oid = results[0][0].getObjectId();

      File file = File.createTempFile("note", ".txt");
      Files.write(file.toPath(), "hello".getBytes());
      AttachmentParameters params = new AttachmentParameters();
      params.setObjectId(oid);
      params.setFileAndContentType(file, "text/plain");
      assertTrue(new AddAttachmentTask(params, url, null).execute().isSuccess());

      AttachmentInfo[] infos = new QueryAttachmentInfosTask(params, url, null, null).execute();
      assertEquals(1, infos.length);
      assertEquals("text/plain", infos[0].getContentType());
      assertEquals(5, infos[0].getSize());

      params.setAttachmentIds(new long[] { infos[0].getId() });
      assertTrue(new DeleteAttachmentsTask(params, url, null).execute()[0].isSuccess());
      assertEquals(0, new QueryAttachmentInfosTask(params, url, null, null).execute().length);
      file.delete();
    }
  }

  /** A feature layer over a dynamic layer reads its description and features through .../dynamicLayer. */
  @Test
  public void describesAndQueriesADynamicLayer() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      String url = server.getUrl() + "/arcgis/rest/services/SampleWorld/MapServer";
      DynamicLayerInfo layer = new DynamicLayerInfo(0);
      assertEquals("Cities", new ServiceInfoTask(new ServiceInfoParams(layer), url + "/dynamicLayer", null)
          .execute().getName());
      QueryParams query = new QueryParams();
      query.setWhere("1=1");
      query.setDynamicLayerInfo(layer);
      assertTrue(new QueryTask(query, url, null).execute().getGraphics().length > 0);
    }
  }
}
