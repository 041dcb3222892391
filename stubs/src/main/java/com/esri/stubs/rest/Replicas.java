/*
 * Part of the stand-in for the REST services (see RestServer): feature service replicas
 * (replicas, replicas/<id>, createReplica, synchronizeReplica, unRegisterReplica) in JSON
 * format, embedded or by URL, synchronously or as a job. Changes since a replica's server
 * generation come from the edit generations that the layers record.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.locationtech.jts.geom.Geometry;

/** Replicas of feature services, by service name and replica id. */
final class Replicas {

    private final Services services;
    private final Map<String, Map<String, Map<String, Object>>> replicas = new ConcurrentHashMap<>();

    Replicas(Services services) {
        this.services = services;
    }

    boolean handle(Call c, Services.Svc svc, List<String> op) throws IOException {
        Map<String, Map<String, Object>> mine = replicas.computeIfAbsent(svc.name, k -> new LinkedHashMap<>());
        switch (op.get(0)) {
            case "replicas":
                if (op.size() == 1) {
                    List<Object> out = new ArrayList<>();
                    mine.values().forEach(r -> out.add(Json.obj("replicaName", r.get("replicaName"), "replicaID", r.get("replicaID"))));
                    c.json(out);
                } else {
                    c.json(Json.pub(find(mine, op.get(1))));
                }
                return true;
            case "createReplica": {
                Map<String, Object> r = create(c, svc);
                Map<String, Object> opts = Json.map(Json.parse(c.get("replicaOptions", "{}")));
                boolean register = opts.containsKey("registerExistingData");
                if (register) {
                    for (Object g : Json.list(Json.map(opts.get("registerExistingData")).get("refLayerServerGens"))) {
                        Map<String, Object> gen = Json.map(g);
                        for (Object lsg : Json.list(r.get("layerServerGens"))) {
                            if (Json.num(Json.map(lsg).get("id")) == Json.num(gen.get("id"))) {
                                Json.map(lsg).put("serverGen", gen.get("serverGen"));
                            }
                        }
                    }
                }
                mine.put((String) r.get("replicaID"), r);
                // The dataFormat and returnAttachments parameters are not read in this stub. The
                // replica is always JSON with no attachments, unlike the ArcGIS REST API, which
                // can also deliver SQLite geodatabase, shapefile or file geodatabase data and
                // include attachments.
                answer(c, svc, r, () -> register ? data(r, null) : data(r, layers(svc, r, -1, true)));
                return true;
            }
            case "synchronizeReplica": {
                Map<String, Object> r = find(mine, c.get("replicaID", c.get("replicaId")));
                List<Object> syncLayers = Json.list(Json.parse(c.get("syncLayers", "[]")));
                // The closeReplica and rollbackOnFailure parameters are not read in this stub. The
                // replica stays registered after a sync, unlike the ArcGIS REST API, where
                // closeReplica=true unregisters it once the sync ends.
                answer(c, svc, r, () -> {
                    List<Object> edits = new ArrayList<>();
                    for (Object o : syncLayers) {
                        Map<String, Object> sl = Json.map(o);
                        int id = (int) Json.num(sl.get("id"));
                        long gen = sl.get("serverGen") == null ? 0 : (long) Json.num(sl.get("serverGen"));
                        boolean snapshot = "snapshot".equals(sl.get("syncDirection"));
                        // A layer whose syncDirection is upload still gets the server's changes
                        // since its generation in this stub, unlike the ArcGIS REST API, where an
                        // upload-only layer sends its edits and receives none.
                        edits.addAll(layers(svc, r, id, snapshot ? true : null, gen));
                    }
                    // Client edits come only from an upload item here, and an inline edits
                    // parameter is ignored, unlike the ArcGIS REST API, where synchronizeReplica
                    // also takes the edits as JSON in the request.
                    applyUpload(svc, c.get("editsUploadID"));
                    r.put("lastSyncDate", System.currentTimeMillis());
                    return data(r, edits);
                });
                return true;
            }
            case "unRegisterReplica":
                mine.remove(find(mine, c.get("replicaID", c.get("replicaId"))).get("replicaID"));
                c.json(Json.obj("success", true));
                return true;
            default:
                return false;
        }
    }

    private static Map<String, Object> find(Map<String, Map<String, Object>> mine, String id) {
        Map<String, Object> r = id == null ? null : mine.get(id);
        if (r == null) {
            throw new Call.Fault(400, "Replica not found: " + id);
        }
        return r;
    }

