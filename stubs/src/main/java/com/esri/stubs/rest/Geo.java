/*
 * Part of the stand-in for the REST services (see RestServer): geometry JSON as the REST
 * API writes it, to and from JTS geometries, and WGS84 / Web Mercator conversion.
 */
package com.esri.stubs.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/** Esri JSON geometries and JTS. */
final class Geo {

    static final GeometryFactory F = new GeometryFactory();
    private static final double R = 6378137.0;

    private Geo() {
    }

    /**
     * A geometry parameter: JSON, or "x,y", or "xmin,ymin,xmax,ymax"; null when absent.
     */
    static Geometry param(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        text = text.trim();
        if (!text.startsWith("{")) {
            String[] p = text.split(",");
            double[] v = new double[p.length];
            for (int i = 0; i < p.length; i++) {
                v[i] = Double.parseDouble(p[i].trim());
            }
            return v.length == 2 ? F.createPoint(new Coordinate(v[0], v[1]))
                    : F.toGeometry(new Envelope(v[0], v[2], v[1], v[3]));
        }
        return toJts(Json.map(Json.parse(text)));
    }

    /** The wkid of a {"spatialReference":..} or a wkid text; 0 when unknown. */
    static int wkid(Object sr) {
        if (sr == null) {
            return 0;
        }
        if (sr instanceof Map) {
            Map<String, Object> m = Json.map(sr);
            Object w = m.containsKey("latestWkid") ? m.get("latestWkid") : m.get("wkid");
            if (w == null && m.containsKey("spatialReference")) {
                return wkid(m.get("spatialReference"));
            }
            return w == null ? 0 : norm((int) Json.num(w));
        }
        String s = sr.toString().trim();
        return s.startsWith("{") ? wkid(Json.parse(s)) : s.isEmpty() ? 0 : norm(Integer.parseInt(s));
    }

    /** The spatialReference JSON of an outSR parameter (a wkid or JSON); null when absent. */
    static Object srJson(String param) {
        if (param == null || param.isBlank()) {
            return null;
        }
        return param.trim().startsWith("{") ? Json.parse(param) : Json.obj("wkid", Integer.parseInt(param.trim()));
    }

    private static int norm(int wkid) {
        return wkid == 102100 || wkid == 102113 || wkid == 900913 ? 3857 : wkid;
    }

    static Geometry toJts(Map<String, Object> g) {
        if (g == null || g.isEmpty()) {
            return null;
        }
        if (g.containsKey("x")) {
            Object x = g.get("x");
            return x == null || "NaN".equals(x) ? F.createPoint()
                    : F.createPoint(new Coordinate(Json.num(x), Json.num(g.get("y"))));
        }
        if (g.containsKey("xmin")) {
            return F.toGeometry(new Envelope(Json.num(g.get("xmin")), Json.num(g.get("xmax")),
                    Json.num(g.get("ymin")), Json.num(g.get("ymax"))));
        }
        if (g.containsKey("points")) {
            return F.createMultiPointFromCoords(coords(g.get("points")));
        }
        if (g.containsKey("paths")) {
            List<LineString> ls = new ArrayList<>();
            for (Object p : Json.list(g.get("paths"))) {
                ls.add(F.createLineString(coords(p)));
            }
            return ls.size() == 1 ? ls.get(0) : F.createMultiLineString(ls.toArray(new LineString[0]));
        }
        if (g.containsKey("rings")) {
            // clockwise rings are outer rings, counter-clockwise ones holes of the outer ring before
            List<LinearRing> shells = new ArrayList<>();
            List<List<LinearRing>> holes = new ArrayList<>();
            for (Object r : Json.list(g.get("rings"))) {
                Coordinate[] c = coords(r);
                if (c.length < 4) {
                    continue;
                }
                if (!c[0].equals2D(c[c.length - 1])) {
                    Coordinate[] closed = java.util.Arrays.copyOf(c, c.length + 1);
                    closed[c.length] = c[0];
                    c = closed;
                }
                LinearRing ring = F.createLinearRing(c);
                if (shells.isEmpty() || !Orientation.isCCW(c)) {
                    shells.add(ring);
                    holes.add(new ArrayList<>());
                } else {
                    holes.get(holes.size() - 1).add(ring);
                }
            }
            Polygon[] ps = new Polygon[shells.size()];
            for (int i = 0; i < ps.length; i++) {
                ps[i] = F.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
            }
            return ps.length == 1 ? ps[0] : F.createMultiPolygon(ps);
        }
        throw new Call.Fault(400, "Invalid geometry");
    }

