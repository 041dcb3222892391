/*
 * Part of the stand-in for the REST services (see RestServer): a portal user's content
 * (content/users/<user>[/<folder>]): listing, addItem (form or multipart, in parts), update,
 * addPart, commit, status, share, unshare, delete, move, folders, publish of a tile package and
 * createService of a hosted feature service.
 */
package com.esri.stubs.rest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Writes to the portal's content, on behalf of the signed-in owner. */
final class Publishing {

    private static final List<String> TEXT_FIELDS = List.of("title", "type", "description", "snippet", "accessInformation",
            "licenseInfo", "culture", "url", "name", "spatialReference", "documentation");

    private Publishing() {
    }

    static void userContent(Sharing p, Call c, List<String> s, String user) throws IOException {
        String owner = s.get(2);
        if (user == null) {
            throw new Call.Fault(499, "Token Required");
        }
        if (!owner.equals(user) && !p.admin(user) || !p.users.containsKey(owner)) {
            throw new Call.Fault(403, "You do not have permissions to access this resource or perform this operation.");
        }
        Map<String, Object> u = p.users.get(owner);
        List<String> rest = s.subList(3, s.size());
        String folder = null;
        if (!rest.isEmpty() && folder(u, rest.get(0)) != null) {
            folder = rest.get(0);
            rest = rest.subList(1, rest.size());
        }
        String op = rest.isEmpty() ? "" : rest.get(0);
        switch (op) {
            case "": {
                List<Map<String, Object>> items = new ArrayList<>();
                for (Map<String, Object> item : p.items.values()) {
                    if (owner.equals(item.get("owner")) && java.util.Objects.equals(folder, item.get("ownerFolder"))) {
                        items.add(p.itemJson(item));
                    }
                }
                Map<String, Object> out = Json.obj("username", owner, "currentFolder", folder == null ? null : Json.copy(folder(u, folder)));
                out.putAll(Sharing.page(c, items));
                out.remove("query");
                out.put("items", out.remove("results"));
                if (folder == null) {
                    out.put("folders", Json.copy(Json.list(u.get("_folders"))));
                }
                c.json(out);
                return;
            }
            case "addItem": {
                // Parameters of addItem outside TEXT_FIELDS, tags, typeKeywords, extent, text,
                // file, thumbnail and multipart are ignored here, dataUrl among them, so the
                // portal's fetching of an item's data from a URL does not happen.
                Map<String, Object> item = Json.obj("id", Sharing.newId(), "owner", owner, "orgId", u.get("orgId"),
                        "created", System.currentTimeMillis(), "modified", System.currentTimeMillis(), "guid", null,
                        "name", null, "title", null, "type", null, "typeKeywords", new ArrayList<>(), "description", null,
                        "tags", new ArrayList<>(), "snippet", null, "thumbnail", null, "extent", new ArrayList<>(),
                        "spatialReference", null, "accessInformation", null, "licenseInfo", null, "culture", "en-us",
                        "url", null, "access", "private", "size", 0, "numRatings", 0, "avgRating", 0, "numViews", 0,
                        "ownerFolder", folder);
                set(item, c);
                if (item.get("title") == null || item.get("type") == null) {
                    throw new Call.Fault(400, "Item title and type are required");
                }
                p.items.put((String) item.get("id"), item);
                c.json(Json.obj("success", true, "id", item.get("id"), "folder", folder));
                return;
            }
            case "createFolder": {
                String title = c.get("title");
                if (title == null || Json.list(u.get("_folders")).stream().anyMatch(f -> title.equals(Json.map(f).get("title")))) {
                    throw new Call.Fault(400, "Folder title is missing or not unique: " + title);
                }
                Map<String, Object> f = Json.obj("username", owner, "id", Sharing.newId(), "title", title, "created", System.currentTimeMillis());
                List<Object> folders = new ArrayList<>(Json.list(u.get("_folders")));
                folders.add(f);
                u.put("_folders", folders);
                c.json(Json.obj("success", true, "folder", Json.copy(f)));
                return;
            }
            case "delete": {
                if (folder == null) {
                    throw new Call.Fault(400, "No folder to delete");
                }
                Map<String, Object> f = folder(u, folder);
                String id = folder;
                p.items.values().removeIf(i -> owner.equals(i.get("owner")) && id.equals(i.get("ownerFolder")));
                List<Object> folders = new ArrayList<>(Json.list(u.get("_folders")));
                folders.remove(f);
                u.put("_folders", folders);
                c.json(Json.obj("success", true, "folder", Json.copy(f)));
                return;
            }
            case "deleteItems": {
                List<Object> results = new ArrayList<>();
                for (String id : c.get("items", "").split(",")) {
                    Map<String, Object> item = p.items.get(id.trim());
                    boolean ok = item != null && owner.equals(item.get("owner"));
                    if (ok) {
                        p.items.remove(id.trim());
                    }
                    results.add(ok ? Json.obj("itemId", id.trim(), "success", true)
                            : Json.obj("itemId", id.trim(), "success", false, "error", Json.obj("code", 400, "message", "Item does not exist or is inaccessible.")));
                }
                c.json(Json.obj("results", results));
                return;
            }
            case "publish":
                c.json(publish(p, c, owner));
                return;
            case "createService":
                c.json(createService(p, c, owner, folder));
                return;
            case "items":
                if (rest.size() >= 2) {
                    itemOp(p, c, owner, u, rest.get(1), rest.size() > 2 ? rest.get(2) : "");
                    return;
                }
                break;
            default:
                break;
        }
        throw new Call.Fault(404, "Not found: " + String.join("/", s));
    }

