/*
 * Part of the stand-in for the REST services (see RestServer): geocode services
 * (GeocodeServer), matching against the address table GeocodeServer/addresses.json:
 * findAddressCandidates, reverseGeocode, suggest and geocodeAddresses.
 */
package com.esri.stubs.rest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/** An address locator over a table of addresses (Address, City, Region, Postal, x, y in WGS84). */
final class Geocode {

    private static final List<String> PARTS = List.of("Address", "City", "Region", "Postal");

    private Geocode() {
    }

    static void handle(Call c, Services.Svc svc, List<String> tail) throws IOException {
        Path file = svc.dir.resolve("GeocodeServer/addresses.json");
        List<Map<String, Object>> table = new ArrayList<>();
        if (Files.isRegularFile(file)) {
            for (Object r : Json.list(Json.map(Json.read(file)).get("records"))) {
                table.add(Json.map(r));
            }
        }
        String op = tail.isEmpty() ? "" : tail.get(0);
        int outSr = Geo.wkid(c.get("outSR"));
        Object srJson = outSr == 0 ? Json.obj("wkid", 4326, "latestWkid", 4326) : Geo.srJson(c.get("outSR"));
        switch (op) {
            case "":
                c.json(Json.pub(svc.info));
                return;
            case "findAddressCandidates": {
                String text = c.get("SingleLine", c.get("singleLine"));
                if (c.get("magicKey") != null && c.get("magicKey").matches("r\\d+")) {
                    int i = Integer.parseInt(c.get("magicKey").substring(1));
                    text = i < table.size() ? full(table.get(i)) : text;
                }
                if (text == null) {
                    StringBuilder sb = new StringBuilder();
                    for (String p : PARTS) {
                        sb.append(' ').append(c.get(p, ""));
                    }
                    text = sb.toString();
                }
                int max = c.num("maxLocations", 20);
                List<Object> candidates = new ArrayList<>();
                for (Object[] m : match(table, text, c.get("searchExtent"))) {
                    if (candidates.size() < max) {
                        candidates.add(candidate((Map<String, Object>) m[0], (Integer) m[1], outSr, c.get("outFields"), null));
                    }
                }
                c.json(Json.obj("spatialReference", srJson, "candidates", candidates));
                return;
            }
            case "reverseGeocode": {
                Geometry g = Geo.param(c.get("location"));
                if (g == null) {
                    throw new Call.Fault(400, "Location is required");
                }
                int in = Geo.wkid(c.get("location").trim().startsWith("{") ? Json.map(Json.parse(c.get("location"))).get("spatialReference") : null);
                Coordinate p = Geo.project(g, in == 0 ? 4326 : in, 4326).getCoordinate();
                double limit = Double.parseDouble(c.get("distance", "0"));
                limit = limit > 0 ? limit : 1000;
                Map<String, Object> best = null;
                double bestD = Double.MAX_VALUE;
                for (Map<String, Object> r : table) {
                    double d = metres(p.x, p.y, Json.num(r.get("x")), Json.num(r.get("y")));
                    if (d < bestD) {
                        bestD = d;
                        best = r;
                    }
                }
                if (best == null || bestD > limit) {
                    throw new Call.Fault(400, "Unable to find address for the specified location.");
                }
                Map<String, Object> address = new LinkedHashMap<>();
                for (String k : PARTS) {
                    address.put(k, best.get(k));
                }
                address.put("Match_addr", full(best));
                Map<String, Object> loc = location(best, outSr);
                loc.put("spatialReference", srJson);
                c.json(Json.obj("address", address, "location", loc));
                return;
            }
            case "suggest": {
                List<String> words = words(c.get("text", ""));
                List<Object> out = new ArrayList<>();
                int max = c.num("maxSuggestions", 5);
                for (int i = 0; i < table.size() && out.size() < max && !words.isEmpty(); i++) {
                    List<String> cand = words(full(table.get(i)));
                    if (words.stream().allMatch(w -> cand.stream().anyMatch(x -> x.startsWith(w)))) {
                        out.add(Json.obj("text", full(table.get(i)), "magicKey", "r" + i, "isCollection", false));
                    }
                }
                c.json(Json.obj("suggestions", out));
                return;
            }
            case "geocodeAddresses": {
                Map<String, Object> addresses = Json.map(Json.parse(c.get("addresses")));
                List<Object> locations = new ArrayList<>();
                for (Object rec : Json.list(addresses.get("records"))) {
                    Map<String, Object> a = Json.map(Json.map(rec).get("attributes"));
                    Object id = a.getOrDefault("OBJECTID", a.get("ObjectID"));
                    String text = Json.str(a.get("SingleLine"));
                    if (text == null) {
                        StringBuilder sb = new StringBuilder();
                        for (String p : PARTS) {
                            sb.append(' ').append(a.get(p) == null ? "" : a.get(p));
                        }
                        text = sb.toString();
                    }
                    List<Object[]> m = match(table, text, null);
                    if (m.isEmpty()) {
                        locations.add(Json.obj("address", "", "location", Json.obj("x", "NaN", "y", "NaN"), "score", 0,
                                "attributes", Json.obj("ResultID", id, "Status", "U", "Score", 0, "Match_addr", "")));
                    } else {
                        locations.add(candidate((Map<String, Object>) m.get(0)[0], (Integer) m.get(0)[1], outSr, "*", id));
                    }
                }
                c.json(Json.obj("spatialReference", srJson, "locations", locations));
                return;
            }
            default:
                throw new Call.Fault(400, "Unsupported operation: " + op);
        }
    }