    private static Coordinate[] coords(Object list) {
        List<Object> pts = Json.list(list);
        Coordinate[] c = new Coordinate[pts.size()];
        for (int i = 0; i < c.length; i++) {
            List<Object> p = Json.list(pts.get(i));
            c[i] = new Coordinate(Json.num(p.get(0)), Json.num(p.get(1)));
        }
        return c;
    }

    /** Esri JSON of a JTS geometry, in the REST API's form for its type. */
    static Map<String, Object> toJson(Geometry g, String geometryType) {
        if (g instanceof Point) {
            return g.isEmpty() ? Json.obj("x", "NaN", "y", "NaN") : Json.obj("x", g.getCoordinate().x, "y", g.getCoordinate().y);
        }
        if ("esriGeometryEnvelope".equals(geometryType)) {
            Envelope e = g.getEnvelopeInternal();
            return Json.obj("xmin", e.getMinX(), "ymin", e.getMinY(), "xmax", e.getMaxX(), "ymax", e.getMaxY());
        }
        List<Object> parts = new ArrayList<>();
        if (g.getDimension() == 0) {
            for (Coordinate c : g.getCoordinates()) {
                parts.add(List.of(c.x, c.y));
            }
            return Json.obj("points", parts);
        }
        for (int i = 0; i < g.getNumGeometries(); i++) {
            Geometry part = g.getGeometryN(i);
            if (part instanceof Polygon) {
                Polygon p = (Polygon) part;
                parts.add(ring(p.getExteriorRing().getCoordinates(), false));
                for (int h = 0; h < p.getNumInteriorRing(); h++) {
                    parts.add(ring(p.getInteriorRingN(h).getCoordinates(), true));
                }
            } else {
                parts.add(ring(part.getCoordinates(), null));
            }
        }
        return Json.obj(g.getDimension() == 2 ? "rings" : "paths", parts);
    }

    private static List<Object> ring(Coordinate[] c, Boolean ccw) {
        List<Object> out = new ArrayList<>();
        boolean flip = ccw != null && Orientation.isCCW(c) != ccw;
        for (int i = 0; i < c.length; i++) {
            Coordinate p = c[flip ? c.length - 1 - i : i];
            out.add(List.of(p.x, p.y));
        }
        return out;
    }

    /** The geometry type name of the REST API for a JTS geometry. */
    static String typeOf(Geometry g) {
        if (g instanceof Point) {
            return "esriGeometryPoint";
        }
        return g.getDimension() == 0 ? "esriGeometryMultipoint"
                : g.getDimension() == 1 ? "esriGeometryPolyline" : "esriGeometryPolygon";
    }

    /** Projects between WGS84 (4326) and Web Mercator (3857); other pairs are left as they are. */
    static Geometry project(Geometry g, int from, int to) {
        // Only WGS84 (4326) and Web Mercator (3857) are converted here: any other pair, or an
        // unknown wkid of 0, gives back the same geometry unprojected, whereas the REST services
        // can project between many coordinate systems.
        if (g == null || from == 0 || to == 0 || from == to || !(isGeo(from) && to == 3857 || from == 3857 && isGeo(to))) {
            return g;
        }
        Geometry out = g.copy();
        boolean toMerc = to == 3857;
        out.apply((org.locationtech.jts.geom.CoordinateFilter) c -> {
            if (toMerc) {
                double lat = Math.max(-85.0511287798, Math.min(85.0511287798, c.y));
                c.x = Math.toRadians(c.x) * R;
                c.y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * R;
            } else {
                c.x = Math.toDegrees(c.x / R);
                c.y = Math.toDegrees(2 * Math.atan(Math.exp(c.y / R)) - Math.PI / 2);
            }
        });
        out.geometryChanged();
        return out;
    }

    private static boolean isGeo(int wkid) {
        return wkid == 4326;
    }

    /** Metres per unit of the spatial reference: 1 for projected, about 111 km a degree for 4326. */
    static double metresPerUnit(int wkid) {
        return wkid == 4326 ? Math.PI * R / 180 : 1;
    }
}