    private static Map<String, Object> folder(Map<String, Object> u, String id) {
        for (Object f : Json.list(u.get("_folders"))) {
            if (id.equals(Json.map(f).get("id"))) {
                return Json.map(f);
            }
        }
        return null;
    }

    /** Sets the item's fields and data from the request's parameters and file part. */
    private static void set(Map<String, Object> item, Call c) {
        for (String k : TEXT_FIELDS) {
            if (c.params.containsKey(k)) {
                item.put(k, c.get(k));
            }
        }
        for (String k : new String[] {"tags", "typeKeywords"}) {
            if (c.params.containsKey(k)) {
                List<Object> list = new ArrayList<>();
                for (String t : c.params.get(k).split(",")) {
                    if (!t.isBlank()) {
                        list.add(t.trim());
                    }
                }
                item.put(k, list);
            }
        }
        if (c.get("extent") != null) {
            String[] e = c.get("extent").split(",");
            item.put("extent", e.length == 4 ? List.of(List.of(Double.parseDouble(e[0]), Double.parseDouble(e[1])),
                    List.of(Double.parseDouble(e[2]), Double.parseDouble(e[3]))) : new ArrayList<>());
        }
        if (c.get("text") != null) {
            String text = c.get("text");
            Object data = text;
            try {
                data = text.trim().startsWith("{") || text.trim().startsWith("[") ? Json.parse(text) : text;
            } catch (Call.Fault f) {
                data = text;
            }
            item.put("_data", data);
            item.put("size", text.length());
        }
        Call.Part file = c.files.get("file");
        if (file != null) {
            item.put("_data", file.bytes);
            item.put("size", file.bytes.length);
            item.putIfAbsent("name", file.fileName);
            if (item.get("name") == null) {
                item.put("name", file.fileName);
            }
        }
        Call.Part thumb = c.files.get("thumbnail");
        if (thumb != null) {
            // Only the thumbnail's file name is kept and its bytes are dropped, so no thumbnail
            // image is stored here, unlike the portal, which keeps and serves the uploaded
            // thumbnail.
            item.put("thumbnail", "thumbnail/" + thumb.fileName);
        }
        if ("true".equals(c.get("multipart"))) {
            item.put("_parts", new TreeMap<Integer, byte[]>());
            item.put("_status", "partial");
        }
        item.put("modified", System.currentTimeMillis());
    }

