/*
 * Part of the stand-in for the REST services (see RestServer): geoprocessing services
 * (GPServer): service and task info, execute, submitJob and the job resources. The one tool
 * kind it runs ("_tool": "buffer" in the task file) buffers its input features through JTS.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.locationtech.jts.geom.Geometry;

/** GPServer: tasks in GPServer/<task>.json beside the service file GPServer.json. */
final class Gp {

    private Gp() {
    }

    static void handle(Call c, RestServer server, Services.Svc svc, List<String> tail) throws IOException {
        Path dir = svc.dir.resolve("GPServer");
        if (tail.isEmpty()) {
            Map<String, Object> out = Json.pub(svc.info);
            if (!out.containsKey("tasks") && Files.isDirectory(dir)) {
                try (Stream<Path> s = Files.list(dir)) {
                    out.put("tasks", s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json"))
                            .map(n -> n.substring(0, n.length() - 5)).sorted().collect(Collectors.toList()));
                }
            }
            c.json(out);
            return;
        }
        if (tail.get(0).equals("jobs")) {
            server.jobStore.handle(c, tail);
            return;
        }
        Path file = dir.resolve(tail.get(0) + ".json");
        if (!Files.isRegularFile(file)) {
            throw new Call.Fault(404, "Task not found: " + tail.get(0));
        }
        Map<String, Object> task = Json.map(Json.read(file));
        String op = tail.size() > 1 ? tail.get(1) : "";
        switch (op) {
            case "":
                c.json(Json.pub(task));
                return;
            case "execute":
                Jobs.Job done = Jobs.now(c.params, job -> run(task, c, job));
                c.json(Json.obj("results", new ArrayList<>(done.results.values()), "messages", new ArrayList<>(done.messages)));
                return;
            case "submitJob":
                c.json(server.jobStore.submit(c.params, job -> run(task, c, job)).resource(true));
                return;
            case "jobs":
                server.jobStore.handle(c, tail.subList(1, tail.size()));
                return;
            default:
                throw new Call.Fault(400, "Unsupported operation: " + op);
        }
    }

    private static void run(Map<String, Object> task, Call c, Jobs.Job job) {
        // Only the buffer tool runs here: a task file without "_tool": "buffer" fails with a 500
        // fault, whereas a real GPServer runs whatever tool the task publishes.
        if (!"buffer".equals(task.get("_tool"))) {
            throw new Call.Fault(500, "The task has no tool: " + task.get("name"));
        }
        String input = null;
        String distance = null;
        Object srJson = null;
        for (Object p : Json.list(task.get("parameters"))) {
            Map<String, Object> param = Json.map(p);
            String name = Json.str(param.get("name"));
            boolean in = "esriGPParameterDirectionInput".equals(param.get("direction"));
            String type = Json.str(param.get("dataType"));
            if (in && input == null && type.equals("GPFeatureRecordSetLayer")) {
                input = name;
                srJson = Json.map(param.get("defaultValue")).get("spatialReference");
            } else if (in && distance == null && type.equals("GPLinearUnit")) {
                distance = name;
            }
        }
        Map<String, Object> fs = Json.map(Json.parse(c.get(input)));
        if (fs.isEmpty()) {
            throw new Call.Fault(400, "Missing input: " + input);
        }
        // A missing distance becomes 1000 metres here, not the distance parameter's defaultValue
        // from the task file, which a GPServer would use.
        Object d = Json.parse(c.get(distance, "{\"distance\":1000,\"units\":\"esriMeters\"}"));
        double metres = d instanceof Number ? ((Number) d).doubleValue()
                : Json.num(Json.map(d).get("distance")) * unit(Json.str(Json.map(d).get("units")));
        // features without a spatial reference are in the input parameter's default one
        srJson = fs.getOrDefault("spatialReference", srJson);
        int sr = Geo.wkid(srJson);
        int processSr = Geo.wkid(c.get("env:processSR")) == 0 ? sr : Geo.wkid(c.get("env:processSR"));
        int outSr = Geo.wkid(c.get("env:outSR"));
        double units = metres / Geo.metresPerUnit(processSr);
        List<Object> out = new ArrayList<>();
        double area = 0;
        for (Object f : Json.list(fs.get("features"))) {
            Map<String, Object> feature = Json.map(f);
            Map<String, Object> gj = Json.map(feature.get("geometry"));
            Geometry g = Geo.project(Geo.toJts(gj), sr, processSr);
            if (g == null) {
                continue;
            }
            Geometry b = g.buffer(units, 16);
            area += b.getArea() * Math.pow(Geo.metresPerUnit(processSr), 2);
            b = Geo.project(b, processSr, outSr == 0 ? sr : outSr);
            out.add(Json.obj("attributes", Json.obj("FID", out.size() + 1, "BUFF_DIST", metres), "geometry", Geo.toJson(b, null)));
        }
        job.message("esriJobMessageTypeInformative", "Buffered " + out.size() + " features by " + metres + " metres.");
        Object outSrJson = outSr == 0 ? srJson : Geo.srJson(c.get("env:outSR"));
        for (Object p : Json.list(task.get("parameters"))) {
            Map<String, Object> param = Json.map(p);
            if (!"esriGPParameterDirectionOutput".equals(param.get("direction"))) {
                continue;
            }
            String name = Json.str(param.get("name"));
            switch (Json.str(param.get("dataType"))) {
                case "GPFeatureRecordSetLayer":
                    job.result(name, "GPFeatureRecordSetLayer", Json.obj("geometryType", "esriGeometryPolygon",
                            "spatialReference", outSrJson, "fields", List.of(
                                    Json.obj("name", "FID", "type", "esriFieldTypeOID", "alias", "FID"),
                                    Json.obj("name", "BUFF_DIST", "type", "esriFieldTypeDouble", "alias", "BUFF_DIST")),
                            "features", out, "exceededTransferLimit", false));
                    break;
                case "GPDouble":
                    job.result(name, "GPDouble", area);
                    break;
                case "GPLong":
                    job.result(name, "GPLong", out.size());
                    break;
                default:
                    job.result(name, "GPString", "Buffered " + out.size() + " features");
            }
        }
    }

    /** Metres per linear unit of the REST API's esri* unit names. */
    static double unit(String name) {
        // Any name not listed, such as esriInches or esriMillimeters, counts as metres here,
        // although the REST API's linear units include those names.
        switch (name == null ? "esriMeters" : name) {
            case "esriKilometers": return 1000;
            case "esriFeet": return 0.3048;
            case "esriYards": return 0.9144;
            case "esriMiles": return 1609.344;
            case "esriNauticalMiles": return 1852;
            case "esriCentimeters": return 0.01;
            default: return 1;
        }
    }
}
