/*
 * Stand-in for the runtime's local server (RuntimeLocalServer, which the runtime installation's
 * runtimeLauncher starts on Linux; the build writes that launcher from stubs/localserver). It speaks
 * what com.esri.client.local.LocalServer reads: it takes the handshake line on its input, lives as
 * long as the application whose process id it is given (appPid=), prints the address it listens on
 * or why it could not start, logs each request as its HTTP library's "INFO pion" lines, and answers
 * the admin endpoints createService, deleteService and shutdown. Each created service is served by
 * the REST replacement server's own code: a package path names a service folder in its data layout
 * (such as stubs/data/arcgis/rest/services/SampleWorld; for a geocode service, the folder that holds
 * the service folder named by the locator), linked under the service's name into a data folder of
 * its own. It reads no real package.
 */
package com.esri.stubs.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The local server: RuntimeLocalServer appPid=<pid> [onLinux] [AppStateDir=<dir>] [DataDir=<dir>]. */
public final class RuntimeLocalServer implements RestServer.Front {

    private final Path services;

    private RuntimeLocalServer(Path services) {
        this.services = services;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String a : args) {
            int i = a.indexOf('=');
            options.put(i < 0 ? a : a.substring(0, i), i < 0 ? "" : a.substring(i + 1));
        }
        // the handshake: the application writes its token and a line end, then closes the stream
        if (new BufferedReader(new InputStreamReader(System.in)).readLine() == null) {
            failStart("no handshake from the application");
        }
        Optional<ProcessHandle> app = options.containsKey("appPid")
                ? ProcessHandle.of(Long.parseLong(options.get("appPid"))) : Optional.empty();
        if (app.isEmpty()) {
            failStart("the application (appPid) is not running");
        }
        app.get().onExit().thenRun(() -> System.exit(0));
        String dataDir = options.get("DataDir");
        Path data = dataDir == null ? Files.createTempDirectory("localserver")
                : Files.createTempDirectory(Files.createDirectories(Paths.get(dataDir)), "localserver");
        Path services = data.resolve("arcgis/rest/services");
        // removed at exit, the links first (the reverse order of these calls)
        for (Path p : List.of(data, data.resolve("arcgis"), data.resolve("arcgis/rest"), services)) {
            Files.createDirectories(p).toFile().deleteOnExit();
        }
        RestServer server = RestServer.start(0, data);
        server.front = new RuntimeLocalServer(services);
        System.out.println("Message : Server listening on : " + server.getUrl() + "/arcgis/rest");
        Thread.currentThread().join();
    }

    private static void failStart(String why) {
        System.out.println("Message: Server startup failed: " + why);
        System.exit(1);
    }

    @Override
    public boolean answer(Call c) throws IOException {
        System.out.println("INFO pion: " + c.method + " " + c.path);
        switch (c.path) {
            case "/arcgis/rest/admin/createService":
                c.json(create(c));
                return true;
            case "/arcgis/rest/admin/deleteService":
                Files.deleteIfExists(services.resolve(c.get("name")));
                c.json(Json.obj("success", true));
                return true;
            case "/arcgis/rest/admin/shutdown":
                c.json(Json.obj("success", true));
                new Thread(() -> System.exit(0)).start();
                return true;
            default:
                return false;
        }
    }

    /** Links the package folder under the service's name; answers each type's path, or an error. */
    private Map<String, Object> create(Call c) throws IOException {
        String name = c.get("name");
        String type = c.get("type");
        Path dir = Paths.get(c.get("filePath"));
        if ("GeocodeServer".equals(type)) {
            dir = dir.resolve(c.get("locator"));
        }
        List<String> types = c.params.containsKey("editable") ? List.of(type, "FeatureServer") : List.of(type);
        for (String t : types) {
            if (!Files.isRegularFile(dir.resolve(t + ".json"))) {
                return RestServer.error(500, "Failed to create the service " + name,
                        "The package " + dir + " holds no " + t + ".json");
            }
        }
        Path link = services.resolve(name);
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, dir.toAbsolutePath()).toFile().deleteOnExit();
        Map<String, Object> out = new LinkedHashMap<>();
        for (String t : types) {
            out.put(t, "/services/" + name + "/" + t);
        }
        return out;
    }
}