    private Map<String, Object> create(Call c, Services.Svc svc) throws IOException {
        if (!Boolean.TRUE.equals(svc.info.get("syncEnabled"))) {
            throw new Call.Fault(400, "The service is not sync enabled");
        }
        Map<String, Object> queries = Json.map(Json.parse(c.get("layerQueries", "{}")));
        List<Object> layerList = new ArrayList<>();
        String ids = c.get("layers", "");
        if (ids.trim().startsWith("[")) {
            ids = ids.replaceAll("[\\[\\]\\s]", "");
        }
        if (ids.isEmpty()) {
            ids = services.layerIds(svc).stream().map(String::valueOf).reduce((a, b) -> a + "," + b).orElse("");
        }
        List<Object> gens = new ArrayList<>();
        long now = services.server.generation.get();
        for (String id : ids.split(",")) {
            if (id.isBlank()) {
                continue;
            }
            services.layer(svc, Integer.parseInt(id.trim()));
            Map<String, Object> q = Json.map(queries.get(id.trim()));
            layerList.add(Json.obj("id", Integer.parseInt(id.trim()), "queryOption", q.getOrDefault("queryOption", "useFilter"),
                    "useGeometry", q.getOrDefault("useGeometry", true), "includeRelated", q.getOrDefault("includeRelated", false),
                    "where", q.get("where")));
            gens.add(Json.obj("id", Integer.parseInt(id.trim()), "serverGen", now));
        }
        Map<String, Object> geometry = null;
        if (c.get("geometry") != null) {
            geometry = Geo.toJson(Geo.param(c.get("geometry")), c.get("geometryType"));
            Object sr = Geo.srJson(c.get("inSR"));
            geometry.put("spatialReference", sr != null ? sr : Json.copy(svc.info.get("spatialReference")));
        }
        String name = c.get("replicaName", "replica");
        return Json.obj("replicaName", name, "replicaID", "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}",
                "replicaOwner", services.server.signedInQuietly(c), "layers", layerList, "layerServerGens", gens, "geometry", geometry,
                "syncModel", c.get("syncModel", "perLayer"), "creationDate", System.currentTimeMillis(), "lastSyncDate", System.currentTimeMillis(),
                "targetType", "client");
    }

