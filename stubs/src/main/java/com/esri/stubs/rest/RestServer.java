/*
 * Stand-in for the REST services that the SDK calls (a GIS server's map, feature, geoprocessing,
 * geocode and token services, and the portal sharing API). It is a small working
 * replacement on this machine, serving from a folder of JSON files (default stubs/data, laid out
 * as README.md says): queries filter the features, edits change them (in memory), jobs run and
 * report status, search filters items. Start by hand:
 *   java -cp target/classes:<jackson-core-asl>:<jackson-mapper-asl>:<jts-core> com.esri.stubs.rest.RestServer 8080 stubs/data
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The REST replacement server: one HTTP server on 127.0.0.1 answering from a data folder. */
public final class RestServer implements AutoCloseable {

    /** An issued token: its user and when it expires (epoch milliseconds). */
    static final class Token {
        final String user;
        final long expires;

        Token(String user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    final Path data;
    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** Edit generation: each edit of a layer's features takes the next number (for replica sync). */
    final java.util.concurrent.atomic.AtomicLong generation = new java.util.concurrent.atomic.AtomicLong();
    final ExecutorService jobs = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "rest-stand-in-job");
        t.setDaemon(true);
        return t;
    });
    final Services services;
    final Jobs jobStore = new Jobs(this);
    private final HttpServer http;
    private final String url;

    private RestServer(HttpServer http, Path data) {
        this.http = http;
        this.data = data;
        this.url = "http://127.0.0.1:" + http.getAddress().getPort();
        this.services = new Services(this);
    }

    /** Starts a server on 127.0.0.1 at the port (0: a free port) serving the data folder. */
    public static RestServer start(int port, Path dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RestServer server = new RestServer(http, dataDir.toAbsolutePath());
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rest-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    /** The base URL, "http://127.0.0.1:port" without a trailing slash. */
    public String getUrl() {
        return url;
    }

    @Override
    public void close() {
        http.stop(0);
        jobs.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        RestServer server = start(port, dir);
        System.out.println("REST stand-in serving " + dir.toAbsolutePath() + " at " + server.getUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Call call = null;
        try {
            call = new Call(ex, url);
            route(call);
        } catch (Call.Fault f) {
            fault(ex, call, f.code, f.getMessage());
        } catch (RuntimeException | IOException e) {
            fault(ex, call, 500, "Unable to complete operation: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(Call c) throws IOException {
        String p = c.path;
        int sharing = p.indexOf("/sharing");
        if (sharing < 0 && p.endsWith("/rest/info")) {
            c.json(Json.obj("currentVersion", 10.91, "fullVersion", "10.9.1",
                    "authInfo", Json.obj("isTokenBasedSecurity", true,
                            "tokenServicesUrl", url + p.substring(0, p.length() - "rest/info".length()) + "tokens/",
                            "shortLivedTokenValidity", 60)));
        } else if (p.matches(".*/tokens(/generateToken)?")) {
            token(c, p.endsWith("generateToken") || c.wantsJson());
        } else if (p.matches(".*/MapServer/(WMSServer|WMTS)(/.*)?")) {
            Ogc.handle(c, this, p);
        } else if (p.startsWith("/REST/V1/Imagery/")) {
            Bing.handle(c, this, p);
        } else if (p.contains("/rest/admin/services")) {
            services.admin(c, p.substring(p.indexOf("/rest/admin/services") + "/rest/admin/services".length()));
        } else if (p.contains("/rest/services")) {
            services.handle(c, p.substring(p.indexOf("/rest/services") + "/rest/services".length()));
        } else if (p.contains("/rest/directories/arcgisoutput")) {
            String rest = p.substring(p.indexOf("/arcgisoutput") + "/arcgisoutput".length());
            jobStore.directory(c, rest.startsWith("/") ? rest.substring(1) : rest);
        } else if (sharing >= 0 && p.substring(sharing).matches("/sharing(/rest)?/generateToken")) {
            token(c, true);
        } else if (sharing >= 0 && p.substring(sharing).equals("/sharing/kml")) {
            try {
                Kml.handle(c, this);
            } catch (Call.Fault | IOException e) {
                throw e;
            } catch (Exception e) {
                throw new Call.Fault(400, "Unable to read the KML file: " + e.getMessage());
            }
        } else if (p.matches("/osm/\\d+/\\d+/\\d+\\.png")) { // OpenStreetMap's tile layout (level/column/row) over the sample world's tiles
            String[] tile = p.substring(5, p.length() - 4).split("/");
            services.handle(c, "/SampleWorld/MapServer/tile/" + tile[0] + "/" + tile[2] + "/" + tile[1]);
        } else if (p.startsWith("/kml/")) {
            c.send(200, "application/vnd.google-earth.kml+xml", Files.readAllBytes(Kml.file(this, p.substring(5))));
        } else if (sharing >= 0) {
            sharing().handle(c, p.substring(sharing + "/sharing".length()));
        } else if (p.endsWith("/graphql")) {
            GraphQL.handle(c, this);
        } else {
            throw new Call.Fault(404, "Not found: " + p);
        }
    }

    private Sharing sharing;

    /** The portal's state, read from the data on first use. */
    synchronized Sharing sharing() throws IOException {
        if (sharing == null) {
            sharing = new Sharing(this);
        }
        return sharing;
    }

    // ---- users and tokens

    /** The users file: {"users":[{"username":..,"password":..,...}]}. */
    List<Map<String, Object>> users() throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        Path f = data.resolve("users.json");
        if (Files.exists(f)) {
            for (Object u : Json.list(Json.map(Json.read(f)).get("users"))) {
                out.add(Json.map(u));
            }
        }
        return out;
    }

    Map<String, Object> user(String name) throws IOException {
        for (Map<String, Object> u : users()) {
            if (u.get("username").equals(name)) {
                return u;
            }
        }
        return null;
    }

    boolean passwordOk(String user, String password) throws IOException {
        Map<String, Object> u = user(user);
        return u != null && password != null && password.equals(u.get("password"));
    }

    /** Issues a token for a user whose password matches, valid for the minutes given. */
    String issue(String user, String password, int minutes) throws IOException {
        if (!passwordOk(user, password)) {
            return null;
        }
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, new Token(user, System.currentTimeMillis() + minutes * 60_000L));
        return t;
    }

    private void token(Call c, boolean json) throws IOException {
        int minutes = c.num("expiration", 60);
        String t = issue(c.get("username"), c.get("password"), minutes);
        if (t == null && c.get("username") == null && c.get("token") != null) {
            // a token for another server (serverUrl) in exchange for a valid one
            String user = signedIn(c, true);
            t = UUID.randomUUID().toString().replace("-", "");
            tokens.put(t, new Token(user, System.currentTimeMillis() + minutes * 60_000L));
        }
        if (t == null) {
            if (json) {
                c.json(error(400, "Unable to generate token.", "Invalid username or password."));
            } else {
                c.send(401, "text/plain", "Invalid username or password.".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        if (json) {
            c.json(Json.obj("token", t, "expires", tokens.get(t).expires, "ssl", false));
        } else {
            c.send(200, "text/plain", t.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The token a request carries (parameter or authorization header), or null. */
    static String tokenOf(Call c) {
        String t = c.get("token");
        if (t == null) {
            for (String h : new String[] {"X-Esri-Authorization", "Authorization"}) {
                String v = c.ex.getRequestHeaders().getFirst(h);
                if (v != null && v.startsWith("Bearer ")) {
                    t = v.substring(7).trim();
                }
            }
        }
        return t;
    }

    /** The signed-in user of the request, or null when it carries no valid token. */
    String signedInQuietly(Call c) {
        try {
            return signedIn(c, false);
        } catch (Call.Fault f) {
            return null;
        }
    }

    /** The signed-in user of the request; a missing token is 499 when required, a bad one 498. */
    String signedIn(Call c, boolean required) {
        String t = tokenOf(c);
        if (t == null) {
            if (required) {
                throw new Call.Fault(499, "Token Required");
            }
            return null;
        }
        Token tok = tokens.get(t);
        if (tok == null || tok.expires < System.currentTimeMillis()) {
            throw new Call.Fault(498, "Invalid Token");
        }
        return tok.user;
    }

    // ---- errors

    static Map<String, Object> error(int code, String message, String... details) {
        return Json.obj("error", Json.obj("code", code, "message", message, "details", List.of(details)));
    }

    private static void fault(HttpExchange ex, Call c, int code, String message) throws IOException {
        byte[] body = Json.write(error(code, message), false).getBytes(StandardCharsets.UTF_8);
        // the REST API answers errors with HTTP 200 and the error JSON when JSON is asked for
        int status = c != null && c.wantsJson() ? 200 : code == 498 || code == 499 ? 403 : code;
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