    /** The records that share words with the text, best score first, as {record, score}. */
    private static List<Object[]> match(List<Map<String, Object>> table, String text, String extent) {
        Set<String> q = new LinkedHashSet<>(words(text));
        Geometry within = Geo.param(extent);
        if (within != null && extent.trim().startsWith("{")) {
            int sr = Geo.wkid(Json.map(Json.parse(extent)).get("spatialReference"));
            within = Geo.project(within, sr == 0 ? 4326 : sr, 4326);
        }
        List<Object[]> out = new ArrayList<>();
        for (Map<String, Object> r : table) {
            Set<String> cand = new LinkedHashSet<>(words(full(r)));
            long common = q.stream().filter(cand::contains).count();
            // The score counts shared words only, 200 × common / (query words + record words): "1
            // Main St" against a six-word record that holds all three words gives 200 × 3 / 9 =
            // 66.67, rounded to 67. A real locator also matches misspelt or partial words, which
            // this does not.
            int score = q.isEmpty() ? 0 : (int) Math.round(200.0 * common / (q.size() + cand.size()));
            if (score >= 30 && (within == null || within.getEnvelopeInternal().contains(Json.num(r.get("x")), Json.num(r.get("y"))))) {
                out.add(new Object[] {r, score});
            }
        }
        out.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
        return out;
    }

    private static Map<String, Object> candidate(Map<String, Object> r, int score, int outSr, String outFields, Object resultId) {
        Map<String, Object> loc = location(r, outSr);
        Map<String, Object> attrs = new LinkedHashMap<>();
        if (resultId != null) {
            attrs.put("ResultID", resultId);
            attrs.put("Status", "M");
        }
        if (outFields != null) {
            attrs.put("Score", score);
            attrs.put("Match_addr", full(r));
            for (String k : PARTS) {
                if (outFields.equals("*") || Arrays.asList(outFields.split("\\s*,\\s*")).contains(k)) {
                    attrs.put(k, r.get(k));
                }
            }
            attrs.put("X", loc.get("x"));
            attrs.put("Y", loc.get("y"));
        }
        // Every candidate gets a fixed square extent around its point, 500 either way in 3857 and
        // 0.005 either way in any other spatial reference, whereas a real locator sizes the extent
        // by the kind of match.
        double dx = outSr == 3857 ? 500 : 0.005;
        Map<String, Object> extent = Json.obj("xmin", Json.num(loc.get("x")) - dx, "ymin", Json.num(loc.get("y")) - dx,
                "xmax", Json.num(loc.get("x")) + dx, "ymax", Json.num(loc.get("y")) + dx);
        return Json.obj("address", full(r), "location", loc, "score", score, "attributes", attrs, "extent", extent);
    }

    private static Map<String, Object> location(Map<String, Object> r, int outSr) {
        Geometry p = Geo.project(Geo.F.createPoint(new Coordinate(Json.num(r.get("x")), Json.num(r.get("y")))), 4326, outSr == 0 ? 4326 : outSr);
        return Json.obj("x", p.getCoordinate().x, "y", p.getCoordinate().y);
    }

    private static String full(Map<String, Object> r) {
        return r.get("Address") + ", " + r.get("City") + ", " + r.get("Region") + ", " + r.get("Postal");
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toUpperCase().split("[^A-Z0-9]+")) {
            if (!w.isEmpty()) {
                out.add(w);
            }
        }
        return out;
    }

    private static double metres(double lon1, double lat1, double lon2, double lat2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371008.8;
    }
}