    @SuppressWarnings("unchecked")
    private static void itemOp(Sharing p, Call c, String owner, Map<String, Object> u, String id, String op) throws IOException {
        Map<String, Object> item = p.items.get(id);
        if (item == null || !owner.equals(item.get("owner"))) {
            throw new Call.Fault(400, "Item does not exist or is inaccessible.");
        }
        switch (op) {
            case "update":
                set(item, c);
                c.json(Json.obj("success", true, "id", id));
                return;
            case "addPart": {
                Call.Part file = c.files.get("file");
                if (!(item.get("_parts") instanceof Map) || file == null) {
                    throw new Call.Fault(400, "No multipart upload started, or no file given");
                }
                ((Map<Integer, byte[]>) item.get("_parts")).put(c.num("partNum", 1), file.bytes);
                c.json(Json.obj("success", true));
                return;
            }
            case "commit": {
                if (!(item.get("_parts") instanceof Map)) {
                    throw new Call.Fault(400, "No multipart upload started");
                }
                java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
                for (byte[] part : ((Map<Integer, byte[]>) item.remove("_parts")).values()) {
                    all.write(part);
                }
                item.put("_data", all.toByteArray());
                item.put("size", all.size());
                item.remove("_status");
                c.json(Json.obj("success", true, "id", id));
                return;
            }
            case "status":
                String status = String.valueOf(item.getOrDefault("_status", "completed"));
                c.json(Json.obj("status", status, "statusMessage", status, "itemId", id));
                return;
            case "share": {
                List<Object> groups = new ArrayList<>(Json.list(item.get("_groups")));
                List<Object> not = new ArrayList<>();
                List<String> mine = p.memberships(owner);
                for (String g : c.get("groups", "").split(",")) {
                    if (g.isBlank()) {
                        continue;
                    }
                    if (mine.contains(g.trim())) {
                        if (!groups.contains(g.trim())) {
                            groups.add(g.trim());
                        }
                    } else {
                        not.add(g.trim());
                    }
                }
                item.put("_groups", groups);
                item.put("access", c.flag("everyone", false) ? "public" : c.flag("org", false) ? "org" : groups.isEmpty() ? "private" : "shared");
                c.json(Json.obj("notSharedWith", not, "itemId", id));
                return;
            }
            case "unshare": {
                List<Object> groups = new ArrayList<>(Json.list(item.get("_groups")));
                List<Object> not = new ArrayList<>();
                for (String g : c.get("groups", "").split(",")) {
                    if (!g.isBlank() && !groups.remove(g.trim())) {
                        not.add(g.trim());
                    }
                }
                item.put("_groups", groups);
                if ("shared".equals(item.get("access")) && groups.isEmpty()) {
                    item.put("access", "private");
                }
                c.json(Json.obj("notUnsharedFrom", not, "itemId", id));
                return;
            }
            case "delete":
                p.items.remove(id);
                c.json(Json.obj("success", true, "itemId", id));
                return;
            default:
                throw new Call.Fault(404, "Not found: items/" + id + "/" + op);
        }
    }

