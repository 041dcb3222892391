package com.esri.core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.stubs.rest.RestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class ServerFolderTest {

	@Test
	public void downloadsAJobsOutputFolder() throws Exception {
		try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
			String service = server.getUrl() + "/arcgis/rest/services/SampleWorld/MapServer";
			Map<String, String> params = new HashMap<String, String>();
			params.put("levels", "0,1");
			ObjectMapper mapper = new ObjectMapper();
			String job = mapper.readTree(JsonRequestHandler.requestJson(service + "/exportTiles", params, null)).get("jobId").getTextValue();
			JsonNode status;
			do {
				Thread.sleep(50);
				status = mapper.readTree(JsonRequestHandler.requestJson(service + "/exportTiles/jobs/" + job, null, null));
			} while (!status.get("jobStatus").getTextValue().matches("esriJobSucceeded|esriJobFailed"));

			String output = server.getUrl() + "/arcgis/rest/directories/arcgisoutput/" + job;
			ServerFolder folder = ServerFolder.fromJson(JsonRequestHandler.requestJson(output, null, null), job, null);
			assertNull(folder.findFile("missing.xml"));
			ServerFolder layers = folder.findFile("conf.cdi").getParent();
			final List<Long> reported = new ArrayList<Long>();
			layers.setProgressListener(new ServerFolder.ProgressListener() {
				public void reportProgress(long done, long total, String file, long bytes, long totalBytes) {
					reported.add(total);
				}
			});
			File local = Files.createTempDirectory("tiles").toFile();
			layers.download(local.getPath());

			assertEquals(local.getPath(), layers.getPath());
			assertTrue(new File(local, "conf.xml").isFile());
			assertTrue(new File(local, "_alllayers/L01").list().length > 0);
			long onDisk = Files.walk(local.toPath()).filter(Files::isRegularFile).count();
			assertEquals(Long.valueOf(onDisk), reported.get(reported.size() - 1));
		}
	}
}
