/*
 * Part of the stand-in for the REST services (see RestServer): the portal sharing API
 * (/sharing/rest): portal and user info, item and group search, items with their data,
 * comments, groups, related items and thumbnails, user content and folders, group content and
 * membership, OAuth tokens, and the content publishing operations. Its state is read from
 * data/sharing/ once and changed in memory.
 */
package com.esri.stubs.rest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The portal: items, groups and users in memory, loaded from data/sharing and users.json. */
final class Sharing {

    final RestServer server;
    final Map<String, Object> portal;
    final Map<String, Map<String, Object>> items = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    /** OAuth authorization codes and refresh tokens, with their user. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    Sharing(RestServer server) throws IOException {
        this.server = server;
        Path dir = server.data.resolve("sharing");
        Path p = dir.resolve("portal.json");
        portal = Files.exists(p) ? Json.map(Json.read(p)) : Json.obj("id", "portal", "name", "Portal");
        if (Files.isDirectory(dir.resolve("items"))) {
            try (Stream<Path> s = Files.list(dir.resolve("items"))) {
                for (Path f : s.filter(x -> x.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
                    Map<String, Object> item = Json.map(Json.read(f));
                    items.put((String) item.get("id"), item);
                }
            }
        }
        Path g = dir.resolve("groups.json");
        if (Files.exists(g)) {
            for (Object o : Json.list(Json.map(Json.read(g)).get("groups"))) {
                groups.put((String) Json.map(o).get("id"), Json.map(o));
            }
        }
        for (Map<String, Object> u : server.users()) {
            users.put((String) u.get("username"), u);
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- visibility

    boolean admin(String user) {
        return user != null && users.containsKey(user) && "org_admin".equals(users.get(user).get("role"));
    }

    List<String> memberships(String user) {
        List<String> out = new ArrayList<>();
        groups.forEach((id, g) -> {
            if (user != null && members(g).contains(user)) {
                out.add(id);
            }
        });
        return out;
    }

    static List<String> members(Map<String, Object> g) {
        List<String> out = new ArrayList<>();
        out.add((String) g.get("owner"));
        Map<String, Object> m = Json.map(g.get("_members"));
        for (String k : new String[] {"admins", "users"}) {
            for (Object u : Json.list(m.get(k))) {
                if (!out.contains(u)) {
                    out.add((String) u);
                }
            }
        }
        return out;
    }

    boolean canSee(Map<String, Object> item, String user) {
        String access = String.valueOf(item.get("access"));
        if (access.equals("public") || user != null && (access.equals("org") || user.equals(item.get("owner")) || admin(user))) {
            return true;
        }
        List<String> mine = memberships(user);
        return Json.list(item.get("_groups")).stream().anyMatch(mine::contains);
    }

    boolean canSeeGroup(Map<String, Object> g, String user) {
        String access = String.valueOf(g.get("access"));
        return access.equals("public") || user != null && (access.equals("org") || members(g).contains(user) || admin(user));
    }

    Map<String, Object> item(String id, String user) {
        Map<String, Object> item = items.get(id);
        if (item == null) {
            throw new Call.Fault(400, "Item does not exist or is inaccessible.");
        }
        if (!canSee(item, user)) {
            throw user == null ? new Call.Fault(499, "Token Required")
                    : new Call.Fault(403, "You do not have permissions to access this resource or perform this operation.");
        }
        return item;
    }

    Map<String, Object> itemJson(Map<String, Object> item) {
        Map<String, Object> out = Json.pub(item);
        out.put("numComments", Json.list(item.get("_comments")).size());
        return out;
    }

    Map<String, Object> groupJson(Map<String, Object> g) {
        return Json.pub(g);
    }

    Map<String, Object> userJson(Map<String, Object> u, boolean full) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[] {"username", "fullName", "firstName", "lastName", "description", "tags", "culture",
            "region", "units", "thumbnail", "created", "modified", "orgId", "access"}) {
            out.put(k, Json.copy(u.get(k)));
        }
        out.put("provider", "arcgis");
        if (full) {
            out.put("email", u.get("email"));
            out.put("role", u.get("role"));
            out.put("privileges", Json.copy(u.get("privileges")));
            List<Object> gs = new ArrayList<>();
            for (String id : memberships((String) u.get("username"))) {
                gs.add(groupJson(groups.get(id)));
            }
            out.put("groups", gs);
        }
        return out;
    }

    // ---- routing

    void handle(Call c, String path) throws IOException {
        List<String> s = Arrays.stream(path.split("/")).filter(x -> !x.isEmpty()).collect(Collectors.toList());
        if (!s.isEmpty() && s.get(0).equals("rest")) {
            s = s.subList(1, s.size());
        }
        String user = server.signedIn(c, false);
        String head = s.isEmpty() ? "" : s.get(0);
        synchronized (this) {
            switch (head) {
                case "":
                    c.json(Json.obj("currentVersion", portal.getOrDefault("currentVersion", "9.4")));
                    return;
                case "info":
                    if (s.size() > 1) {
                        thumbnail(c, path);
                        return;
                    }
                    c.json(Json.obj("owningSystemUrl", c.base, "authInfo", Json.obj("tokenServicesUrl",
                            c.base + "/sharing/rest/generateToken", "isTokenBasedSecurity", true)));
                    return;
                case "portals":
                case "accounts":
                    portals(c, s, user);
                    return;
                case "community":
                    community(c, s, user);
                    return;
                case "search":
                    search(c, user);
                    return;
                case "content":
                    content(c, s, user);
                    return;
                case "oauth2":
                    oauth(c, s);
                    return;
                default:
                    throw new Call.Fault(404, "Not found: " + path);
            }
        }
    }

    private void portals(Call c, List<String> s, String user) throws IOException {
        if (s.size() >= 3 && s.get(2).equals("resources")) {
            thumbnail(c, String.join("/", s));
            return;
        }
        if (s.size() >= 3 && s.get(2).equals("isServiceNameAvailable")) {
            String name = c.get("name", "");
            String type = c.get("type", "Feature Service").replace(" Service", "Server");
            c.json(Json.obj("available", !server.services.exists(name, type)));
            return;
        }
        Map<String, Object> out = Json.pub(portal);
        if (user != null && users.containsKey(user)) {
            out.put("user", userJson(users.get(user), true));
        }
        c.json(out);
    }

    private void community(Call c, List<String> s, String user) throws IOException {
        String kind = s.size() > 1 ? s.get(1) : "";
        if (kind.equals("self")) {
            if (user == null || !users.containsKey(user)) {
                throw new Call.Fault(403, "You do not have permissions to access this resource or perform this operation.");
            }
            c.json(userJson(users.get(user), true));
        } else if (kind.equals("users") && s.size() == 2) {
            List<Map<String, Object>> found = new ArrayList<>();
            Predicate<Map<String, Object>> q = SearchQuery.compile(c.get("q"));
            for (Map<String, Object> u : users.values()) {
                Map<String, Object> j = userJson(u, false);
                if (("public".equals(u.get("access")) || user != null) && q.test(j)) {
                    found.add(j);
                }
            }
            c.json(page(c, found));
        } else if (kind.equals("users")) {
            Map<String, Object> u = users.get(s.get(2));
            if (u == null) {
                throw new Call.Fault(400, "User not found: " + s.get(2));
            }
            String op = s.size() > 3 ? s.get(3) : "";
            if (op.equals("info")) {
                thumbnail(c, String.join("/", s));
            } else if (op.equals("tags")) {
                Map<String, Integer> counts = new java.util.TreeMap<>();
                for (Map<String, Object> item : items.values()) {
                    if (u.get("username").equals(item.get("owner"))) {
                        for (Object t : Json.list(item.get("tags"))) {
                            counts.merge(String.valueOf(t), 1, Integer::sum);
                        }
                    }
                }
                List<Object> tags = new ArrayList<>();
                counts.forEach((t, n) -> tags.add(Json.obj("tag", t, "count", n)));
                c.json(Json.obj("tags", tags));
            } else {
                boolean full = s.get(2).equals(user) || admin(user);
                if (!full && !"public".equals(u.get("access")) && user == null) {
                    throw new Call.Fault(403, "You do not have permissions to access this resource or perform this operation.");
                }
                c.json(userJson(u, full));
            }
        } else if (kind.equals("groups") && s.size() == 2) {
            List<Map<String, Object>> found = new ArrayList<>();
            Predicate<Map<String, Object>> q = SearchQuery.compile(c.get("q"));
            for (Map<String, Object> g : groups.values()) {
                if (canSeeGroup(g, user) && q.test(g)) {
                    found.add(groupJson(g));
                }
            }
            c.json(page(c, found));
        } else if (kind.equals("groups")) {
            Map<String, Object> g = groups.get(s.get(2));
            if (g == null || !canSeeGroup(g, user)) {
                throw new Call.Fault(400, "Group does not exist or is inaccessible.");
            }
            String op = s.size() > 3 ? s.get(3) : "";
            if (op.equals("users")) {
                Map<String, Object> m = Json.map(g.get("_members"));
                c.json(Json.obj("owner", g.get("owner"), "admins", Json.copy(Json.list(m.get("admins"))), "users", Json.copy(Json.list(m.get("users")))));
            } else if (op.equals("info")) {
                thumbnail(c, String.join("/", s));
            } else {
                c.json(groupJson(g));
            }
        } else {
            throw new Call.Fault(404, "Not found: community/" + kind);
        }
    }

    private void search(Call c, String user) throws IOException {
        Predicate<Map<String, Object>> q = SearchQuery.compile(c.get("q"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : items.values()) {
            if (canSee(item, user) && q.test(item)) {
                found.add(itemJson(item));
            }
        }
        c.json(page(c, found));
    }

    /** Sorts (sortField, sortOrder) and pages (start from 1, num) search results. */
    static Map<String, Object> page(Call c, List<Map<String, Object>> found) {
        String field = c.get("sortField");
        if (field != null) {
            Comparator<Map<String, Object>> cmp = (a, b) -> {
                Integer r = Where.compare(value(a, field), value(b, field));
                return r == null ? 0 : r;
            };
            found.sort("desc".equalsIgnoreCase(c.get("sortOrder")) ? cmp.reversed() : cmp);
        }
        int start = Math.max(1, c.num("start", 1));
        // Page size is not capped here, unlike a real portal search, which returns at most 100
        // results per page whatever num asks for.
        int num = c.num("num", 10);
        int end = Math.min(found.size(), start - 1 + num);
        List<Map<String, Object>> results = start - 1 < found.size() ? found.subList(start - 1, end) : List.of();
        return Json.obj("query", c.get("q", ""), "total", found.size(), "start", start, "num", num,
                "nextStart", end < found.size() ? end + 1 : -1, "results", new ArrayList<>(results));
    }

