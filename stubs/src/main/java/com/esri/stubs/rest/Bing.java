/*
 * Part of the stand-in for the REST services (see RestServer): the Bing Maps imagery metadata
 * (/REST/V1/Imagery/Metadata/<style>?key=..), its tiles by quadkey and its brand logo, for the keys
 * that data/bing.json lists; other keys are refused (401). The tiles are drawn from the features of
 * the map service that the file names (in Web Mercator), as its own tiles are; every style draws
 * the same.
 */
package com.esri.stubs.rest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;

/** Bing Maps imagery metadata and tiles. */
final class Bing {

    private static final String BASE = "/REST/V1/Imagery/";
    private static final List<String> STYLES = List.of("Aerial", "AerialWithLabels", "Road");
    /** Half the width of the Web Mercator world, in metres. */
    private static final double HALF = 20037508.342789244;

    private Bing() {
    }

    static void handle(Call c, RestServer server, String p) throws IOException {
        String[] op = p.substring(BASE.length()).split("/");
        if (op[0].equals("Logo.png")) { // a plain grey bar
            BufferedImage logo = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = logo.createGraphics();
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, 64, 16);
            g.dispose();
            c.send(200, "image/png", Tiles.png(logo));
            return;
        }
        Map<String, Object> conf = Json.map(Json.read(server.data.resolve("bing.json")));
        String key = c.get("key");
        if (!Json.list(conf.get("keys")).contains(key)) {
            byte[] body = Json.write(Json.obj("authenticationResultCode", "InvalidCredentials", "statusCode", 401,
                    "statusDescription", "Unauthorized", "errorDetails", List.of("Access was denied: the key is not valid."),
                    "resourceSets", List.of()), false).getBytes(StandardCharsets.UTF_8);
            c.send(401, "application/json; charset=utf-8", body);
        } else if (op.length == 2 && op[0].equals("Metadata") && STYLES.contains(op[1])) {
            c.json(Json.obj("authenticationResultCode", "ValidCredentials", "brandLogoUri", "{base}" + BASE + "Logo.png",
                    "statusCode", 200, "statusDescription", "OK", "resourceSets", List.of(Json.obj("estimatedTotal", 1,
                            "resources", List.of(Json.obj("imageUrl", "{base}" + BASE + "Tiles/" + op[1]
                                    + "/{subdomain}/{quadkey}.png?mkt={culture}&key=" + URLEncoder.encode(key, StandardCharsets.UTF_8),
                                    "imageUrlSubdomains", List.of("t0", "t1", "t2", "t3"), "imageWidth", 256, "imageHeight", 256,
                                    "zoomMin", 1, "zoomMax", 21))))));
        } else if (op.length == 4 && op[0].equals("Tiles") && STYLES.contains(op[1]) && op[3].matches("[0-3]{1,23}\\.png")) {
            String quadkey = op[3].substring(0, op[3].length() - 4);
            int col = 0, row = 0;
            for (char d : quadkey.toCharArray()) {
                col = col * 2 + (d - '0') % 2;
                row = row * 2 + (d - '0') / 2;
            }
            double size = 2 * HALF / (1 << quadkey.length());
            Envelope e = new Envelope(-HALF + col * size, -HALF + (col + 1) * size, HALF - (row + 1) * size, HALF - row * size);
            Services.Svc svc = server.services.service(Json.str(conf.get("mapService")), "MapServer");
            c.send(200, "image/png", Tiles.png(server.services.tiles.draw(svc, e, 256, 256)));
        } else {
            throw new Call.Fault(404, "Not found: " + p);
        }
    }
}