    private List<Object> layers(Services.Svc svc, Map<String, Object> r, int only, boolean all) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Object o : Json.list(r.get("layers"))) {
            int id = (int) Json.num(Json.map(o).get("id"));
            if (only < 0 || only == id) {
                out.addAll(layers(svc, r, id, all, -1));
            }
        }
        return out;
    }

    /** One layer's entry: all its replica features as adds, or the changes since a generation. */
    private List<Object> layers(Services.Svc svc, Map<String, Object> r, int id, Boolean all, long since) throws IOException {
        Map<String, Object> q = null;
        for (Object o : Json.list(r.get("layers"))) {
            if (Json.num(Json.map(o).get("id")) == id) {
                q = Json.map(o);
            }
        }
        if (q == null) {
            throw new Call.Fault(400, "Layer " + id + " is not in the replica");
        }
        if ("none".equals(q.get("queryOption"))) {
            return List.of(Json.obj("id", id, "features", List.of()));
        }
        Predicate<Map<String, Object>> where = "useFilter".equals(q.get("queryOption")) ? Where.compile(Json.str(q.get("where"))) : a -> true;
        Services.Layer l = services.layer(svc, id);
        Geometry g = Boolean.TRUE.equals(q.get("useGeometry")) && r.get("geometry") != null && !"all".equals(q.get("queryOption"))
                ? Geo.project(Geo.toJts(Json.map(r.get("geometry"))), Geo.wkid(Json.map(r.get("geometry")).get("spatialReference")), Query.wkid(svc, l)) : null;
        List<Object> adds = new ArrayList<>();
        List<Object> updates = new ArrayList<>();
        List<Object> deletes = new ArrayList<>();
        synchronized (l) {
            for (Map<String, Object> f : l.features) {
                Geometry fg = g == null ? null : Geo.toJts(Json.map(f.get("geometry")));
                if (!where.test(Query.filled(l, Json.map(f.get("attributes")))) || g != null && fg != null && !fg.intersects(g)) {
                    continue;
                }
                long created = ((Number) f.getOrDefault("_created", 0L)).longValue();
                long changed = ((Number) f.getOrDefault("_gen", 0L)).longValue();
                Map<String, Object> out = Json.obj("attributes", Json.copy(f.get("attributes")));
                if (f.get("geometry") != null) {
                    out.put("geometry", Json.copy(f.get("geometry")));
                }
                if (all != null && all || created > since) {
                    adds.add(out);
                } else if (changed > since) {
                    updates.add(out);
                }
            }
            if (all == null) {
                l.deleted.forEach((oid, gen) -> {
                    if (gen > since) {
                        deletes.add(String.valueOf(oid));
                    }
                });
            }
        }
        if (all != null && all) {
            return List.of(Json.obj("id", id, "definition", services.layerInfo(l), "features", adds));
        }
        return List.of(Json.obj("id", id, "features", Json.obj("adds", adds, "updates", updates, "deleteIds", deletes)));
    }

    /** Applies the client's edits of an uploaded delta ({"edits": [{"id", "features": {"adds", "updates", "deleteIds"}}]}). */
    private void applyUpload(Services.Svc svc, String uploadId) throws IOException {
        Map<String, Object> item = uploadId == null ? null : services.uploads.get(uploadId);
        if (uploadId != null && (item == null || item.get("_data") == null)) {
            throw new Call.Fault(400, "Upload not found: " + uploadId);
        }
        if (item == null) {
            return;
        }
        Map<String, Object> delta = Json.map(Json.parse(new String((byte[]) item.get("_data"), java.nio.charset.StandardCharsets.UTF_8)));
        for (Object o : Json.list(delta.get("edits"))) {
            Map<String, Object> e = Json.map(o);
            Map<String, Object> f = Json.map(e.get("features"));
            services.applyEdits(services.layer(svc, (int) Json.num(e.get("id"))), text(f.get("adds")), text(f.get("updates")),
                    text(f.get("deleteIds")), false);
        }
    }

    private static String text(Object o) throws IOException {
        return o == null ? null : Json.write(o, false);
    }

    private Map<String, Object> data(Map<String, Object> r, List<Object> edits) {
        long now = services.server.generation.get();
        for (Object lsg : Json.list(r.get("layerServerGens"))) {
            Json.map(lsg).put("serverGen", now);
        }
        Map<String, Object> out = Json.obj("replicaName", r.get("replicaName"), "replicaID", r.get("replicaID"),
                "syncModel", r.get("syncModel"), "layerServerGens", Json.copy(r.get("layerServerGens")));
        if (edits != null) {
            out.put("edits", edits);
        }
        return out;
    }

    /** The replica's data now (embedded), by URL, or as a job when async=true. */
    private void answer(Call c, Services.Svc svc, Map<String, Object> r, IoSupplier data) throws IOException {
        boolean byUrl = "esriTransportTypeUrl".equals(c.get("transportType"));
        String svcUrl = c.base + "/arcgis/rest/services/" + svc.name + "/" + svc.type;
        if (c.flag("async", false)) {
            Jobs.Job job = services.server.jobStore.submit(c.params, j -> {
                String name = "replicas/" + j.id + ".json";
                services.server.jobStore.output.put(name, Json.write(data.get(), false).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                j.result("resultUrl", "GPString", c.base + "/arcgis/rest/directories/arcgisoutput/" + name);
            });
            job.view = j -> {
                String status = j.status.equals("esriJobSucceeded") ? "Completed" : j.status.equals("esriJobFailed") ? "Failed"
                        : j.status.equals("esriJobSubmitted") ? "Pending" : "InProgress";
                Map<String, Object> out = Json.obj("replicaName", r.get("replicaName"), "replicaID", r.get("replicaID"),
                        "status", status, "transportType", "esriTransportTypeUrl", "responseType", "esriReplicaResponseTypeData");
                if (j.results.containsKey("resultUrl")) {
                    out.put("resultUrl", j.results.get("resultUrl").get("value"));
                }
                return out;
            };
            c.json(Json.obj("statusUrl", svcUrl + "/jobs/" + job.id));
        } else if (byUrl) {
            String name = "replicas/" + Sharing.newId() + ".json";
            services.server.jobStore.output.put(name, Json.write(data.get(), false).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            c.json(Json.obj("replicaName", r.get("replicaName"), "replicaID", r.get("replicaID"), "transportType", "esriTransportTypeUrl",
                    "responseType", "esriReplicaResponseTypeData", "resultUrl", c.base + "/arcgis/rest/directories/arcgisoutput/" + name));
        } else {
            c.json(data.get());
        }
    }

    /** Supplies replica data; may fail with an I/O error. */
    interface IoSupplier {
        Map<String, Object> get() throws IOException;
    }
}