    /** Publishes a tile package item as a tiled map service that serves the package's tiles. */
    private static Map<String, Object> publish(Sharing p, Call c, String owner) throws IOException {
        Map<String, Object> source = p.items.get(c.get("itemId", c.get("itemID", "")));
        if (source == null || !owner.equals(source.get("owner"))) {
            throw new Call.Fault(400, "Item does not exist or is inaccessible.");
        }
        Map<String, Object> params = Json.map(Json.parse(c.get("publishParameters", "{}")));
        String name = Json.str(params.getOrDefault("name", source.get("title")));
        // Other file types that the portal publishes, such as CSV or shapefiles, get this failed
        // entry instead of a service.
        if (!"tilePackage".equals(c.get("filetype")) || !(source.get("_data") instanceof byte[])) {
            return Json.obj("services", List.of(Json.obj("success", false,
                    "error", Json.obj("code", 400, "message", "Only tile packages can be published: " + c.get("filetype")))));
        }
        Map<String, byte[]> tiles = new TreeMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream((byte[]) source.get("_data")))) {
            for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
                tiles.put(e.getName().replace('\\', '/'), z.readAllBytes());
            }
        }
        String conf = null;
        String cdi = null;
        for (Map.Entry<String, byte[]> e : tiles.entrySet()) {
            if (e.getKey().endsWith("conf.xml")) {
                conf = new String(e.getValue(), StandardCharsets.UTF_8);
            } else if (e.getKey().endsWith("conf.cdi")) {
                cdi = new String(e.getValue(), StandardCharsets.UTF_8);
            }
        }
        if (conf == null) {
            throw new Call.Fault(400, "The tile package has no conf.xml");
        }
        List<Object> lods = new ArrayList<>();
        Matcher m = Pattern.compile("<LevelID>(.*?)</LevelID><Scale>(.*?)</Scale><Resolution>(.*?)</Resolution>").matcher(conf);
        while (m.find()) {
            lods.add(Json.obj("level", Integer.parseInt(m.group(1)), "scale", Double.parseDouble(m.group(2)), "resolution", Double.parseDouble(m.group(3))));
        }
        int wkid = Integer.parseInt(tag(conf, "WKID", "3857"));
        Map<String, Object> sr = Json.obj("wkid", wkid);
        Map<String, Object> extent = Json.obj("xmin", Double.parseDouble(tag(cdi, "XMin", "-2E7")), "ymin", Double.parseDouble(tag(cdi, "YMin", "-2E7")),
                "xmax", Double.parseDouble(tag(cdi, "XMax", "2E7")), "ymax", Double.parseDouble(tag(cdi, "YMax", "2E7")), "spatialReference", sr);
        Map<String, Object> info = Json.obj("currentVersion", 10.91, "serviceDescription", Json.str(params.getOrDefault("title", name)),
                "mapName", name, "spatialReference", sr, "singleFusedMapCache", true,
                "tileInfo", Json.obj("rows", Integer.parseInt(tag(conf, "TileRows", "256")), "cols", Integer.parseInt(tag(conf, "TileCols", "256")),
                        "dpi", Integer.parseInt(tag(conf, "DPI", "96")), "format", "PNG", "compressionQuality", 0,
                        "origin", Json.obj("x", Double.parseDouble(tag(conf, "X", "0")), "y", Double.parseDouble(tag(conf, "Y", "0"))),
                        "spatialReference", sr, "lods", lods),
                "initialExtent", extent, "fullExtent", Json.copy(extent), "units", "esriMeters", "capabilities", "Map,TilesOnly",
                "exportTilesAllowed", false, "layers", List.of(), "tables", List.of(), "_tiles", tiles);
        String url = p.server.services.create(name, "MapServer", info, c.base);
        Map<String, Object> item = serviceItem(p, owner, name, "Map Service", url, (String) source.get("ownerFolder"));
        // The service already exists when this answer goes out, and the jobId is a fresh id that
        // is stored nowhere, so no job lies behind it whose status could be asked for, as the
        // portal's own asynchronous publish allows.
        return Json.obj("services", List.of(Json.obj("type", "Map Service", "serviceurl", url, "encodedServiceURL", url,
                "serviceItemId", item.get("id"), "jobId", Sharing.newId(), "size", ((byte[]) source.get("_data")).length)));
    }

    private static String tag(String xml, String name, String dflt) {
        if (xml == null) {
            return dflt;
        }
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : dflt;
    }

    /** Creates an empty hosted feature service from createParameters, and its item. */
    private static Map<String, Object> createService(Sharing p, Call c, String owner, String folder) {
        Map<String, Object> params = Json.map(Json.parse(c.get("createParameters", "{}")));
        String name = Json.str(params.get("name"));
        if (name == null || name.isBlank()) {
            throw new Call.Fault(400, "A service name is required");
        }
        if (!"featureService".equals(c.get("outputType", "featureService"))) {
            throw new Call.Fault(400, "Unsupported outputType: " + c.get("outputType"));
        }
        Map<String, Object> info = Json.obj("currentVersion", 10.91, "serviceDescription", "", "hasVersionedData", false,
                "supportsDisconnectedEditing", true, "syncEnabled", true, "supportedQueryFormats", "JSON", "maxRecordCount", 1000,
                "capabilities", "Create,Delete,Query,Update,Editing,Sync", "description", "", "copyrightText", "",
                "allowGeometryUpdates", true, "units", "esriMeters");
        params.forEach((k, v) -> {
            if (!k.equals("name")) {
                info.put(k, Json.copy(v));
            }
        });
        if (info.containsKey("initialExtent") && !info.containsKey("fullExtent")) {
            info.put("fullExtent", Json.copy(info.get("initialExtent")));
        }
        if (p.server.services.exists(name, "FeatureServer")) {
            throw new Call.Fault(400, "Service name '" + name + "' already exists for '" + owner + "'");
        }
        String url = p.server.services.create(name, "FeatureServer", info, c.base);
        Map<String, Object> item = serviceItem(p, owner, name, "Feature Service", url, folder);
        return Json.obj("encodedServiceURL", url, "itemId", item.get("id"), "name", name, "serviceItemId", item.get("id"),
                "serviceurl", url, "size", -1, "success", true, "type", "Feature Service", "isView", false);
    }

    private static Map<String, Object> serviceItem(Sharing p, String owner, String name, String type, String url, String folder) {
        Map<String, Object> item = Json.obj("id", Sharing.newId(), "owner", owner, "orgId", p.users.get(owner).get("orgId"),
                "created", System.currentTimeMillis(), "modified", System.currentTimeMillis(), "name", name, "title", name,
                "type", type, "typeKeywords", new ArrayList<>(Arrays.asList("Data", "Service", "Hosted Service")),
                "description", null, "tags", new ArrayList<>(), "snippet", null, "thumbnail", null, "extent", new ArrayList<>(),
                "url", url, "access", "private", "size", 0, "ownerFolder", folder);
        p.items.put((String) item.get("id"), item);
        return item;
    }
}
