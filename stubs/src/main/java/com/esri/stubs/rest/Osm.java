/*
 * Part of the stand-in for the REST services (see RestServer): OpenStreetMap-style tiles
 * (/osm/<level>/<column>/<row>.png, Web Mercator, 256 pixels, level 0 the world in one tile),
 * drawn from the features of the map service that data/osm.json names, as its own tiles are.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;

/** OpenStreetMap tiles. */
final class Osm {

    /** Half the width of the Web Mercator world, in metres. */
    private static final double HALF = 20037508.342789244;

    private Osm() {
    }

    static void handle(Call c, RestServer server, String p) throws IOException {
        String[] t = p.substring("/osm/".length()).split("/");
        if (t.length != 3 || !t[2].matches("\\d+\\.png") || !(t[0] + t[1]).matches("\\d+")) {
            throw new Call.Fault(404, "Not found: " + p);
        }
        int level = Integer.parseInt(t[0]), col = Integer.parseInt(t[1]), row = Integer.parseInt(t[2].replace(".png", ""));
        double size = 2 * HALF / (1 << level);
        Envelope e = new Envelope(-HALF + col * size, -HALF + (col + 1) * size, HALF - (row + 1) * size, HALF - row * size);
        Map<String, Object> conf = Json.map(Json.read(server.data.resolve("osm.json")));
        Services.Svc svc = server.services.service(Json.str(conf.get("mapService")), "MapServer");
        c.send(200, "image/png", Tiles.png(new Tiles(server.services).draw(svc, e, 256, 256)));
    }
}
