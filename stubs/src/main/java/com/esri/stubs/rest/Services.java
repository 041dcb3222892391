/*
 * Part of the stand-in for the ArcGIS REST services (see RestServer): the services directory,
 * map and feature service and layer info, and the operations on layers.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Map and feature services under data/arcgis/rest/services/<name>/<Type>.json. */
final class Services {

    /** A layer or table: its info and, in memory, its features (edits change them). */
    static final class Layer {
        final Map<String, Object> info;
        final List<Map<String, Object>> features = new ArrayList<>();
        final Map<Long, List<Map<String, Object>>> attachments = new ConcurrentHashMap<>();
        long nextId = 1;

        Layer(Map<String, Object> file) {
            this.info = file;
            for (Object f : Json.list(file.remove("features"))) {
                Map<String, Object> feature = Json.map(f);
                features.add(feature);
                nextId = Math.max(nextId, oid(feature) + 1);
            }
        }

        String oidField() {
            Object f = info.get("objectIdField");
            return f == null ? "OBJECTID" : f.toString();
        }

        long oid(Map<String, Object> feature) {
            Object v = Json.map(feature.get("attributes")).get(oidField());
            return v == null ? 0 : ((Number) v).longValue();
        }
    }

    private static final List<String> TYPES = List.of("MapServer", "FeatureServer", "GPServer",
            "GeocodeServer", "ImageServer", "GeometryServer");

    final RestServer server;
    final Path root;
    private final Map<Path, Layer> layers = new ConcurrentHashMap<>();

    Services(RestServer server) {
        this.server = server;
        this.root = server.data.resolve("arcgis/rest/services");
    }

    void handle(Call c, String rest) throws IOException {
        List<String> segs = Arrays.stream(rest.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        int i = 0;
        while (i < segs.size() && !TYPES.contains(segs.get(i))) {
            i++;
        }
        if (i == segs.size()) {
            c.json(catalog(String.join("/", segs)));
            return;
        }
        String name = String.join("/", segs.subList(0, i));
        String type = segs.get(i);
        List<String> tail = segs.subList(i + 1, segs.size());
        Path file = root.resolve(name + "/" + type + ".json");
        if (name.isEmpty() || !Files.isRegularFile(file)) {
            throw new Call.Fault(404, "Service " + name + "/" + type + " not found");
        }
        Map<String, Object> info = Json.map(Json.read(file));
        server.signedIn(c, Boolean.TRUE.equals(info.get("_secured")));
        Svc svc = new Svc(name, type, info, root.resolve(name));
        if (tail.isEmpty()) {
            c.json(serviceInfo(svc));
        } else if (tail.get(0).equals("layers") && tail.size() == 1) {
            List<Object> ls = new ArrayList<>();
            List<Object> ts = new ArrayList<>();
            for (int id : layerIds(svc)) {
                Map<String, Object> li = layerInfo(layer(svc, id));
                ("Table".equals(li.get("type")) ? ts : ls).add(li);
            }
            c.json(Json.obj("layers", ls, "tables", ts));
        } else if (tail.get(0).matches("\\d+")) {
            Layer layer = layer(svc, Integer.parseInt(tail.get(0)));
            if (tail.size() == 1) {
                c.json(layerInfo(layer));
            } else {
                layerOp(c, svc, layer, tail.subList(1, tail.size()));
            }
        } else {
            serviceOp(c, svc, tail);
        }
    }

    /** A service of a request: its name, type, info and folder. */
    static final class Svc {
        final String name;
        final String type;
        final Map<String, Object> info;
        final Path dir;

        Svc(String name, String type, Map<String, Object> info, Path dir) {
            this.name = name;
            this.type = type;
            this.info = info;
            this.dir = dir;
        }
    }

    private Map<String, Object> catalog(String folder) throws IOException {
        Path dir = root.resolve(folder);
        if (!Files.isDirectory(dir)) {
            throw new Call.Fault(404, "Folder not found: " + folder);
        }
        List<Object> folders = new ArrayList<>();
        List<Object> services = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            for (Path d : s.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
                String n = (folder.isEmpty() ? "" : folder + "/") + d.getFileName();
                boolean any = false;
                for (String t : TYPES) {
                    if (Files.isRegularFile(d.resolve(t + ".json"))) {
                        services.add(Json.obj("name", n, "type", t));
                        any = true;
                    }
                }
                if (!any) {
                    folders.add(n);
                }
            }
        }
        return Json.obj("currentVersion", 10.91, "folders", folders, "services", services);
    }

    /** Layer ids of a service: the files n.json in its MapServer or FeatureServer folder. */
    List<Integer> layerIds(Svc svc) throws IOException {
        List<Integer> ids = new ArrayList<>();
        for (String t : new String[] {svc.type, "FeatureServer", "MapServer"}) {
            Path d = svc.dir.resolve(t);
            if (ids.isEmpty() && Files.isDirectory(d)) {
                try (Stream<Path> s = Files.list(d)) {
                    s.map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d+\\.json"))
                            .forEach(n -> ids.add(Integer.parseInt(n.substring(0, n.length() - 5))));
                }
            }
        }
        ids.sort(null);
        return ids;
    }

    /** The layer's state, loaded once per server; MapServer and FeatureServer share it. */
    Layer layer(Svc svc, int id) throws IOException {
        for (String t : new String[] {svc.type, "FeatureServer", "MapServer"}) {
            Path f = svc.dir.resolve(t + "/" + id + ".json");
            if (Files.isRegularFile(f)) {
                Layer l = layers.get(f);
                if (l == null) {
                    l = new Layer(Json.map(Json.read(f)));
                    Layer old = layers.putIfAbsent(f, l);
                    l = old == null ? l : old;
                }
                return l;
            }
        }
        throw new Call.Fault(404, "Invalid layer id: " + id);
    }

    Map<String, Object> layerInfo(Layer l) {
        Map<String, Object> out = Json.pub(l.info);
        out.putIfAbsent("type", "Feature Layer");
        out.putIfAbsent("objectIdField", l.oidField());
        return out;
    }

    private Map<String, Object> serviceInfo(Svc svc) throws IOException {
        Map<String, Object> out = Json.pub(svc.info);
        if (("MapServer".equals(svc.type) || "FeatureServer".equals(svc.type)) && !out.containsKey("layers")) {
            List<Object> ls = new ArrayList<>();
            List<Object> ts = new ArrayList<>();
            for (int id : layerIds(svc)) {
                Map<String, Object> li = layer(svc, id).info;
                Map<String, Object> entry = Json.obj("id", id, "name", li.get("name"));
                if ("Table".equals(li.get("type"))) {
                    ts.add(entry);
                } else {
                    entry.put("parentLayerId", -1);
                    entry.put("defaultVisibility", true);
                    entry.put("subLayerIds", null);
                    entry.put("minScale", 0);
                    entry.put("maxScale", 0);
                    entry.put("geometryType", li.get("geometryType"));
                    ls.add(entry);
                }
            }
            out.put("layers", ls);
            out.put("tables", ts);
        }
        return out;
    }

    private void layerOp(Call c, Svc svc, Layer layer, List<String> op) throws IOException {
        throw new Call.Fault(400, "Unsupported operation: " + String.join("/", op));
    }

    private void serviceOp(Call c, Svc svc, List<String> op) throws IOException {
        throw new Call.Fault(400, "Unsupported operation: " + String.join("/", op));
    }
}
