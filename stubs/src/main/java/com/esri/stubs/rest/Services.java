/*
 * Part of the stand-in for the REST services (see RestServer): the services directory,
 * map and feature service and layer info, and the operations on layers.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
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
        /** Deleted global ids (object ids where the layer has none) with the edit generation that deleted them. */
        final Map<Object, Long> deleted = new ConcurrentHashMap<>();
        long nextId = 1;
        long nextAttachment = 1;

        Layer(Map<String, Object> file) {
            this.info = file;
            for (Object f : Json.list(file.remove("features"))) {
                Map<String, Object> feature = Json.map(f);
                features.add(feature);
                nextId = Math.max(nextId, oid(feature) + 1);
            }
            // attachments given in the data: "_attachments": {"<oid>": [{"id", "name", "contentType", "data" (base64)}]}
            Json.map(file.remove("_attachments")).forEach((oid, given) -> {
                List<Map<String, Object>> list = new java.util.concurrent.CopyOnWriteArrayList<>();
                for (Object a : Json.list(given)) {
                    Map<String, Object> att = new LinkedHashMap<>(Json.map(a));
                    att.put("_data", java.util.Base64.getDecoder().decode((String) att.remove("data")));
                    list.add(att);
                    nextAttachment = Math.max(nextAttachment, (long) Json.num(att.get("id")) + 1);
                }
                attachments.put(Long.parseLong(oid), list);
            });
        }

        Object gid(Map<String, Object> feature) {
            Object field = info.get("globalIdField");
            return field == null ? null : Json.map(feature.get("attributes")).get(field);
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
    /** Services created by publishing, by "name/Type". */
    final Map<String, Map<String, Object>> created = new ConcurrentHashMap<>();
    private final Replicas replicas = new Replicas(this);
    /** Items uploaded to services (uploads/register, uploadPart, commit), by item id. */
    final Map<String, Map<String, Object>> uploads = new ConcurrentHashMap<>();
    final Tiles tiles = new Tiles(this);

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
        Svc svc = service(name, type);
        server.signedIn(c, Boolean.TRUE.equals(svc.info.get("_secured")));
        if (!tail.isEmpty() && tail.get(0).equals("uploads")) {
            uploads(c, tail);
        } else if (type.equals("GPServer")) {
            Gp.handle(c, server, svc, tail);
        } else if (type.equals("GeocodeServer")) {
            Geocode.handle(c, svc, tail);
        } else if (tail.isEmpty()) {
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

    /** The service of that name and type, from the data or created by publishing. */
    Svc service(String name, String type) throws IOException {
        Path file = root.resolve(name + "/" + type + ".json");
        Map<String, Object> info = created.get(name + "/" + type);
        if (info == null && !name.isEmpty() && Files.isRegularFile(file)) {
            info = Json.map(Json.read(file));
        }
        if (info == null) {
            throw new Call.Fault(404, "Service " + name + "/" + type + " not found");
        }
        return new Svc(name, type, info, root.resolve(name));
    }

    boolean exists(String name, String type) {
        return created.containsKey(name + "/" + type) || Files.isRegularFile(root.resolve(name + "/" + type + ".json"));
    }

    /** Registers a service made by publishing (in memory), and gives its URL. */
    String create(String name, String type, Map<String, Object> info, String base) {
        created.put(name + "/" + type, info);
        return base + "/arcgis/rest/services/" + name + "/" + type;
    }

    /** Adds a layer or table to a service, with the next free id. */
    synchronized int addLayer(Svc svc, Map<String, Object> info) throws IOException {
        List<Integer> ids = layerIds(svc);
        int id = info.get("id") instanceof Number && !ids.contains(((Number) info.get("id")).intValue())
                ? ((Number) info.get("id")).intValue() : ids.isEmpty() ? 0 : ids.get(ids.size() - 1) + 1;
        info.put("id", id);
        info.putIfAbsent("objectIdField", "OBJECTID");
        List<Object> fields = new ArrayList<>(Json.list(info.get("fields")));
        if (fields.stream().noneMatch(f -> info.get("objectIdField").equals(Json.map(f).get("name")))) {
            fields.add(0, Json.obj("name", info.get("objectIdField"), "type", "esriFieldTypeOID", "alias", info.get("objectIdField"), "editable", false, "nullable", false));
        }
        info.put("fields", fields);
        layers.put(svc.dir.resolve(svc.type + "/" + id + ".json"), new Layer(info));
        return id;
    }

    /** The admin API (rest/admin/services/<name>/<Type>/<op>): addToDefinition, updateTiles. */
    void admin(Call c, String rest) throws IOException {
        List<String> segs = Arrays.stream(rest.split("/")).filter(x -> !x.isEmpty()).collect(Collectors.toList());
        int i = segs.indexOf("FeatureServer") >= 0 ? segs.indexOf("FeatureServer") : segs.indexOf("MapServer");
        if (i <= 0 || i == segs.size() - 1) {
            throw new Call.Fault(404, "Not found: admin/services/" + rest);
        }
        server.signedIn(c, true);
        Svc svc = service(String.join("/", segs.subList(0, i)), segs.get(i));
        String op = segs.get(i + 1);
        if (op.equals("addToDefinition")) {
            Map<String, Object> def = Json.map(Json.parse(c.get("addToDefinition", "{}")));
            List<Object> out = new ArrayList<>();
            for (String kind : new String[] {"layers", "tables"}) {
                for (Object o : Json.list(def.get(kind))) {
                    Map<String, Object> li = Json.map(Json.copy(o));
                    li.putIfAbsent("type", kind.equals("tables") ? "Table" : "Feature Layer");
                    out.add(Json.obj("name", li.get("name"), "id", addLayer(svc, li)));
                }
            }
            c.json(Json.obj("success", true, "layers", out));
        } else if (op.equals("updateTiles")) {
            // updateTiles only hands back a new job id; no tiles are built or changed. The real
            // admin operation starts a caching job that does the work.
            c.json(Json.obj("success", true, "jobId", Sharing.newId()));
        } else {
            throw new Call.Fault(400, "Unsupported operation: " + op);
        }
    }

    /** Uploaded items: uploads/register, uploads/upload, uploads/<id>[/uploadPart|/commit|/delete]. */
    @SuppressWarnings("unchecked")
    private void uploads(Call c, List<String> tail) {
        String op = tail.size() > 1 ? tail.get(1) : "";
        Map<String, Object> item;
        if (op.equals("register") || op.equals("upload")) {
            item = Json.obj("itemID", "i" + Sharing.newId(), "itemName", c.get("itemName"), "description", c.get("description"),
                    "date", System.currentTimeMillis(), "committed", false, "_parts", new java.util.TreeMap<Integer, byte[]>());
            uploads.put((String) item.get("itemID"), item);
            if (op.equals("upload")) {
                Call.Part file = c.files.get("file");
                if (file == null) {
                    throw new Call.Fault(400, "No file given");
                }
                item.put("itemName", file.fileName);
                item.put("_data", file.bytes);
                item.put("committed", true);
            }
        } else {
            item = uploads.get(op);
            if (item == null) {
                throw new Call.Fault(404, "Upload not found: " + op);
            }
            String action = tail.size() > 2 ? tail.get(2) : "";
            Map<Integer, byte[]> parts = (Map<Integer, byte[]>) item.get("_parts");
            if (action.equals("uploadPart")) {
                Call.Part file = c.files.get("file");
                if (file == null) {
                    throw new Call.Fault(400, "No file given");
                }
                parts.put(c.num("partId", c.num("partNum", parts.size() + 1)), file.bytes);
            } else if (action.equals("commit")) {
                java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
                for (String n : c.get("parts", parts.keySet().stream().map(String::valueOf).collect(Collectors.joining(","))).split(",")) {
                    byte[] part = parts.get(Integer.parseInt(n.trim()));
                    if (part == null) {
                        throw new Call.Fault(400, "Missing part " + n);
                    }
                    all.write(part, 0, part.length);
                }
                item.put("_data", all.toByteArray());
                item.put("committed", true);
            } else if (action.equals("delete")) {
                uploads.remove(op);
            } else if (!action.isEmpty()) {
                throw new Call.Fault(400, "Unsupported operation: " + action);
            }
        }
        try {
            c.json(Json.obj("success", true, "item", Json.pub(item)));
        } catch (IOException e) {
            throw new Call.Fault(500, e.getMessage());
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
        if (!Files.isDirectory(dir) || TYPES.stream().anyMatch(t -> Files.isRegularFile(dir.resolve(t + ".json")))) {
            throw new Call.Fault(404, "Folder not found: " + folder);
        }
        List<Object> folders = new ArrayList<>();
        List<Object> services = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            for (Path d : s.filter(Files::isDirectory).filter(d -> !TYPES.contains(d.getFileName().toString())).sorted()
                    .collect(Collectors.toList())) {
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
        for (String key : new java.util.TreeSet<>(created.keySet())) {
            String n = key.substring(0, key.lastIndexOf('/'));
            if (n.contains("/") ? n.substring(0, n.lastIndexOf('/')).equals(folder) : folder.isEmpty()) {
                services.add(Json.obj("name", n, "type", key.substring(key.lastIndexOf('/') + 1)));
            }
        }
        // currentVersion is always 10.91 here, whatever the data holds. A real services directory
        // reports the version of the server that answers.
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
        for (Path p : layers.keySet()) {
            String n = p.getFileName().toString();
            if (p.getParent().equals(svc.dir.resolve(svc.type)) && !ids.contains(Integer.parseInt(n.substring(0, n.length() - 5)))) {
                ids.add(Integer.parseInt(n.substring(0, n.length() - 5)));
            }
        }
        ids.sort(null);
        return ids;
    }

    /** The layer's state, loaded once per server; MapServer and FeatureServer share it. */
    Layer layer(Svc svc, int id) throws IOException {
        Layer made = layers.get(svc.dir.resolve(svc.type + "/" + id + ".json"));
        if (made != null) {
            return made;
        }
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
                    // Visibility, parent and scale range are fixed values for every layer in this
                    // listing, not taken from the layer's info. A real map service reports each
                    // layer's own settings.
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

    private void layerOp(Call c, Svc svc, Layer l, List<String> op) throws IOException {
        String name = op.get(op.size() - 1);
        if (op.size() == 1) {
            switch (name) {
                case "query":
                    c.json(Query.query(c, svc, l));
                    return;
                case "queryRelatedRecords":
                    c.json(Query.related(c, this, svc, l));
                    return;
                case "applyEdits":
                    c.json(applyEdits(l, c.get("adds"), c.get("updates"), c.get("deletes"), c.flag("useGlobalIds", false)));
                    return;
                case "deleteFeatures":
                    c.json(deleteFeatures(c, svc, l));
                    return;
                default:
                    break;
            }
        } else if (op.get(0).matches("\\d+")) {
            attachments(c, l, Long.parseLong(op.get(0)), op.subList(1, op.size()));
            return;
        }
        throw new Call.Fault(400, "Unsupported operation: " + String.join("/", op));
    }

    // ---- edits

    private static String text(Object o) {
        try {
            return o == null ? null : o instanceof String ? (String) o : Json.write(o, false);
        } catch (IOException e) {
            throw new Call.Fault(400, e.getMessage());
        }
    }

    /**
     * Applies adds, updates and deletes (JSON texts) to a layer, and says how each went; with
     * useGlobalIds, updates and deletes name features by their global id.
     */
    Map<String, Object> applyEdits(Layer l, String adds, String updates, String deletes, boolean useGlobalIds) {
        List<Object> addResults = new ArrayList<>();
        List<Object> updateResults = new ArrayList<>();
        List<Object> deleteResults = new ArrayList<>();
        synchronized (l) {
            long gen = server.generation.incrementAndGet();
            // Adds keep whatever attributes they bring. Nothing checks them against the layer's
            // fields, types, lengths or editability, so adds that the real service would reject
            // succeed here. Only the object id is overwritten and a missing global id is filled
            // in.
            for (Object o : adds == null ? List.of() : Json.list(Json.parse(adds))) {
                Map<String, Object> f = Json.map(Json.copy(o));
                long id = l.nextId++;
                Map<String, Object> a = Json.map(f.get("attributes"));
                a.put(l.oidField(), id);
                if (l.info.get("globalIdField") != null && a.get(l.info.get("globalIdField")) == null) {
                    a.put((String) l.info.get("globalIdField"), "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}");
                }
                f.put("attributes", a);
                f.put("_gen", gen);
                f.put("_created", gen);
                l.features.add(f);
                addResults.add(Json.obj("objectId", id, "globalId", l.gid(f), "success", true));
            }
            for (Object o : updates == null ? List.of() : Json.list(Json.parse(updates))) {
                Map<String, Object> u = Json.map(o);
                Map<String, Object> f = useGlobalIds ? findGlobal(l, Json.map(u.get("attributes")).get(l.info.get("globalIdField")))
                        : find(l, Json.map(u.get("attributes")).get(l.oidField()) == null ? -1 : (long) Json.num(Json.map(u.get("attributes")).get(l.oidField())));
                long id = f == null ? -1 : l.oid(f);
                // A missing feature fails only its own entry, and the other edits in the same
                // request stay applied. rollbackOnFailure is never read here, whereas the real
                // service by default undoes the whole request when any edit fails.
                if (f == null) {
                    updateResults.add(missing(id));
                    continue;
                }
                Json.map(f.get("attributes")).putAll(Json.copy(Json.map(u.get("attributes"))));
                if (u.get("geometry") != null) {
                    f.put("geometry", Json.copy(u.get("geometry")));
                }
                f.put("_gen", gen);
                updateResults.add(Json.obj("objectId", id, "globalId", l.gid(f), "success", true));
            }
            Object dels = deletes == null ? null : deletes.trim().startsWith("[") ? Json.parse(deletes) : Query.idList(deletes);
            if (useGlobalIds && deletes != null) {
                dels = deletes.trim().startsWith("[") ? Json.parse(deletes) : Arrays.asList(deletes.split(","));
            }
            for (Object o : dels == null ? List.of() : (Iterable<?>) dels) {
                Map<String, Object> f = useGlobalIds ? findGlobal(l, o) : null;
                long id = useGlobalIds ? (f == null ? -1 : l.oid(f)) : (long) Json.num(o);
                deleteResults.add(delete(l, id, gen));
            }
        }
        return Json.obj("addResults", addResults, "updateResults", updateResults, "deleteResults", deleteResults);
    }

    private static Map<String, Object> find(Layer l, long id) {
        for (Map<String, Object> f : l.features) {
            if (l.oid(f) == id) {
                return f;
            }
        }
        return null;
    }

    private static Map<String, Object> findGlobal(Layer l, Object gid) {
        for (Map<String, Object> f : l.features) {
            if (gid != null && String.valueOf(gid).equalsIgnoreCase(String.valueOf(l.gid(f)))) {
                return f;
            }
        }
        return null;
    }

    private static Map<String, Object> missing(long id) {
        return Json.obj("objectId", id, "success", false, "error", Json.obj("code", 1019, "description", "Object is missing."));
    }

    private static Map<String, Object> delete(Layer l, long id, long gen) {
        Map<String, Object> f = find(l, id);
        if (f == null) {
            return missing(id);
        }
        l.features.remove(f);
        l.attachments.remove(id);
        l.deleted.put(l.gid(f) != null ? l.gid(f) : id, gen);
        return Json.obj("objectId", id, "globalId", l.gid(f), "success", true);
    }

    private Map<String, Object> deleteFeatures(Call c, Svc svc, Layer l) {
        if (c.get("objectIds") == null && c.get("where") == null && c.get("geometry") == null) {
            throw new Call.Fault(400, "objectIds, where or geometry is required");
        }
        List<Object> results = new ArrayList<>();
        synchronized (l) {
            long gen = server.generation.incrementAndGet();
            if (c.get("where") == null && c.get("geometry") == null) {
                for (long id : Query.idList(c.get("objectIds"))) {
                    results.add(delete(l, id, gen));
                }
            } else {
                for (Map<String, Object> f : Query.select(c, svc, l)) {
                    results.add(delete(l, l.oid(f), gen));
                }
            }
        }
        return Json.obj("deleteResults", results);
    }

    // ---- attachments: <oid>/attachments[/<id>], addAttachment, updateAttachment, deleteAttachments

    private void attachments(Call c, Layer l, long oid, List<String> op) throws IOException {
        List<Map<String, Object>> list;
        synchronized (l) {
            if (find(l, oid) == null) {
                throw new Call.Fault(404, "Feature " + oid + " not found");
            }
            list = l.attachments.computeIfAbsent(oid, k -> new java.util.concurrent.CopyOnWriteArrayList<>());
        }
        String name = op.isEmpty() ? "" : op.get(0);
        if (name.equals("attachments") && op.size() == 1) {
            List<Object> infos = new ArrayList<>();
            for (Map<String, Object> a : list) {
                infos.add(Json.obj("id", a.get("id"), "name", a.get("name"), "contentType", a.get("contentType"),
                        "size", ((byte[]) a.get("_data")).length, "parentObjectId", oid));
            }
            c.json(Json.obj("attachmentInfos", infos));
        } else if (name.equals("attachments") && op.size() == 2) {
            for (Map<String, Object> a : list) {
                if (String.valueOf(a.get("id")).equals(op.get(1))) {
                    c.send(200, (String) a.get("contentType"), (byte[]) a.get("_data"));
                    return;
                }
            }
            throw new Call.Fault(404, "Attachment not found");
        } else if (name.equals("addAttachment") || name.equals("updateAttachment")) {
            Call.Part part = c.files.containsKey("attachment") ? c.files.get("attachment")
                    : c.files.values().stream().findFirst().orElse(null);
            if (part == null) {
                throw new Call.Fault(400, "No attachment given");
            }
            long id;
            synchronized (l) {
                id = name.equals("addAttachment") ? l.nextAttachment++ : Long.parseLong(c.get("attachmentId", "-1"));
                list.removeIf(a -> ((Number) a.get("id")).longValue() == id);
                list.add(Json.obj("id", id, "name", part.fileName,
                        "contentType", part.contentType == null ? "application/octet-stream" : part.contentType, "_data", part.bytes));
            }
            String key = name.equals("addAttachment") ? "addAttachmentResult" : "updateAttachmentResult";
            c.json(Json.obj(key, Json.obj("objectId", id, "globalId", null, "success", true)));
        } else if (name.equals("deleteAttachments")) {
            List<Object> results = new ArrayList<>();
            for (long id : Query.idList(c.get("attachmentIds", ""))) {
                boolean ok = list.removeIf(a -> ((Number) a.get("id")).longValue() == id);
                results.add(ok ? Json.obj("objectId", id, "globalId", null, "success", true) : missing(id));
            }
            c.json(Json.obj("deleteAttachmentResults", results));
        } else {
            throw new Call.Fault(400, "Unsupported operation: " + String.join("/", op));
        }
    }

    private void serviceOp(Call c, Svc svc, List<String> op) throws IOException {
        if (tiles.handle(c, svc, op) || replicas.handle(c, svc, op)) {
            return;
        }
        if (op.get(0).equals("dynamicLayer")) { // a layer named by {"source":{"type":"mapLayer","mapLayerId":n}}
            Map<String, Object> source = Json.map(Json.map(Json.parse(c.get("layer", "{}"))).get("source"));
            // Only a mapLayer source is accepted. The dataLayer sources, such as a table or a
            // join, that the real dynamicLayer resource also takes end in a 400 here.
            if (!"mapLayer".equals(source.get("type"))) {
                throw new Call.Fault(400, "Unsupported dynamic layer source: " + source.get("type"));
            }
            Layer l = layer(svc, (int) Json.num(source.get("mapLayerId")));
            if (op.size() == 1) {
                c.json(layerInfo(l));
            } else {
                layerOp(c, svc, l, op.subList(1, op.size()));
            }
            return;
        }
        if (op.get(0).equals("applyEdits")) {
            List<Object> edits = Json.list(Json.parse(c.get("edits", "[]")));
            if (svc.info.get("_maxEdits") != null && edits.stream().map(Json::map).mapToInt(e -> Json.list(e.get("adds")).size()
                    + Json.list(e.get("updates")).size() + Json.list(e.get("deletes")).size()).sum() > Json.num(svc.info.get("_maxEdits"))) {
                c.send(500, "text/plain", "Internal Server Error".getBytes()); // overloaded by too many edits at once
                return;
            }
            List<Object> out = new ArrayList<>();
            for (Object o : edits) {
                Map<String, Object> e = Json.map(o);
                int id = (int) Json.num(e.get("id"));
                Map<String, Object> r = applyEdits(layer(svc, id), text(e.get("adds")), text(e.get("updates")), text(e.get("deletes")),
                        c.flag("useGlobalIds", false));
                Map<String, Object> entry = Json.obj("id", id);
                entry.putAll(r);
                out.add(entry);
            }
            c.json(out);
            return;
        }
        if (op.contains("jobs")) {
            server.jobStore.handle(c, op.subList(op.lastIndexOf("jobs"), op.size()));
            return;
        }
        throw new Call.Fault(400, "Unsupported operation: " + String.join("/", op));
    }
}
