/*
 * Runs ExportTileCacheTask against the sample map service. It first estimates the size of a
 * two-level export, then generates it once as a zip tile package and once as a cache folder,
 * recording status callbacks the second time. The recovery directory and every download directory
 * come from a JUnit temporary folder.
 */
package com.esri.core.tasks.tilecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.stubs.rest.RestServer;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTileCacheTaskTest {

  /**
   * TemporaryFolder makes a fresh root for each test and deletes it afterwards. Each newFolder
   * call returns a separate empty directory, so the two exports never share a download folder.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Levels 0 and 2 around Seattle (web Mercator): one tile on each level. */
  @Test
  public void estimatesThenExportsAndDownloadsATilePackage() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      ExportTileCacheTask task = new ExportTileCacheTask(
          server.getUrl() + "/arcgis/rest/services/SampleWorld/MapServer", null);
      // The recovery directory gets its own folder, apart from the download folders created below.
      task.setRecoveryDir(tmp.newFolder().getPath());
      // The first argument is true here and false below. The first run's path is opened as a zip
      // file, while the second run's path is a directory holding conf.cdi, which is how the two
      // outputs are told apart.
      ExportTileCacheParameters params = new ExportTileCacheParameters(true, new double[] { 0, 2 },
          ExportTileCacheParameters.ExportBy.ID, new Envelope(-13650000, 6000000, -13600000, 6050000),
          SpatialReference.create(102100));
      // Both calls return futures, and get() blocks the test thread until the estimate or the
      // download completes.
      assertTrue(task.estimateTileCacheSize(params, null).get() > 0);
      String path = task.generateTileCache(params, null, null, tmp.newFolder().getPath()).get();
      List<String> tiles = new ArrayList<String>();
      // Only .png entries are collected, and they are sorted next so that the check does not
      // depend on the zip's entry order.
      try (ZipFile tpk = new ZipFile(new File(path))) {
        tpk.stream().filter(e -> e.getName().endsWith(".png")).forEach(e -> tiles.add(e.getName()));
      }
      Collections.sort(tiles);
      // Entry names follow level, row and column folders: L02/R00000001/C00000000 is level 2, row
      // 1, column 0, so the envelope covers a single tile on each requested level.
      assertEquals(List.of("v101/SampleWorld/_alllayers/L00/R00000000/C00000000.png",
          "v101/SampleWorld/_alllayers/L02/R00000001/C00000000.png"), tiles);
      List<ExportTileCacheStatus> statuses = new ArrayList<ExportTileCacheStatus>();
      params = new ExportTileCacheParameters(false, new double[] { 0, 2 }, ExportTileCacheParameters.ExportBy.ID,
          new Envelope(-13650000, 6000000, -13600000, 6050000), SpatialReference.create(102100));
      // The listener adds from whatever thread the task reports on. onError is empty, so a failure
      // shows up only through get() or the last recorded status.
      path = task.generateTileCache(params, new CallbackListener<ExportTileCacheStatus>() {
        public void onCallback(ExportTileCacheStatus status) {
          statuses.add(status);
        }

        public void onError(Throwable e) {
        }
      }, null, tmp.newFolder().getPath()).get();
      assertTrue(new File(path, "conf.cdi").exists());
      // Only the last status is checked. If no status had arrived, statuses.get(size - 1) would
      // throw IndexOutOfBoundsException.
      assertEquals(GPJobResource.JobStatus.SUCCEEDED, statuses.get(statuses.size() - 1).getStatus());
    }
  }
}