    private static Object value(Map<String, Object> m, String field) {
        String key = field.trim().equalsIgnoreCase("uploaded") ? "created" : field.trim();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue() instanceof String ? ((String) e.getValue()).toLowerCase() : e.getValue();
            }
        }
        return null;
    }

    private void content(Call c, List<String> s, String user) throws IOException {
        String kind = s.size() > 1 ? s.get(1) : "";
        if (kind.equals("items") && s.size() > 2) {
            Map<String, Object> item = item(s.get(2), user);
            String op = s.size() > 3 ? s.get(3) : "";
            switch (op) {
                case "":
                    c.json(itemJson(item));
                    return;
                case "data":
                    data(c, item);
                    return;
                case "comments":
                    c.json(Json.obj("comments", Json.copy(Json.list(item.get("_comments")))));
                    return;
                case "groups": {
                    List<Object> admin = new ArrayList<>();
                    List<Object> member = new ArrayList<>();
                    List<Object> other = new ArrayList<>();
                    for (Object id : Json.list(item.get("_groups"))) {
                        Map<String, Object> g = groups.get(id);
                        if (g == null || !canSeeGroup(g, user)) {
                            continue;
                        }
                        List<Object> admins = Json.list(Json.map(g.get("_members")).get("admins"));
                        (g.get("owner").equals(user) || admins.contains(user) ? admin
                                : members(g).contains(user) ? member : other).add(groupJson(g));
                    }
                    c.json(Json.obj("admin", admin, "member", member, "other", other));
                    return;
                }
                case "relatedItems": {
                    String type = c.get("relationshipType");
                    boolean reverse = "reverse".equalsIgnoreCase(c.get("direction"));
                    List<Object> out = new ArrayList<>();
                    for (Map<String, Object> other : items.values()) {
                        Map<String, Object> from = reverse ? other : item;
                        Map<String, Object> to = reverse ? item : other;
                        for (Object r : Json.list(from.get("_related"))) {
                            Map<String, Object> rel = Json.map(r);
                            if (to.get("id").equals(rel.get("id")) && (type == null || Arrays.asList(type.split(",")).contains(rel.get("type")))
                                    && canSee(other, user)) {
                                out.add(itemJson(other));
                            }
                        }
                    }
                    c.json(Json.obj("total", out.size(), "relatedItems", out));
                    return;
                }
                case "info":
                    thumbnail(c, String.join("/", s));
                    return;
                default:
                    throw new Call.Fault(404, "Not found: " + op);
            }
        }
        if (kind.equals("groups") && s.size() > 2) {
            Map<String, Object> g = groups.get(s.get(2));
            if (g == null || !canSeeGroup(g, user)) {
                throw new Call.Fault(400, "Group does not exist or is inaccessible.");
            }
            boolean search = s.size() > 3 && s.get(3).equals("search");
            Predicate<Map<String, Object>> q = SearchQuery.compile(search ? c.get("q") : null);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> item : items.values()) {
                if (Json.list(item.get("_groups")).contains(g.get("id")) && canSee(item, user) && q.test(item)) {
                    found.add(itemJson(item));
                }
            }
            Map<String, Object> out = page(c, found);
            if (!search) {
                out.put("items", out.remove("results"));
            }
            c.json(out);
            return;
        }
        if (kind.equals("users") && s.size() > 2) {
            Publishing.userContent(this, c, s, user);
            return;
        }
        throw new Call.Fault(404, "Not found: content/" + kind);
    }

    private void data(Call c, Map<String, Object> item) throws IOException {
        Object data = item.get("_data");
        if (data == null) {
            c.send(200, "text/plain", new byte[0]);
        } else if (data instanceof byte[]) {
            c.send(200, "application/octet-stream", (byte[]) data);
        } else if (data instanceof String) {
            c.send(200, "text/plain; charset=utf-8", ((String) data).getBytes(StandardCharsets.UTF_8));
        } else {
            c.send(200, "application/json; charset=utf-8", Json.write(data, false).replace("{base}", c.base).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A plain placeholder thumbnail: a square of one colour, chosen by the path. */
    private static void thumbnail(Call c, String path) throws IOException {
        // Every thumbnail, info or resource path gets this generated PNG, even for an item, group,
        // user or file that has none; a real portal returns the stored image or file instead.
        BufferedImage img = new BufferedImage(200, 133, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f)));
        g.fillRect(0, 0, 200, 133);
        g.dispose();
        c.send(200, "image/png", Tiles.png(img));
    }

    // ---- OAuth: oauth2/authorize (a sign-in form standing in for the browser page) and oauth2/token

    private void oauth(Call c, List<String> s) throws IOException {
        String op = s.size() > 1 ? s.get(1) : "";
        String clientId = c.get("client_id");
        Map<String, Object> app = null;
        for (Object a : Json.list(portal.get("_apps"))) {
            if (Json.map(a).get("client_id").equals(clientId)) {
                app = Json.map(a);
            }
        }
        if (app == null) {
            throw new Call.Fault(400, "Invalid client_id");
        }
        if (op.equals("authorize")) {
            String user = c.get("username");
            if (user == null) {
                String form = "<html><body><form method='post'><input name='username'/><input name='password' type='password'/>"
                        + "<input type='hidden' name='client_id' value='" + clientId + "'/><input type='hidden' name='redirect_uri' value='"
                        + c.get("redirect_uri", "") + "'/><input type='submit'/></form></body></html>";
                c.send(200, "text/html", form.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!server.passwordOk(user, c.get("password"))) {
                throw new Call.Fault(400, "Invalid username or password.");
            }
            String code = newId();
            codes.put("code:" + code, user);
            // Username and password arrive as plain request parameters, and redirect_uri is used
            // as given; a real portal checks redirect_uri against the URIs registered for the app.
            String redirect = c.get("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
            if (redirect.startsWith("http")) {
                c.ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
                c.send(302, "text/plain", new byte[0]);
            } else {
                c.json(Json.obj("code", code));
            }
            return;
        }
        if (!op.equals("token") && !op.equals("registerDevice")) {
            throw new Call.Fault(404, "Not found: oauth2/" + op);
        }
        String grant = c.get("grant_type", "device");
        int expires = c.num("expiration", 120) * 60;
        String user;
        String refresh = null;
        switch (grant) {
            case "client_credentials":
                if (!String.valueOf(app.get("client_secret")).equals(c.get("client_secret"))) {
                    throw new Call.Fault(400, "Invalid client_secret");
                }
                user = "app:" + clientId;
                break;
            case "authorization_code":
                // The code is redeemed without checking client_id or redirect_uri against the
                // authorize request, both of which a real portal requires to match.
                user = codes.remove("code:" + c.get("code"));
                if (user == null) {
                    throw new Call.Fault(400, "Invalid authorization code");
                }
                refresh = newId();
                // Refresh tokens kept in codes never expire, unlike a real portal's, which have
                // their own expiry.
                codes.put("refresh:" + refresh, user);
                break;
            case "refresh_token":
                user = codes.get("refresh:" + c.get("refresh_token"));
                if (user == null) {
                    throw new Call.Fault(498, "Invalid refresh_token");
                }
                break;
            default: // device
                user = "device:" + newId();
                refresh = newId();
                codes.put("refresh:" + refresh, user);
        }
        String token = newId();
        server.tokens.put(token, new RestServer.Token(user, System.currentTimeMillis() + expires * 1000L));
        Map<String, Object> out = Json.obj("access_token", token, "token_type", "Bearer", "expires_in", expires);
        if (refresh != null) {
            out.put("refresh_token", refresh);
        }
        if (!user.startsWith("app:") && !user.startsWith("device:")) {
            out.put("username", user);
        }
        if (grant.equals("device")) {
            out.put("device", Json.obj("deviceId", user.substring(7), "registered", System.currentTimeMillis()));
            out.put("deviceToken", Json.obj("access_token", token, "expires_in", expires, "refresh_token", refresh));
        }
        c.json(out);
    }
}
